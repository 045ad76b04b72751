package vc.bjn.catalyst.listenerservice.remote;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the address that the Listener Service's servers bind to.
 */
public final class LocalHostResolver {

    private static final Logger LOGGER = LoggerFactory.getLogger(LocalHostResolver.class);

    /**
     * Only static use, so no instances are made.
     */
    private LocalHostResolver() {
    }

    /**
     * @return the local host's address, or the loopback address when the host name can't be resolved.
     */
    public static InetAddress resolveLocalHost() {
        try {
            return InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            // Logged rather than thrown, so startup goes on, bound to loopback, where only local
            // clients can connect.
            LOGGER.warn("Failed to resolve the local host name, using the loopback address instead.", e);
            return InetAddress.getLoopbackAddress();
        }
    }
}
