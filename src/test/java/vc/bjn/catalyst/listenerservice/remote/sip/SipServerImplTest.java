/*
 * Starts real SIP servers on the local host address and exchanges messages with them on UDP and
 * TCP port 5060 and TLS port 5061. One test keystore yields a server context that presents its key
 * and a client context that trusts the same certificates. This lets TLS handshakes succeed without
 * any other certificate authority. Each test resets SipFactory and closes its server in a finally
 * block, so the next test can bind the same ports.
 */
package vc.bjn.catalyst.listenerservice.remote.sip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;
import javax.sip.RequestEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.message.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.listenerservice.ListenerService;
import vc.bjn.catalyst.listenerservice.remote.LocalHostResolver;

class SipServerImplTest {

    private static final InetAddress LOCAL_HOST = LocalHostResolver.resolveLocalHost();
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static KeyStore keyStore;
    private static SSLContext serverContext;
    private static SSLContext clientContext;

    /**
     * Runs once. The keystore is loaded before the two contexts are built from it, because both
     * need it.
     */
    @BeforeAll
    static void loadKeyStore() throws Exception {
        keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = SipServerImplTest.class.getResourceAsStream("/test-keystore.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
        serverContext = SSLContext.getInstance("TLS");
        // Null trust managers and random source take the defaults; the server asks nothing of the
        // client's certificate.
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keyStore);
        clientContext = SSLContext.getInstance("TLS");
        // The client has no key managers, so it presents no certificate and only checks the
        // server's against the keystore.
        clientContext.init(null, trustManagers.getTrustManagers(), null);
    }

    @BeforeEach
    void resetSipFactory() {
        // SipFactory keeps one stack per name; each start here needs a new one.
        SipFactory.getInstance().resetFactory();
    }

    /**
     * A BindException on each port shows that starting the context left all three transports
     * bound. The later plain binds succeed only if closing released them.
     */
    @Test
    void startBindsEveryTransportAndCloseFreesThem() throws Exception {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(ListenerService.class);
        SipServerImpl server = context.getBean(SipServerImpl.class);
        assertThrows(BindException.class, () -> new DatagramSocket(5060, LOCAL_HOST));
        assertThrows(BindException.class, () -> new ServerSocket(5060, 1, LOCAL_HOST));
        assertThrows(BindException.class, () -> new ServerSocket(5061, 1, LOCAL_HOST));

        context.close();
        // Closing a server the context already closed, and closing one that never started, must
        // both return without throwing.
        server.close();
        new SipServerImpl().close();
        new DatagramSocket(5060, LOCAL_HOST).close();
        new ServerSocket(5060, 1, LOCAL_HOST).close();
        new ServerSocket(5061, 1, LOCAL_HOST).close();
    }

    @Test
    void requestsOverEveryTransportReachTheListener() throws Exception {
        // The UDP client uses port 0 so the system picks a free port; the request's Via names that
        // port, so the answer comes back to it.
        SipServerImpl server = startWithListener();
        try (DatagramSocket udp = new DatagramSocket(0, LOCAL_HOST);
             Socket tcp = new Socket(LOCAL_HOST, 5060);
             Socket tls = clientContext.getSocketFactory().createSocket(LOCAL_HOST, 5061)) {
            byte[] request = options("UDP", udp.getLocalPort()).getBytes(StandardCharsets.UTF_8);
            udp.send(new DatagramPacket(request, request.length, LOCAL_HOST, 5060));
            // A five-second timeout makes a missing answer fail the test instead of hanging it.
            udp.setSoTimeout(5000);
            DatagramPacket response = new DatagramPacket(new byte[2048], 2048);
            udp.receive(response);
            // Only the status line is compared; the rest of the 2048-byte buffer is ignored.
            assertEquals("SIP/2.0 200 OK", new String(response.getData(), 0, response.getLength(),
                    StandardCharsets.UTF_8).lines().findFirst().orElseThrow());

            assertEquals("SIP/2.0 200 OK", exchange(tcp, "TCP"));
            assertEquals("SIP/2.0 200 OK", exchange(tls, "TLS"));
        } finally {
            server.close();
        }
    }

