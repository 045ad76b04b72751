package vc.bjn.catalyst.listenerservice.remote.sip;

import java.util.TooManyListenersException;

import javax.sip.SipListener;
import javax.sip.address.AddressFactory;
import javax.sip.header.HeaderFactory;
import javax.sip.message.MessageFactory;

/**
 * Receives SIP messages and hands them to a registered {@link SipListener}, which builds its answers with the
 * factories given here.
 */
public interface SipServer {

    MessageFactory getMessageFactory();

    HeaderFactory getHeaderFactory();

    AddressFactory getAddressFactory();

    /**
     * Declared to throw TooManyListenersException, which JAIN SIP raises when a provider already
     * has a listener.
     */
    void registerListener(SipListener listener) throws TooManyListenersException;
}
