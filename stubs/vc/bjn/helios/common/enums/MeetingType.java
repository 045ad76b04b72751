// Stand-in for the MeetingType enum of an outside library that can't be had; only what this program calls.
package vc.bjn.helios.common.enums;

/**
 * The kind of meeting. Multi-vendor meetings are held on another vendor's service.
 */
public enum MeetingType {
    STANDARD(false),
    ZOOM(true),
    WEBEX(true);

    private final boolean multiVendor;

    MeetingType(boolean multiVendor) {
        this.multiVendor = multiVendor;
    }

    public boolean isMultiVendor() {
        return multiVendor;
    }
}
