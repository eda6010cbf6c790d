// Stands in for the analytics collector (the server that receives reports): an HTTPS server on
// 127.0.0.1, port 0, with the self-signed certificate of collect.analytics.test (SAN also
// 127.0.0.1) kept in the test resource analytics/collector.p12, made once with keytool. It records
// each request, gunzipping a gzip body, and answers 200, or 500 while `fail` is set.
package analytics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class CollectorStandIn {
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;

        Request(String method, String path, String body) {
            this.method = method;
            this.path = path;
            this.body = body;
        }
    }

    public final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    public volatile boolean fail;
    private final SSLContext ssl;
    private final HttpsServer server;

    public CollectorStandIn() throws Exception {
        char[] password = "collector".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = CollectorStandIn.class.getResourceAsStream("/analytics/collector.p12")) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Client side, for HttpsURLConnection.setDefaultSSLSocketFactory: trusts the stand-in's
     * certificate and opens every connection on loopback, so collect.analytics.test (no DNS entry)
     * reaches the stand-in while TLS still checks the name.
     */
    public SSLSocketFactory clientFactory() {
        SSLSocketFactory tls = ssl.getSocketFactory();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        return new SSLSocketFactory() {
            @Override
            public Socket createSocket() {
                return new Socket() {
                    @Override
                    public void connect(SocketAddress address, int timeout) throws IOException {
                        super.connect(new InetSocketAddress(loopback, ((InetSocketAddress) address).getPort()), timeout);
                    }
                };
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                return tls.createSocket(socket, host, port, autoClose);
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException {
                return tls.createSocket(loopback, port);
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
                return tls.createSocket(loopback, port, local, localPort);
            }

            @Override
            public Socket createSocket(InetAddress address, int port) throws IOException {
                return tls.createSocket(loopback, port);
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress local, int localPort) throws IOException {
                return tls.createSocket(loopback, port, local, localPort);
            }

            @Override
            public String[] getDefaultCipherSuites() {
                return tls.getDefaultCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return tls.getSupportedCipherSuites();
            }
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = fail ? 500 : 200;
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        requests.add(new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), body));
        byte[] answer = "{}".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }
}
