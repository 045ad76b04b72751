package vc.bjn.catalyst.listenerservice;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

/**
 * Starts the Listener Service: one Spring context over {@code vc.bjn.catalyst}, closed when the JVM shuts down.
 */
@Configuration
@ComponentScan("vc.bjn.catalyst")
@PropertySource("classpath:listener-service.properties")
public class ListenerService {

    /**
     * The common {@link SSLContext}; the javax.net.ssl.keyStore and keyStorePassword system properties give it its key.
     */
    @Bean
    public SSLContext sslContext() throws NoSuchAlgorithmException {
        // getDefault reads the keystore properties once, when first used, so setting them later
        // has no effect.
        return SSLContext.getDefault();
    }

    public static void main(String[] args) {
        // The hook closes the context at JVM exit, so beans get closed and release what they hold.
        new AnnotationConfigApplicationContext(ListenerService.class).registerShutdownHook();
    }
}