    /**
     * The first peer certificate must equal the keystore's "listener" entry. This shows TLS used
     * the context passed to start, not the default context.
     */
    @Test
    void tlsUsesTheSslContextHandedToStart() throws Exception {
        SipServerImpl server = new SipServerImpl();
        server.start(serverContext);
        try (SSLSocket tls = (SSLSocket) clientContext.getSocketFactory().createSocket(LOCAL_HOST, 5061)) {
            tls.startHandshake();
            Certificate[] peerCertificates = tls.getSession().getPeerCertificates();
            assertEquals(keyStore.getCertificate("listener"), peerCertificates[0]);
        } finally {
            server.close();
        }
    }

    /**
     * UDP 5060 is held only while the server starts. The server must then still answer over TCP
     * and TLS, showing that one failed bind does not stop the others.
     */
    @Test
    void aTransportThatCannotBindIsSkipped() throws Exception {
        SipServerImpl server;
        try (DatagramSocket taken = new DatagramSocket(5060, LOCAL_HOST)) {
            server = startWithListener();
        }
        try (Socket tcp = new Socket(LOCAL_HOST, 5060);
             Socket tls = clientContext.getSocketFactory().createSocket(LOCAL_HOST, 5061)) {
            assertEquals("SIP/2.0 200 OK", exchange(tcp, "TCP"));
            assertEquals("SIP/2.0 200 OK", exchange(tls, "TLS"));
        } finally {
            server.close();
        }
    }

    /**
     * A dynamic proxy lets the listener handle processRequest alone. It returns null for every
     * other method, all of which return void.
     */
    private static SipServerImpl startWithListener() throws Exception {
        SipServerImpl server = new SipServerImpl();
        server.start(serverContext);
        // Answers every request with 200 OK through its server transaction; other events are ignored.
        server.registerListener((SipListener) Proxy.newProxyInstance(SipListener.class.getClassLoader(),
                new Class<?>[] {SipListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("processRequest")) {
                        RequestEvent event = (RequestEvent) args[0];
                        // The response is built from the request, so it carries the request's Via,
                        // Call-ID and CSeq back to the sender.
                        Response ok = server.getMessageFactory().createResponse(Response.OK, event.getRequest());
                        ((SipProvider) event.getSource()).getNewServerTransaction(event.getRequest()).sendResponse(ok);
                    }
                    return null;
                }));
        return server;
    }

    /** Sends an OPTIONS over the stream and returns the status line of the answer. */
    private static String exchange(Socket socket, String transport) throws IOException {
        // Without a timeout, a server that never answers would block readLine forever.
        socket.setSoTimeout(5000);
        socket.getOutputStream().write(options(transport, socket.getLocalPort()).getBytes(StandardCharsets.UTF_8));
        // Reads just the first line, the status line, and leaves the rest of the stream unread.
        return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    /**
     * The branch starts with RFC 3261's magic cookie, z9hG4bK. Transport and local port keep the
     * branch and Call-ID distinct per socket: TCP from port 40000 gives branch z9hG4bKTCP40000 and
     * Call-ID TCP40000@host. Content-Length 0 and the blank line end the message on stream
     * transports.
     */
    private static String options(String transport, int localPort) {
        String host = LOCAL_HOST.getHostAddress();
        return "OPTIONS sip:listener@" + host + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + transport + " " + host + ":" + localPort + ";branch=z9hG4bK" + transport + localPort + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:caller@" + host + ">;tag=1\r\n"
                + "To: <sip:listener@" + host + ">\r\n"
                + "Call-ID: " + transport + localPort + "@" + host + "\r\n"
                + "CSeq: 1 OPTIONS\r\n"
                + "Content-Length: 0\r\n\r\n";
    }
}
