/*
 * Loads the PKCS12 trust-store file named by the system properties as a key store, builds a TLS
 * context that presents its key and certificate, and serves the one given reply over HTTPS.
 */
package com.example.decode.shakereport.connectors;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * A TLS server on 127.0.0.1:443 with the slack.com certificate from the trust store that the build
 * hands the test JVM, which also names slack.com in its hosts file. Test classes that use it turn
 * Conscrypt off, so that the JVM's own TLS reads that trust store.
 */
public class SlackCom {

    public static MockWebServer start(MockResponse reply) throws Exception {
        // Both trust-store properties must be set; a missing password property throws
        // NullPointerException here.
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The store needs a private key entry with the certificate, since the server must present
        // both.
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);

        MockWebServer server = new MockWebServer();
        // false serves HTTPS directly instead of tunnelling as a proxy.
        server.useHttps(context.getSocketFactory(), false);
        server.enqueue(reply);
        // The caller must shut the server down to free port 443.
        server.start(InetAddress.getByName("127.0.0.1"), 443);
        return server;
    }
}
