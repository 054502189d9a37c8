/*
 * Wraps a platform SSLSocketFactory so that every socket it hands out speaks only TLSv1.2 with a
 * short list of AES cipher suites. The constructor picks that suite list by Android API level and
 * stores it in a static field shared by all instances. init then builds the delegate factory from
 * the given key and trust managers. Each createSocket overload asks the delegate for a socket and
 * narrows its enabled suites and protocols before returning it, so init must run before any socket
 * is requested.
 */
package com.drabeza.chat.kamikaze.crypto.tls;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class CustomSocketFactory extends SSLSocketFactory {

    /**
     * The single protocol requested from SSLContext in init, and the only protocol each created
     * socket enables.
     */
    private static final String TLS_VERSION                 = "TLSv1.2";

    // Used below API level 20
    private static String[] CIPHER_SUPPORT_VERSION          = { "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                                                                "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                                                                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA" };
    // Used from API level 20 on
    private String[] CIPHER_NEWEST_VERSIONS                 = { "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                                                                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                                                                "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                                                                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256" };

    /**
     * Chosen in the constructor; because it is static, the most recently constructed instance
     * decides the list for every instance and for the static helpers below.
     */
    private static String[] ALLOWED_CIPHER_SUITES;

    /**
     * Delegate built by init; it stays null until then, so a createSocket call made before init
     * fails with a NullPointerException.
     */
    private SSLSocketFactory factory;

    public CustomSocketFactory() {
        // KITKAT_WATCH is API level 20, so devices at 20 or above get the GCM suites and older
        // ones get the CBC suites.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {
            ALLOWED_CIPHER_SUITES = CIPHER_NEWEST_VERSIONS;
        } else {
            ALLOWED_CIPHER_SUITES = CIPHER_SUPPORT_VERSION;
        }
    }

    public void init(TrustManagerFactory trustFactory, KeyManagerFactory keyFactory) throws Exception {
        SSLContext sslContext = SSLContext.getInstance(TLS_VERSION);
        // Key managers go first and trust managers second; passing null for the SecureRandom lets
        // the provider use its default randomness source.
        sslContext.init(keyFactory.getKeyManagers(), trustFactory.getTrustManagers(), null);
        sslContext.getProtocol();
        factory = sslContext.getSocketFactory();
    }

    /**
     * Reports the chosen list rather than what the delegate supports, so callers asking for
     * defaults see only the restricted suites.
     */
    @Override
    public String[] getDefaultCipherSuites() {
        return ALLOWED_CIPHER_SUITES;
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return ALLOWED_CIPHER_SUITES;
    }

    @Override
    public Socket createSocket() throws IOException {
        SSLSocket socket = (SSLSocket) factory.createSocket();
        // SSLSocket.setEnabledCipherSuites throws IllegalArgumentException if the platform lacks
        // any listed suite, so each suite in the list must exist on the device.
        socket.setEnabledCipherSuites(ALLOWED_CIPHER_SUITES);
        socket.setEnabledProtocols(new String[] {TLS_VERSION});
        return socket;
    }

    /**
     * Layers TLS over the already connected socket s; when autoClose is true, closing the returned
     * socket also closes s.
     */
    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        SSLSocket socket = (SSLSocket) factory.createSocket(s, host, port, autoClose);
        socket.setEnabledCipherSuites(ALLOWED_CIPHER_SUITES);
        socket.setEnabledProtocols(new String[] {TLS_VERSION});
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
        socket.setEnabledCipherSuites(ALLOWED_CIPHER_SUITES);
        socket.setEnabledProtocols(new String[] {TLS_VERSION});
        return socket;
    }

    /**
     * Same narrowing as the other overloads; localHost and localPort bind the client end of the
     * connection.
     */
    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port, localHost, localPort);
        socket.setEnabledCipherSuites(ALLOWED_CIPHER_SUITES);
        socket.setEnabledProtocols(new String[] {TLS_VERSION});
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
        socket.setEnabledCipherSuites(ALLOWED_CIPHER_SUITES);
        socket.setEnabledProtocols(new String[] {TLS_VERSION});
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        SSLSocket socket = (SSLSocket) factory.createSocket(address, port, localAddress, localPort);
        socket.setEnabledCipherSuites(ALLOWED_CIPHER_SUITES);
        socket.setEnabledProtocols(new String[] {TLS_VERSION});
        return socket;
    }

    /**
     * Appends the allowed suites after the delegate's defaults without removing duplicates: for
     * defaults [A, B] and allowed [B, C] the result is [A, B, B, C]. It reads the static list, so
     * it reflects the last constructor run.
     */
    private static String[] setupPreferredDefaultCipherSuites(SSLSocketFactory factory) {
        String[] cipherSuites = factory.getDefaultCipherSuites();
        List<String> defaultCipherSuitesList = new ArrayList<String>(Arrays.asList(cipherSuites));
        defaultCipherSuitesList.addAll(Arrays.asList(ALLOWED_CIPHER_SUITES));
        return defaultCipherSuitesList.toArray(new String[defaultCipherSuitesList.size()]);
    }

    /**
     * Same merge as the method above, but it starts from the delegate's supported suites instead
     * of its defaults.
     */
    private static String[] setupPreferredSupportedCipherSuites(SSLSocketFactory factory) {
        String[] cipherSuites = factory.getSupportedCipherSuites();
        List<String> defaultCipherSuitesList = new ArrayList<String>(Arrays.asList(cipherSuites));
        defaultCipherSuitesList.addAll(Arrays.asList(ALLOWED_CIPHER_SUITES));
        return defaultCipherSuitesList.toArray(new String[defaultCipherSuitesList.size()]);
    }
}
