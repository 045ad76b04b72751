package vc.bjn.catalyst.common.enums;

/**
 * How an endpoint is given the bridge's address in a dial string.
 */
public enum AddressStyle {
    HOSTNAME,
    /**
     * The bridge name is resolved to an address, and a name that won't resolve stays as given.
     */
    IP_ADDRESS
}
