package vc.bjn.catalyst.common;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;

/**
 * Chooses the bridge that an endpoint dials to join a meeting: the one set as {@code bridge.address}.
 */
@Service
public class BridgeSelectionService {

    @Value("${bridge.address}")
    private String bridgeAddress;

    /**
     * Neither argument is read, so every endpoint and meeting gets the same configured bridge.
     */
    public String lookupBridgeAddress(Endpoint endpoint, Meeting meeting) {
        return bridgeAddress;
    }
}
