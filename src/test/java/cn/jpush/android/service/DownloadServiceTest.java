/*
 * Robolectric tests that drive DownloadService through DownloadStart.start against a local
 * one-thread HTTP server. Each test checks the code in the last broadcast, the number of requests
 * that reached the server, and effects on downloadingTasks, savedSizes and the task folder.
 * FileDownloader.running and savedSizes are static and shared across tests, so tearDown restores
 * running and closes the server.
 */
package cn.jpush.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.data.DownloadTask;
import cn.jpush.android.util.StorageUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

	/**
	 * The server thread increments this count and the test thread reads it, so it must be atomic.
	 */
	private final AtomicInteger requests = new AtomicInteger();
	private ServerSocket server;

	@After
	public void tearDown() throws Exception {
		// stoppedDownloaderGivesCode1WithoutRequest sets this static flag to false; without this
		// reset the false value would carry into later tests.
		FileDownloader.running = true;
		if (server != null) {
			server.close();
		}
	}

	// Answers the n-th request with the n-th status, the last one from then on;
	// a 200 comes chunked, without a length.
	private String serve(final int... codes) throws Exception {
		// Port 0 picks a free port; the server binds only to loopback, with a backlog of 50.
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						Socket socket = server.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						String line;
						// Reads and discards request headers up to the blank line before
						// answering.
						while ((line = in.readLine()) != null && !line.isEmpty()) {
						}
						// For example, serve(416, 404) answers 416 to the first request and 404 to
						// every later one.
						int code = codes[Math.min(requests.getAndIncrement(), codes.length - 1)];
						// The 200 sends the single byte "a" chunked, with no Content-Length, which
						// otherStatusNoLengthOrEmptyUrlGivesCode2 expects to end with code 2.
						socket.getOutputStream().write(("HTTP/1.1 " + code + " X\r\n" + (code == 200
								? "Transfer-Encoding: chunked\r\n\r\n1\r\na\r\n0\r\n\r\n"
								: "Content-Length: 0\r\n\r\n")).getBytes("US-ASCII"));
						// One request per connection; closing the socket ends the response.
						socket.close();
					}
				} catch (Exception e) {
					// closed by tearDown
				}
			}
		};
		// Daemon, so an accept that stays blocked never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return "http://127.0.0.1:" + server.getLocalPort() + "/a.apk?v=1";
	}

	private static int code(List<Bundle> reports) {
		// -99 marks a last report that has no code, such as a progress or path report.
		return reports.get(reports.size() - 1).getInt("code", -99);
	}

	@Test
	public void missingFileIsReportedAsCode3AndTheTaskLeaves() throws Exception {
		DownloadTask task = new DownloadTask("t404", serve(404), "", DownloadTask.TYPE_WITH_SUFFIX);
		// A 404 must map to code 3, and the task must leave downloadingTasks afterwards.
		assertEquals(3, code(DownloadStart.start(task, 20000)));
		assertFalse(DownloadService.downloadingTasks.contains(task));
	}

	@Test
	public void otherStatusNoLengthOrEmptyUrlGivesCode2() throws Exception {
		// The first request gets 500 and every later one the chunked 200.
		String url = serve(500, 200);
		DownloadTask failing = new DownloadTask("t500", url, "", DownloadTask.TYPE_WITHOUT_SUFFIX);
		assertEquals(2, code(DownloadStart.start(failing, 20000)));
		DownloadTask chunked = new DownloadTask("tChunked", url, "", DownloadTask.TYPE_WITH_SUFFIX);
		assertEquals(2, code(DownloadStart.start(chunked, 20000)));
		DownloadTask empty = new DownloadTask("tEmpty", "", "", DownloadTask.TYPE_WITH_SUFFIX);
		assertEquals(2, code(DownloadStart.start(empty, 20000)));
		// Only two requests: the empty url must end with code 2 without reaching the server.
		assertEquals(2, requests.get());
	}

	@Test
	public void retriesReportProgressThenGiveUp() throws Exception {
		// Binding and then closing leaves a port with no listener.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		DownloadTask task = new DownloadTask("tRetry", "http://127.0.0.1:" + closed.getLocalPort() + "/a",
				"", DownloadTask.TYPE_WITH_SUFFIX);
		List<Bundle> reports = DownloadStart.start(task, 60000);
		// A progress report must arrive before the final code.
		assertTrue(reports.get(0).containsKey("progress"));
		assertEquals(2, code(reports));
		int count = reports.size();
		// Advancing the main looper ten seconds past the end must add no reports, which shows the
		// 2 s progress chain has stopped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(count, reports.size());
	}

	@Test
	public void stoppedDownloaderGivesCode1WithoutRequest() throws Exception {
		// With this static flag false, the task must end with code 1 before any request is made.
		FileDownloader.running = false;
		DownloadTask task = new DownloadTask("tStop", serve(404), "", DownloadTask.TYPE_WITH_SUFFIX);
		assertEquals(1, code(DownloadStart.start(task, 20000)));
		assertEquals(0, requests.get());
	}

	@Test
	public void aStartedIdIsNotStartedAgain() throws Exception {
		String url = serve(404);
		// A different object with the same id is registered first; the service matches by id, so
		// this start sends nothing.
		DownloadService.downloadingTasks.add(new DownloadTask("tTwice", url, "", DownloadTask.TYPE_WITH_SUFFIX));
		DownloadTask task = new DownloadTask("tTwice", url, "", DownloadTask.TYPE_WITH_SUFFIX);
		// No broadcast ever arrives, so start runs until its 2 s deadline.
		assertTrue(DownloadStart.start(task, 2000).isEmpty());
		assertEquals(0, requests.get());
	}

	@Test
	public void rangeNotSatisfiableDropsSavedSizeAndPartialFile() throws Exception {
		String url = serve(416, 404);
		DownloadTask task = new DownloadTask("t416", url, "", DownloadTask.TYPE_WITH_FOLDER);
		File dir = new File(StorageUtils.getTaskDir(RuntimeEnvironment.getApplication(), task.id));
		// A 5-byte partial file and a saved size of 10 for the url form the state a resumed
		// download would find.
		dir.mkdirs();
		File partial = new File(dir, "t416.apk");
		FileOutputStream out = new FileOutputStream(partial);
		out.write(new byte[5]);
		out.close();
		DownloadService.savedSizes.putLong(url, 10);
		// The 416 must discard both; the next request then gets 404, giving code 3.
		assertEquals(3, code(DownloadStart.start(task, 20000)));
		// Two requests: the 416 and one more attempt.
		assertEquals(2, requests.get());
		assertFalse(partial.exists());
		assertFalse(DownloadService.savedSizes.containsKey(url));
	}

	@Test
	public void onlyCodes2And3AreFinal() {
		// Code 1, from a stopped downloader, is not final; only codes 2 and 3 are.
		assertTrue(FileDownloader.isTerminalCode(2));
		assertTrue(FileDownloader.isTerminalCode(3));
		assertFalse(FileDownloader.isTerminalCode(1));
	}
}
