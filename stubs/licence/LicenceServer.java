/*
 * Stand-in licence server (stubs/licence), for tests and the start only: a small HTTPS server on
 * 127.0.0.1:443 that refuses every request. The app's licence request (GET
 * /license-verification/activation.php?did=&vc=&serial=) gets status ERROR "Error: Wrong Serial
 * Code"; anything else, such as a chart set's activation POST, gets a chart-set header without a
 * token. The app's host license.example reaches it through stubs/licence/hosts, and the JVM trusts
 * its certificate (made by make-keys.sh) through javax.net.ssl.trustStore, both set in pom.xml.
 */
package licence;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class LicenceServer {

	/** The app's licence URL names no port. */
	public static final int PORT = 443;

	static final String REFUSAL = "{\"status\":\"ERROR\",\"msg\":\"Error: Wrong Serial Code\"}";

	static final String NO_TOKEN = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<hdx><metadata><time>01/01/2000</time>"
			+ "</metadata><description>refused</description><eula></eula><contact>stand-in</contact><token></token></hdx>\n";

	/** Set while a copy of this class serves (each Robolectric sandbox loads the class anew). */
	private static final String BOUND = "licence.standin.bound";
	private static final String LAST = "licence.standin.last";

	private static HttpsServer server;

	private LicenceServer() {
	}

	/** Starts the stand-in unless a copy in this JVM already serves. */
	public static synchronized void start() throws Exception {
		if (server != null || System.getProperty(BOUND) != null) {
			return;
		}
		char[] pass = "standin".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/stubs/licence.p12")) {
			keys.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, pass);
		// the first provider's TLS: Conscrypt under Robolectric (JSSE's server side fails there)
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		try {
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		} catch (BindException e) {
			throw new IllegalStateException("port " + PORT + " is taken (another test run?)", e);
		}
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/license-verification/activation.php", ex -> answer(ex, "application/json", REFUSAL));
		server.createContext("/", ex -> answer(ex, "application/xml", NO_TOKEN));
		server.start();
		System.setProperty(BOUND, "yes");
	}

	/** Stops the stand-in started by this copy: the licence host then refuses connections. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
			System.clearProperty(BOUND);
		}
	}

	/** The latest request: method, path with query, then the body after a blank. */
	public static String lastRequest() {
		return System.getProperty(LAST);
	}

	private static void answer(HttpExchange ex, String type, String body) throws IOException {
		String sent = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		System.setProperty(LAST, ex.getRequestMethod() + " " + ex.getRequestURI() + " " + sent);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
