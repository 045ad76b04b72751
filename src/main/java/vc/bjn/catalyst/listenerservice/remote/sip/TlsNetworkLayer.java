/*
 * Supplies the SIP stack's sockets. TLS sockets come from an SSLContext that the stack's
 * configuration options carry, and UDP and TCP go to the stack's default layer unchanged. The TLS
 * methods read sslContext, which only setSipStack fills, so the stack must call setSipStack before
 * it opens any TLS socket.
 */
package vc.bjn.catalyst.listenerservice.remote.sip;

import gov.nist.core.net.DefaultNetworkLayer;
import gov.nist.core.net.NetworkLayer;
import gov.nist.javax.sip.SipStackImpl;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * {@link NetworkLayer} that negotiates TLS with the {@link SSLContext} that {@link SipServerImpl} puts into the
 * stack options. UDP and TCP use the stack's plain sockets.
 */
public class TlsNetworkLayer implements NetworkLayer {

    /**
     * Names the option that carries the SSLContext. The class-name prefix keeps it apart from the
     * stack's own option names.
     */
    private static final String SSL_CONTEXT_KEY = TlsNetworkLayer.class.getName() + ":sslContext";
    /**
     * Bounds only the outbound TLS connect; plain sockets use the default layer's behaviour.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 8000;

    /**
     * Handles every UDP and TCP socket.
     */
    private final NetworkLayer plainNetworkLayer = DefaultNetworkLayer.SINGLETON;
    /**
     * Stays null until setSipStack runs.
     */
    private SSLContext sslContext;

    /**
     * Reading the value also removes the entry, so a second call on the same options returns null
     * and leaves sslContext null.
     */
    @Override
    public void setSipStack(SipStackImpl sipStackImpl) {
        // A null value takes the SSLContext out of the NonStupidProperties behind the stack's wrapper.
        sslContext = (SSLContext) sipStackImpl.getConfigurationProperties().setProperty(SSL_CONTEXT_KEY, null);
    }

    /**
     * Binds a listening TLS socket to bindAddress with the given port and backlog, using the
     * context's key material.
     */
    @Override
    public SSLServerSocket createSSLServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
        return (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(port, backlog, bindAddress);
    }

    /**
     * A null local address lets the system choose the local side.
     */
    @Override
    public SSLSocket createSSLSocket(InetAddress address, int port) throws IOException {
        return createSSLSocket(address, port, null);
    }

    /**
     * The socket is created unconnected so it can be bound first and connected with a timeout.
     * Port 0 lets the system pick a free local port. The handshake is left to the first read or
     * write.
     */
    @Override
    public SSLSocket createSSLSocket(InetAddress address, int port, InetAddress localAddress) throws IOException {
        SSLSocket socket = (SSLSocket) sslContext.getSocketFactory().createSocket();
        if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, 0));
        }
        socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MILLIS);
        return socket;
    }

    /**
     * The plain-socket methods pass their arguments straight through to the default layer.
     */
    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddress) throws IOException {
        return plainNetworkLayer.createServerSocket(port, backlog, bindAddress);
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return plainNetworkLayer.createSocket(address, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress) throws IOException {
        return plainNetworkLayer.createSocket(address, port, localAddress);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress myAddress, int myPort) throws IOException {
        return plainNetworkLayer.createSocket(address, port, myAddress, myPort);
    }

    @Override
    public DatagramSocket createDatagramSocket() throws SocketException {
        return plainNetworkLayer.createDatagramSocket();
    }

    @Override
    public DatagramSocket createDatagramSocket(int port, InetAddress laddr) throws SocketException {
        return plainNetworkLayer.createDatagramSocket(port, laddr);
    }
}
