package vc.bjn.catalyst.listenerservice.remote.sip;

import com.google.common.collect.ImmutableMap;

import gov.nist.javax.sip.SipStackExt;
import gov.nist.javax.sip.stack.ClientAuthType;
import gov.nist.javax.sip.stack.SIPTransactionStack;

import java.io.Closeable;
import java.net.InetAddress;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TooManyListenersException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.listenerservice.remote.LocalHostResolver;

/**
 * Implementation of {@link SipServer} which binds to TCP, UDP, and TLS ports for SIP messages.
 */
@Component
@Profile("default")
public class SipServerImpl implements SipServer, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(SipServerImpl.class);

    /**
     * UDP and TCP share 5060 and TLS uses 5061. ImmutableMap keeps insertion order, so listening
     * points are added UDP, TCP, then TLS, and the first one that binds creates the provider.
     */
    private static final Map<String, Integer> LISTENING_PROTOCOLS_AND_PORTS = ImmutableMap.of(
            ListeningPoint.UDP, ListeningPoint.PORT_5060,
            ListeningPoint.TCP, ListeningPoint.PORT_5060,
            ListeningPoint.TLS, ListeningPoint.PORT_5061
    );

    private SipStackExt sipStack;
    private MessageFactory messageFactory;
    private HeaderFactory headerFactory;
    private AddressFactory addressFactory;

    /**
     * Creates the SIP stack and factories and starts listening on the configured transport protocols.
     *
     * @param sslContext the common {@link SSLContext} shared by other Spring Beans.
     */
    @Autowired
    public void start(SSLContext sslContext) {
        // Obtained through an overridable method so subclasses can supply a different factory.
        SipFactory sipFactory = getSipFactory();
        // Selects the gov.nist implementation; this must be set before createSipStack is called.
        sipFactory.setPathName("gov.nist");

        Properties sipStackOptions = new NonStupidProperties();
        sipStackOptions.setProperty("javax.sip.STACK_NAME", SipStack.class.getName());
        // Use the TLS Network layer, to negotiate TLS.
        sipStackOptions.setProperty("gov.nist.javax.sip.NETWORK_LAYER", TlsNetworkLayer.class.getName());
        // Put the SSLContext into the stackOptions, so that the TLS Network layer can use it to configure TLS settings
        sipStackOptions.put("vc.bjn.catalyst.listenerservice.remote.sip.TlsNetworkLayer:sslContext", sslContext);

        try {
            // The cast to SipStackExt is needed for the cipher-suite and listening-point calls
            // made later.
            sipStack = (SipStackExt) sipFactory.createSipStack(sipStackOptions);
            messageFactory = sipFactory.createMessageFactory();
            headerFactory = sipFactory.createHeaderFactory();
            addressFactory = sipFactory.createAddressFactory();
        } catch (PeerUnavailableException e) {
            // Stack creation failure is fatal: it is rethrown unchecked so startup of this bean
            // fails.
            throw new IllegalStateException("Failed to initialize SIP stack", e);
        }

        // Both calls act on sipStack, so they must run after the stack is created and before any
        // listening point is bound.
        setClientAuth(ClientAuthType.Disabled);
        enableDefaultCipherSuites();

        // Every transport binds the same single local address.
        InetAddress localHost = LocalHostResolver.resolveLocalHost();
        for (Map.Entry<String, Integer> transportProtocolAndPort : LISTENING_PROTOCOLS_AND_PORTS.entrySet()) {
            addListeningPoint(transportProtocolAndPort.getKey(), transportProtocolAndPort.getValue(), localHost);
        }
    }

    @Override
    public MessageFactory getMessageFactory() {
        return messageFactory;
    }

    @Override
    public HeaderFactory getHeaderFactory() {
        return headerFactory;
    }

    @Override
    public AddressFactory getAddressFactory() {
        return addressFactory;
    }

    /**
     * Configure the client authentication type of the SIP stack. Left overridable so subclasses can choose
     * a different type.
     *
     * @param clientAuth the type of authentication to require from clients.
     */
    protected void setClientAuth(ClientAuthType clientAuth) {
        ((SIPTransactionStack) sipStack).setClientAuth(clientAuth);
    }

    /**
     * Enable the default cipher suites of the default {@link SSLServerSocketFactory} for TLS connections.
     */
    protected void enableDefaultCipherSuites() {
        SSLServerSocketFactory factory = (SSLServerSocketFactory) SSLServerSocketFactory.getDefault();
        String[] defaultCipherSuites = factory.getDefaultCipherSuites();
        sipStack.setEnabledCipherSuites(defaultCipherSuites);
    }

    /**
     * Add a listening point to the SIP stack.
     *
     * @param transportProtocol TCP, UDP, or TLS (better yet, the strings defined on {@link ListeningPoint})
     * @param port              the port to listen on.
     * @param localHost         local host
     */
    protected void addListeningPoint(String transportProtocol, Integer port, InetAddress localHost) {
        try {
            // A bind failure is caught below, so one failed transport does not stop the remaining
            // ones from being added.
            ListeningPoint listeningPoint = sipStack.createListeningPoint(localHost.getHostAddress(), port, transportProtocol);

            // All listening points share one provider: the first successful transport creates it,
            // and later ones attach to it.
            Iterator<SipProvider> sipProviders = sipStack.getSipProviders();
            if (sipProviders.hasNext()) {
                sipProviders.next().addListeningPoint(listeningPoint);
            } else {
                sipStack.createSipProvider(listeningPoint);
            }
            LOGGER.info("SIP redirection server listening on {} port {}", transportProtocol, port);
        } catch (SipException | InvalidArgumentException e) {
            LOGGER.warn("Failed to add listening point to SIP redirect server for transport protocol "
                    + transportProtocol + " on port " + port + ", skipping transport protocol. "
                    + "Avaya Scopia endpoints configured to dial with SIP over " + transportProtocol + " will be unable "
                    + "to join scheduled meetings from the built-in calendar.", e);
        }
    }

    @Override
    public void registerListener(SipListener listener) throws TooManyListenersException {
        // Only the first provider receives the listener. Because addListeningPoint only ever
        // creates one provider, that single provider covers every bound transport. If no transport
        // bound, the listener is dropped and only a warning is logged.
        Iterator<SipProvider> sipProviders = sipStack.getSipProviders();
        if (sipProviders.hasNext()) {
            sipProviders.next().addSipListener(listener);
        } else {
            LOGGER.warn("No SIP Providers in the SIP Stack, possibly because the server is not listening on any ports. "
                    + "Not registering SIP Listener, and incoming SIP messages will be ignored.");
        }
    }

    @Override
    public void close() {
        // Tolerates close being called when start never ran or after a previous close; all fields
        // are cleared either way.
        if (sipStack != null) {
            sipStack.stop();
        }
        sipStack = null;
        messageFactory = null;
        headerFactory = null;
        addressFactory = null;
    }

    /**
     * Constructs the appropriate {@link SipFactory}
     *
     * @return the appropriate {@link SipFactory} to generate a {@link SipStack}
     */
    protected SipFactory getSipFactory() {
        // Returns the shared SipFactory singleton.
        return SipFactory.getInstance();
    }
}
