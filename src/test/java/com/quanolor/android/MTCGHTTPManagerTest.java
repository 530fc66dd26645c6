package com.quanolor.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** HTTP for the engine, against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MTCGHTTPManagerTest.ShadowMTCGHTTPManager.class)
public class MTCGHTTPManagerTest {

	/** What reached the engine's native HTTP callbacks. */
	@Implements(MTCGHTTPManager.class)
	public static class ShadowMTCGHTTPManager {
		/**
		 * Synchronized because loader threads append while the test thread reads; iterating still
		 * needs the list's own lock, which callsOf takes.
		 */
		static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected static void onResponseCode(long id, int responseCode) {
			calls.add(id + " code " + responseCode);
		}

		@Implementation
		protected static void onNextField(long id, String key, String value) {
			calls.add(id + " field " + key + ": " + value);
		}

		@Implementation
		protected static void onNextContent(long id, byte[] content, int offset, int length) {
			calls.add(id + " content " + new String(content, offset, length, StandardCharsets.UTF_8));
		}

		@Implementation
		protected static void onComplete(long id, HttpURLConnection urlConnection) {
			calls.add(id + " complete");
		}

		@Implementation
		protected static void onError(long id, String error) {
			// Keeps only the first line of the error, so tests can match the exception class at
			// its start.
			calls.add(id + " error " + error.split("\\R")[0]);
		}
	}

	private HttpServer server;
	/**
	 * Keeps /slow waiting up to 5 s after its status before it writes its body. It is counted down
	 * in the cancel test and again in tearDown.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		TestApp.stopWatchDog();
		ShadowMTCGHTTPManager.calls.clear();
		// Port 0 lets the system pick a free port, which url() reads back; backlog 0 means the
		// system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			reply(exchange, 200, exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " " + body);
		});
		server.createContext("/missing", exchange -> reply(exchange, 404, "not here"));
		server.createContext("/slow", exchange -> {
			// A length of 0 makes the reply chunked, so the status and headers go out at once
			// while the body waits on the latch.
			exchange.sendResponseHeaders(200, 0);
			try {
				release.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException ignored) {
			}
			exchange.getResponseBody().write("late".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		server.start();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// HttpServer's header map normalizes the name to "X-reply", which is the form the post
		// test expects.
		exchange.getResponseHeaders().add("X-Reply", "yes");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@After
	public void tearDown() {
		// The latch is released first so that a /slow handler still waiting can return; stop(0)
		// does not wait for open exchanges.
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/**
	 * Creating a generic array needs a raw Map.Entry[], hence the unchecked suppression.
	 */
	@SuppressWarnings("unchecked")
	private static Future<Long> load(long id, String url, String method, byte[] content) {
		Map.Entry<String, String>[] headers = new Map.Entry[]{MTCGHTTPManager.headerEntry("X-Token", "t1")};
		return MTCGHTTPManager.load(id, 2000, 2000, url, method, headers, content, true);
	}

	/**
	 * Returns this id's calls with the "id " prefix removed, so "1 code 200" becomes "code 200".
	 */
	private static List<String> callsOf(long id) {
		List<String> result = new ArrayList<String>();
		synchronized (ShadowMTCGHTTPManager.calls) {
			for (String call : ShadowMTCGHTTPManager.calls)
				if (call.startsWith(id + " "))
					result.add(call.substring(call.indexOf(' ') + 1));
		}
		return result;
	}

	@Test
	public void postWithHeadersAndBodyHandsResponseToEngine() throws Exception {
		Future<Long> task = load(1, url("/echo"), "POST", "hello".getBytes(StandardCharsets.UTF_8));

		// The Future yields the body byte count, and "POST t1 hello" is 13 bytes because the echo
		// joins method, X-Token and body with spaces. The code comes first, header fields follow,
		// and only membership of X-reply is checked among them.
		assertEquals(Long.valueOf("POST t1 hello".length()), task.get(5, TimeUnit.SECONDS));
		List<String> calls = callsOf(1);
		assertEquals("code 200", calls.get(0));
		assertTrue(calls.toString(), calls.contains("field X-reply: yes"));
		assertEquals(Arrays.asList("content POST t1 hello", "complete"), calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void errorStatusBodyComesFromErrorStream() throws Exception {
		// A 404 is not an error to the loader: the code comes first, then the 8-byte body "not
		// here", then complete.
		assertEquals(Long.valueOf(8), load(2, url("/missing"), "GET", new byte[0]).get(5, TimeUnit.SECONDS));
		List<String> calls = callsOf(2);
		assertEquals("code 404", calls.get(0));
		assertEquals(Arrays.asList("content not here", "complete"), calls.subList(calls.size() - 2, calls.size()));
	}

	@Test
	public void refusedConnectionIsAnError() throws Exception {
		// Binding and then closing a socket frees a port that nothing listens on, so the connect
		// is refused. The load resolves to 0 with one error call and no code or complete.
		int port;
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
		assertEquals(Long.valueOf(0), load(3, "http://127.0.0.1:" + port + "/", "GET", new byte[0]).get(5, TimeUnit.SECONDS));
		List<String> calls = callsOf(3);
		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("error java.net.ConnectException"));
	}

	@Test
	public void cancelledLoadEndsInErrorWithoutCompletion() throws Exception {
		Future<Long> task = load(4, url("/slow"), "GET", new byte[0]);
		// One 5 s deadline covers both waits: first until the status arrives, then until the error
		// callback lands.
		long deadline = System.currentTimeMillis() + 5000;
		while (!callsOf(4).contains("code 200") && System.currentTimeMillis() < deadline)
			Thread.sleep(10);
		// cancel(false) does not interrupt the worker, so the latch is released to let the late
		// body through. The load must still end with a CancellationException error and no
		// complete.
		task.cancel(false);
		release.countDown();
		while (callsOf(4).stream().noneMatch(c -> c.startsWith("error")) && System.currentTimeMillis() < deadline)
			Thread.sleep(10);

		List<String> calls = callsOf(4);
		assertEquals("error java.util.concurrent.CancellationException", calls.get(calls.size() - 1));
		assertTrue(calls.toString(), !calls.contains("complete"));
	}
}
