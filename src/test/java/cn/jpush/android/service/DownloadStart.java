/*
 * Robolectric harness that runs one real download through DownloadService. start registers a
 * receiver for the status broadcasts, starts the service with the task, and advances the main
 * looper until a non-progress report arrives or time runs out. The start test builds the task from
 * system properties; if no end comes, it clears FileDownloader.running and waits again.
 * DownloadServiceTest reuses start, await and ended.
 */
package cn.jpush.android.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import cn.jpush.android.data.DownloadTask;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: mvn test -Dtest=DownloadStart -Durl=... [-Did= -Dmd5= -Dtype= -Dseconds=]
@RunWith(RobolectricTestRunner.class)
public class DownloadStart {

	@Test
	public void start() throws Exception {
		// Unset properties fall back to id 1 and TYPE_WITH_SUFFIX.
		DownloadTask task = new DownloadTask(System.getProperty("id", "1"),
				System.getProperty("url", ""), System.getProperty("md5", ""),
				Integer.getInteger("type", DownloadTask.TYPE_WITH_SUFFIX));
		// Defaults to 30 seconds, i.e. 30000 ms.
		long millis = Long.getLong("seconds", 30) * 1000;
		List<Bundle> reports = start(task, millis);
		if (!ended(reports)) {
			System.out.println("no end after " + millis + " ms: stopping");
			// Stops the download; the second await gives it the same time again to send its final
			// report.
			FileDownloader.running = false;
			await(reports, millis);
		}
	}

	// Starts the task through the service; prints and returns its reports up to the end.
	static List<Bundle> start(DownloadTask task, long millis) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final List<Bundle> reports = new CopyOnWriteArrayList<Bundle>();
		// Each call registers its own receiver with its own list and none is unregistered, so
		// within one test an earlier list also gathers later tasks' broadcasts.
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				System.out.println(intent.getExtras());
				reports.add(intent.getExtras());
			}
		}, new IntentFilter(DownloadService.ACTION_STATUS), Context.RECEIVER_NOT_EXPORTED);
		Intent intent = new Intent(context, DownloadService.class)
				.putExtra(DownloadService.EXTRA_TASK, task);
		// Broadcasts reach the receiver only as the main looper is advanced, which await does.
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		await(reports, millis);
		return reports;
	}

	static void await(List<Bundle> reports, long millis) throws Exception {
		// Uses a wall-clock deadline; each pass advances the main looper's clock by 100 ms, which
		// runs due progress messages and delivers broadcasts, then sleeps 20 ms of real time.
		long deadline = System.currentTimeMillis() + millis;
		while (!ended(reports) && System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	static boolean ended(List<Bundle> reports) {
		// An empty list is not an end; otherwise the run has ended once the last report is a path
		// or code report rather than progress.
		return !reports.isEmpty() && !reports.get(reports.size() - 1).containsKey("progress");
	}
}
