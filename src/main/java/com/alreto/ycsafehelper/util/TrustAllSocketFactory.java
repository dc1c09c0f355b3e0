/*
 * Apache SSLSocketFactory subclass that creates its sockets from its own TLS SSLContext instead of
 * the parent's; createTrustAllFactory builds one over an empty key store and returns null if that
 * fails.
 */
package com.alreto.ycsafehelper.util;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {

    /**
     * Created along with the instance; getInstance throws NoSuchAlgorithmException if TLS is
     * unsupported, which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    public TrustAllSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Null key managers, trust managers and random source make the context use the platform
        // defaults for each.
        sslContext.init(null, null, null);
    }

    public static SSLSocketFactory createTrustAllFactory() {

        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            trustStore.load(null, null);

            return new TrustAllSocketFactory(trustStore);
        } catch (Exception e) {
            e.getMessage();
            // Any failure ends in null, so callers must check before registering the factory.
            return null;
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port,
                               boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, as used when tunnelling through a proxy.
        return sslContext.getSocketFactory().createSocket(socket, host, port,
                autoClose);
    }


}
