/*
 * Plain holder for the meeting values that dial strings are built from: the ID, the passcode and
 * the kind of meeting.
 */
package vc.bjn.catalyst.data.entity;

import vc.bjn.helios.common.enums.MeetingType;

/**
 * A meeting that an endpoint joins.
 */
public class Meeting {

    private String meetingId;
    /**
     * A null passcode makes dial string generation pick the style's template without a passcode.
     */
    private String passcode;
    /**
     * A multi-vendor type makes the generator use its own built-in patterns instead of the dial
     * style and bridge.
     */
    private MeetingType meetingType;

    public String getMeetingId() {
        return meetingId;
    }

    public void setMeetingId(String meetingId) {
        this.meetingId = meetingId;
    }

    public String getPasscode() {
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public MeetingType getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(MeetingType meetingType) {
        this.meetingType = meetingType;
    }
}
