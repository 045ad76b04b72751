package vc.bjn.catalyst.listenerservice.remote.sip;

import java.util.Properties;

/**
 * SIP stack options that carry objects, such as the {@link javax.net.ssl.SSLContext}, beside strings.
 * <p>
 * The stack wraps its options in {@code gov.nist.javax.sip.MergedSystemProperties}, whose {@code get} only answers
 * String values; {@code setProperty} is the one call it forwards that hands back the value held. Where
 * {@link Properties#setProperty} fails on a null value, this one removes the key and returns what it held, so
 * {@link TlsNetworkLayer} can take its object back out.
 */
public class NonStupidProperties extends Properties {

    @Override
    public synchronized Object setProperty(String key, String value) {
        // A null value removes the key and returns the old value, which may be a non-String
        // object. Other values behave as in Properties.
        return value == null ? remove(key) : super.setProperty(key, value);
    }
}
