package vc.bjn.catalyst.data.entity;

import vc.bjn.catalyst.common.enums.AddressStyle;

/**
 * A video conferencing endpoint that dials into meetings.
 */
public class Endpoint {

    /**
     * May be null, in which case the dial string keeps the bridge's host name.
     */
    private AddressStyle addressStyle;

    public AddressStyle getAddressStyle() {
        return addressStyle;
    }

    public void setAddressStyle(AddressStyle addressStyle) {
        this.addressStyle = addressStyle;
    }
}
