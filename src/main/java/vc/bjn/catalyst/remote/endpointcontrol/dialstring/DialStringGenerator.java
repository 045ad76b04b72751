package vc.bjn.catalyst.remote.endpointcontrol.dialstring;

import vc.bjn.catalyst.common.enums.AddressStyle;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Builds the dial string an endpoint uses to join a meeting.
 */
public interface DialStringGenerator {

    /**
     * Returns null for a null meeting or a blank meeting id.
     */
    String getDialString(String bridgeAddress, Meeting meeting, DialStyle dialStyle, AddressStyle addressStyle);

    /**
     * Bridge comes from BridgeSelectionService, address style from the endpoint.
     */
    String getDialStringForMeeting(Meeting meeting, Endpoint endpoint, DialStyle dialStyle);
}
