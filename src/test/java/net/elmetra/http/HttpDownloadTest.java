/*
 * Tests HttpDownload against the local HTTP server from GameServers. Setup adds two paths to that
 * server: one answers with a 302 pointing back at /update, and one sends the body with no declared
 * length. It also serves a 12345-byte pattern as the update file. The download helper starts a
 * transfer and blocks until the callback that ends it, then returns the begin and end callbacks in
 * order, so each test checks both those events and the bytes written to the target. Teardown stops
 * the server.
 */
package net.elmetra.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.elmetra.stubs.GameServers;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpDownloadTest {
	/**
	 * The 12345 length is what the begin and finished callbacks must report when the server
	 * declares a size.
	 */
	private final byte[] mData = new byte[12345];
	private File mTarget;

	@Before
	public void startServers() throws Exception {
		HttpServer server = GameServers.start();
		server.createContext("/moved", exchange -> {
			// An absolute Location on the same server means that following the redirect yields the
			// very file that /update serves.
			exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + GameServers.PORT + "/update");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		server.createContext("/unsized", exchange -> {
			// With HttpServer, a length of 0 means chunked transfer with no Content-Length, which
			// is why the test expects "begin -1".
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(mData);
			exchange.close();
		});
		// The cast wraps, so the pattern repeats every 256 bytes: i = 256 stores 0 and i = 257
		// stores 1.
		for(int i = 0; i < mData.length; i++)
			mData[i] = (byte) i;
		File source = File.createTempFile("source", ".bin");
		source.deleteOnExit();
		Files.write(source.toPath(), mData);
		GameServers.serveUpdate(source);
		// The "dir" subdirectory does not yet exist in the fresh temp directory, so the test
		// expects the download to create it.
		mTarget = new File(Files.createTempDirectory("download").toFile(), "dir/file.bin");
		mTarget.deleteOnExit();
	}

	@After
	public void stopServers() {
		GameServers.stop();
	}

	/** Downloads path to mTarget and returns the callbacks, the last one ending it. */
	private List<String> download(String path) throws InterruptedException {
		final List<String> calls = new ArrayList<String>();
		// The finished and failed callbacks both count this latch down, so the wait ends on
		// whichever comes.
		final CountDownLatch done = new CountDownLatch(1);
		new HttpDownload("http://127.0.0.1:" + GameServers.PORT + path, mTarget.getPath(), new DownloadCallback() {
			public void downloadBegin(int totalLength) {
				calls.add("begin " + totalLength);
			}
			public void downloadProgress(int readLength, int totalLength) {
			}
			public void downloadFinished(int totalLength) {
				calls.add("finished " + totalLength);
				done.countDown();
			}
			public void downloadFailed() {
				calls.add("failed");
				done.countDown();
			}
		}).start();
		// The await result is ignored: on a timeout the list holds whatever has arrived, and the
		// caller's equality check then fails.
		done.await(10, TimeUnit.SECONDS);
		return calls;
	}

	@Test
	public void fileArrivesWholeAlsoThroughARedirect() throws Exception {
		assertEquals(List.of("begin 12345", "finished 12345"), download("/update"));
		assertArrayEquals(mData, Files.readAllBytes(mTarget.toPath()));
		// The file is deleted so that the next download must write it anew, rather than pass on
		// leftover bytes.
		mTarget.delete();
		assertEquals(List.of("begin 12345", "finished 12345"), download("/moved"));
		assertArrayEquals(mData, Files.readAllBytes(mTarget.toPath()));
		// Sent with no length, the file arrives whole all the same.
		mTarget.delete();
		assertEquals(List.of("begin -1", "finished -1"), download("/unsized"));
		assertArrayEquals(mData, Files.readAllBytes(mTarget.toPath()));
	}

	@Test
	public void missingFileFails() throws Exception {
		// With no file, /update answers 404, and the only callback expected is "failed", with no
		// "begin".
		GameServers.serveUpdate(null);
		assertEquals(List.of("failed"), download("/update"));
	}
}
