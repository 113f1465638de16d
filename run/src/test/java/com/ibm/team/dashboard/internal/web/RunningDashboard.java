/*
 * Boots one OSGi framework per JVM, in a static initializer that runs the first time a test
 * touches this class. It installs the bundles listed in config.ini plus the bad-viewlets test
 * bundle, starts those marked to start, and runs Jetty on a free port. Tests use PORT and URL,
 * send requests through get and send over one shared HTTP/1.1 client, and decode bodies with text.
 * They look up bundles by symbolic name with bundle in order to stop and restart them. A shutdown
 * hook stops the framework when the JVM exits.
 */
package com.ibm.team.dashboard.internal.web;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The bundles of run/config.ini, with its settings, running in one framework for all tests, on a
 * free port, with the test bundle that contributes faulty viewlets beside them.
 */
final class RunningDashboard {

	static final int PORT;
	static final String URL;
	private static final Framework FRAMEWORK;
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	static {
		try {
			// Port 0 asks the system for a free port, which is read and then released for Jetty to
			// bind.
			try (ServerSocket socket = new ServerSocket(0)) {
				PORT = socket.getLocalPort();
			}
			URL = "http://127.0.0.1:" + PORT;
			Properties config = new Properties();
			// A relative path: tests must run with the run directory as working directory, where
			// config.ini, target/bundles and target/test-classes lie.
			try (InputStream in = new FileInputStream("config.ini")) {
				config.load(in);
			}
			Path storage = Path.of("target", "osgi-storage");
			if (Files.exists(storage)) {
				// Deletes storage left by an earlier run, deepest paths first, so each directory
				// is already empty when it is deleted.
				Files.walk(storage).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
			Map<String, String> props = new HashMap<String, String>();
			for (String name : config.stringPropertyNames()) {
				props.put(name, config.getProperty(name).replace("127.0.0.1:8080", "127.0.0.1:" + PORT));
			}
			props.put("org.osgi.service.http.port", String.valueOf(PORT));
			props.put("org.osgi.framework.storage", storage.toAbsolutePath().toString());
			// Takes the first FrameworkFactory found; if there is none, next() throws and the
			// initializer fails.
			FRAMEWORK = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(props);
			FRAMEWORK.init();
			List<Bundle> started = new ArrayList<Bundle>();
			for (String entry : config.getProperty("osgi.bundles").split(",")) {
				// Strips the reference:file: prefix and splits on '@'. For example,
				// "reference:file:a.jar@4:start" gives ["a.jar", "4:start"], is installed from
				// target/bundles/a.jar, and is queued for starting.
				String[] parts = entry.trim().substring("reference:file:".length()).split("@");
				Bundle bundle = install(new File("target/bundles", parts[0]));
				if (parts.length > 1 && parts[1].endsWith("start")) {
					started.add(bundle);
				}
			}
			// Installed but never added to the started list.
			install(new File("target/test-classes/bad-viewlets"));
			FRAMEWORK.start();
			// Resolves every installed bundle, the bad-viewlets bundle included, before any listed
			// bundle is started.
			FRAMEWORK.adapt(FrameworkWiring.class).resolveBundles(null);
			for (Bundle bundle : started) {
				bundle.start();
			}
			awaitServer();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				try {
					FRAMEWORK.stop();
					FRAMEWORK.waitForStop(10000);
				} catch (Exception e) {
					// the JVM is going anyway
				}
			}));
		} catch (Exception e) {
			// Any failure becomes ExceptionInInitializerError, and later uses of the class then
			// fail with NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
	}

	/**
	 * Waits up to ten seconds for the HTTP server, which starts its connector in the background.
	 */
	static void awaitServer() throws Exception {
		// Up to 100 tries 100 ms apart; after that it returns without error, and the next request
		// fails instead.
		for (int i = 0; i < 100; i++) {
			try (java.net.Socket socket = new java.net.Socket("127.0.0.1", PORT)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	private static Bundle install(File file) throws Exception {
		// The reference: prefix makes the framework use the jar or directory in place instead of
		// copying it into storage.
		return FRAMEWORK.getBundleContext().installBundle("reference:file:" + file.getAbsolutePath());
	}

	static Bundle bundle(String symbolicName) {
		for (Bundle bundle : FRAMEWORK.getBundleContext().getBundles()) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}
		// An unknown symbolic name throws rather than returning null.
		throw new IllegalArgumentException(symbolicName);
	}

	/**
	 * GET of a path on the server, with headers given as name, value, name, value...
	 */
	static HttpResponse<byte[]> get(String path, String... headers) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(URL + path)), headers);
	}

	static HttpResponse<byte[]> send(HttpRequest.Builder request, String... headers) throws Exception {
		if (headers.length > 0) {
			// headers takes names and values in alternation, and an odd count throws
			// IllegalArgumentException.
			request.headers(headers);
		}
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	static String text(HttpResponse<byte[]> response) {
		// The body is decoded as UTF-8 whatever charset the response declares.
		return new String(response.body(), java.nio.charset.StandardCharsets.UTF_8);
	}

	private RunningDashboard() {
	}
}
