/*
 * Runs HttpDownloadTask against a local JDK HttpServer on a free loopback port. The server offers
 * a 20-byte file that honours a Range start, a 302 redirect to it and an upload endpoint that
 * keeps the posted body. Recorder collects the callbacks; whichever end callback fires counts its
 * latch down, and each test waits up to 20 s for it.
 */
package com.iflytek.voiceads.update.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTaskTest {

	private static final byte[] FILE = "0123456789abcdefghij".getBytes(StandardCharsets.US_ASCII);

	private HttpServer server;
	private String base;
	/**
	 * Volatile because the server's handler thread writes it and the test thread reads it.
	 */
	private volatile byte[] uploaded;

	/** Records what the task reports; cancels the transfer at its start when asked to. */
	private static class Recorder implements OnHttpTransListener {
		final ByteArrayOutputStream data = new ByteArrayOutputStream();
		final CountDownLatch done = new CountDownLatch(1);
		HttpDownloadTask cancelAtStart;
		volatile String end;
		volatile int status;
		volatile long length;

		public int onStart(long length, String mimeType, String url, String eTag, String disposition, String location) {
			this.length = length;
			if (cancelAtStart != null) {
				cancelAtStart.cancel();
			}
			return 0;
		}

		public int onData(byte[] buffer, int length) {
			data.write(buffer, 0, length);
			return 0;
		}

		public String getErrorMessage() {
			return "listener error";
		}

		public void onFinish() {
			end = "finish";
			done.countDown();
		}

		public void onCancel() {
			end = "cancel";
			done.countDown();
		}

		public void onError(int status, String message) {
			end = "error";
			this.status = status;
			done.countDown();
		}

		Recorder await() throws InterruptedException {
			assertTrue(done.await(20, TimeUnit.SECONDS));
			return this;
		}
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file", exchange -> {
			String range = exchange.getRequestHeaders().getFirst("Range");
			// All digits in the Range header are read as the start offset: "bytes=5-" gives 5,
			// answered with 206 and the last 15 bytes.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			exchange.sendResponseHeaders(range == null ? 200 : 206, FILE.length - from);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(FILE, from, FILE.length - from);
			}
		});
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().add("Location", "/file");
			// A length of -1 sends the 302 with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/upload", exchange -> {
			uploaded = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, 2);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write("ok".getBytes(StandardCharsets.US_ASCII));
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private Recorder download(String path, long offset) throws InterruptedException {
		Recorder recorder = new Recorder();
		new HttpDownloadTask(RuntimeEnvironment.getApplication(), recorder).startDownload(base + path, offset, null, 8);
		return recorder.await();
	}

	@Test
	public void downloadDeliversTheBodyAndFinishes() throws Exception {
		Recorder recorder = download("/file", 0);
		assertEquals("finish", recorder.end);
		assertArrayEquals(FILE, recorder.data.toByteArray());
	}

	@Test
	public void resumeErrorStatusAndRedirect() throws Exception {
		Recorder resumed = download("/file", 5);
		assertEquals("finish", resumed.end);
		// The server sends 15 bytes, yet onStart must report 20, the offset 5 plus the content
		// length.
		assertEquals(FILE.length, resumed.length);
		assertArrayEquals(Arrays.copyOfRange(FILE, 5, FILE.length), resumed.data.toByteArray());

		Recorder missing = download("/missing", 0);
		assertEquals("error", missing.end);
		// An unknown path gets 404 from the server, and the task must pass that status to onError.
		assertEquals(404, missing.status);

		Recorder redirected = download("/moved", 0);
		assertEquals("finish", redirected.end);
		assertArrayEquals(FILE, redirected.data.toByteArray());
	}

	@Test
	public void uploadPostsTheBytes() throws Exception {
		Recorder recorder = new Recorder();
		new HttpDownloadTask(RuntimeEnvironment.getApplication(), recorder).startUpload(base + "/upload", FILE, 8);
		assertEquals("finish", recorder.await().end);
		assertArrayEquals(FILE, uploaded);
	}

	@Test
	public void cancelEndsInOnCancel() throws Exception {
		Recorder recorder = new Recorder();
		HttpDownloadTask task = new HttpDownloadTask(RuntimeEnvironment.getApplication(), recorder);
		// Cancelling from inside onStart must end in onCancel rather than onFinish.
		recorder.cancelAtStart = task;
		task.startDownload(base + "/file", 0, null, 8);
		assertEquals("cancel", recorder.await().end);
	}
}
