package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's content server (and the other hosts it calls). It listens on 127.0.0.1:
 * 443 over TLS and 80 in plain HTTP; the hosts file in stubs/ points the app's host names here and
 * the trust store made at build time lets the app trust it. Answers come from {@link Store}.
 * Settings (JVM system properties): stub.data (folder of content.json), stub.keystore (the
 * server's key store, password "stubpass").
 */
public class ContentServer {
	private static ContentServer running = null;

	private final Api[] apis = { new NestApi(), new ContentApi(), new MediaApi(), new ServiceApi(), new HomeApi(),
			new AccountApi(), new CommentApi(), new FavApi(), new WeiboApi(), new VideoApi(), new AudioApi(), new SettingsApi() };
	private volatile Store store;

	public static synchronized ContentServer start() throws Exception {
		if (running == null) {
			ContentServer server = new ContentServer();
			server.store = new Store(new File(System.getProperty("stub.data", "stubs/data")));
			server.listen();
			running = server;
		}
		return running;
	}

	public static Store store() {
		return running.store;
	}

	/** Forgets what the app wrote: back to the data file's content. */
	public static void reset() throws Exception {
		running.store = new Store(new File(System.getProperty("stub.data", "stubs/data")));
	}

	private void listen() throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub-keystore.jks"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", this::answer);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "content-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	private void answer(HttpExchange http) {
		try {
			Exchange ex = new Exchange(http);
			Store store = this.store;
			synchronized (store) {
				for (Api api : apis) {
					if (api.handle(ex, store)) return;
				}
			}
			ex.send(404, Exchange.object("error", true, "message", "no such resource: " + ex.method + " " + ex.path));
		} catch (Throwable e) {
			e.printStackTrace();
			try {
				http.sendResponseHeaders(500, -1);
			} catch (Exception ignored) {
			}
		} finally {
			http.close();
		}
	}
}
