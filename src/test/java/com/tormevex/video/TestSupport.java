/*
 * JUnit rule shared by the SDK tests that fakes the network side and records what the SDK does.
 * before() clears the SDK's static singletons, flags, queues and download folder, fakes a device,
 * starts a loopback HttpServer and points the tormevex.server property at it. handle() logs each
 * request into requests and answers from answers by path, parking held paths on a one-shot latch.
 * The listener methods append to calls, and waitFor pumps the main looper until a condition on
 * calls or requests holds. after() opens the latch and stops the server.
 */
package com.tormevex.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tormevex.video.net.HttpUtil;
import com.tormevex.video.net.TaskEntity;
import com.tormevex.video.utils.DatabaseProvider;
import com.tormevex.video.utils.NetworkUtil;
import com.tormevex.video.utils.PreferencesHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test support: a local HTTP server that tormevex.server points at, every listener call recorded
 * by name, and the SDK's process-wide state reset before each test (Robolectric keeps statics).
 */
public class TestSupport extends ExternalResource
		implements VideoAdListener, InterstitialAdListener, FullScreenAdListener, AdBannerListener {
	/**
	 * Listener names, with the message appended after a space for failure callbacks, e.g.
	 * "onVideoAdFailed no ad". It is a copy-on-write list so waitFor can iterate it while
	 * callbacks add.
	 */
	final List<String> calls = new CopyOnWriteArrayList<>();
	/** Each request as "METHOD /path?query body". */
	final List<String> requests = new CopyOnWriteArrayList<>();
	/**
	 * Keyed by path only, so the query string is ignored. A path with no entry gets 404, and an
	 * empty array gets 200 with no body.
	 */
	private final Map<String, byte[]> answers = new ConcurrentHashMap<>();
	/**
	 * Concurrent set because hold() runs on the test thread while handler threads read it.
	 */
	private final Set<String> held = ConcurrentHashMap.newKeySet();
	/**
	 * One-shot: the first countDown opens it for good, so after release() every held path answers
	 * at once for the rest of the test. after() also opens it so a handler parked in await ends
	 * before the server stops.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	/**
	 * Bound to an ephemeral port; url() reads the port back from it.
	 */
	private HttpServer server;

	@Override
	protected void before() throws Exception {
		set(AdManager.class, "instance", null);
		set(TormeVexVideo.class, "instance", null);
		set(PreferencesHelper.class, "dbHelper", null);
		set(DatabaseProvider.class, "provider", null);
		set(NetworkUtil.class, "instance", null);
		set(ShowWindowAdvertUtils.class, "adView", null);
		set(App.class, "isInited", false);
		set(Device.class, "isInited", false);
		// These are assigned directly rather than through set(); zeroing them keeps values from an
		// earlier test out of this one.
		TormeVexVideo.adViewState = 0;
		AdManager.splashLastUpdate = 0;
		AdManager.interstLastUpdate = 0;
		((Collection<?>) get(HttpUtil.class, "queue")).clear();
		((Collection<?>) get(DownloadService.class, "currentHashSet")).clear();
		((Map<?, ?>) get(DownloadService.class, "currentHashMap")).clear();
		set(DownloadService.class, "downloadManager", null);
		// Removes the whole download tree, so a video cached under its MD5 name by an earlier test
		// can't make a load succeed without a request.
		delete(new File(DownloadService.DL_PATH));
		onDevice();
		// Port 0 lets the OS pick a free port, and backlog 0 means the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("tormevex.server", url(""));
	}

	/** What a device has and Robolectric lacks: an Android folder on external storage, and Wi-Fi. */
	static void onDevice() {
		new File(Environment.getExternalStorageDirectory(), "Android").mkdirs();
		// A connected Wi-Fi NetworkInfo; mTypeName is set by reflection so getTypeName() gives
		// "WIFI".
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);
	}

	/** The next DownloadService start that the SDK asked for with this action; others are skipped. */
	static Intent startedService(String action) {
		Intent intent;
		// getNextStartedService pops from a queue, so non-matching intents are consumed and not
		// seen by later calls. Matching looks only at the "action" string extra.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			if (action.equals(intent.getStringExtra("action"))) {
				return intent;
			}
		}
		throw new AssertionError("no DownloadService start with action " + action);
	}

	/** What a WebView does when its page has loaded (Robolectric's doesn't). */
	static void finishLoad(WebView page) {
		// Calls the page's installed WebViewClient directly, always passing about:blank as the
		// URL.
		shadowOf(page).getWebViewClient().onPageFinished(page, Constants.URL_ABOUT_BLANK);
	}

	/** The first view of the type in the tree, or null. */
	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first pre-order search: the view itself is checked before its children, and the
		// first match in child order wins.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Override
	protected void after() {
		release.countDown();
		server.stop(0);
	}

	/**
	 * The request is logged before any hold, so waitForRequest sees a held request while it is
	 * still blocked. A GET with no body is logged with a trailing space, e.g. "GET /t/imp?x=1 ".
	 */
	private void handle(HttpExchange exchange) throws java.io.IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		in.transferTo(body);
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8"));
		if (held.contains(path)) {
			try {
				// Waits at most 20 seconds; on timeout the request is answered normally. An
				// interrupt restores the flag and also answers at once.
				release.await(20, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		byte[] answer = answers.get(path);
		// Length -1 tells HttpServer there is no body. That covers both 404 and an empty answer
		// such as "/flush".
		exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null || answer.length == 0 ? -1 : answer.length);
		OutputStream out = exchange.getResponseBody();
		if (answer != null) {
			out.write(answer);
		}
		// Closing the response stream completes the exchange.
		out.close();
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Answers path with body; single quotes stand for double quotes. */
	void answer(String path, String body) {
		// E.g. "{'code':1}" becomes {"code":1}, so a body set this way can't contain a literal
		// single quote.
		answers.put(path, body.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
	}

	void answer(String path, byte[] body) {
		answers.put(path, body);
	}

	/** Requests for path wait until release() (or the test's end). */
	void hold(String path) {
		held.add(path);
	}

	void release() {
		release.countDown();
	}

	/** Waits until every request queued so far has been served and its callback has run. */
	void flush() throws InterruptedException {
		// Queues a request to /flush at the HttpUtil queue's tail and waits for its listener. Both
		// onResult and onError end the wait, so it doesn't matter how TrackParser treats the empty
		// body.
		List<String> done = new CopyOnWriteArrayList<>();
		answer("/flush", "");
		HttpUtil.AddTaskToQueueTail(url("/flush"), 0, null, new TrackParser(), new TaskEntity.OnResultListener() {
			public void onResult(Object result) { done.add("done"); }
			public void onError(Object result) { done.add("done"); }
		});
		waitFor("flush", () -> !done.isEmpty());
	}

	/** Starts the SDK for key with the server's config json, and waits until it is stored. */
	void fetchConfig(Context context, String key, String json) throws InterruptedException {
		answer("/conf", json);
		AdManager.getInstance().initAdManager(context, key);
		// The wait ends as soon as the stored config time for key equals Device.getToday().
		waitFor("config stored", () -> PreferencesHelper.getInstance(context).getConfigTime(key) == Device.getToday());
	}

	/** A real apk of package com.example.game, labelled Example Game, that aapt builds. */
	static File buildApk(File dir) throws Exception {
		dir.mkdirs();
		File manifest = new File(dir, "AndroidManifest.xml");
		Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" "
				+ "package=\"com.example.game\"><application android:label=\"Example Game\" /></manifest>").getBytes());
		File apk = new File(dir, "game.apk");
		// Needs aapt on the PATH and framework-res at this fixed path. -f overwrites an existing
		// apk, and inheritIO puts aapt's output in the test log; a non-zero exit fails the
		// assertion below.
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
				"/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
		assertEquals(0, aapt.waitFor());
		return apk;
	}

	/**
	 * Prefix match on "METHOD URI body", so "GET /t/imp" also matches "GET /t/imp?x=1" or "GET
	 * /t/impression".
	 */
	boolean requested(String start) {
		for (String request : requests) {
			if (request.startsWith(start)) {
				return true;
			}
		}
		return false;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before any idling, so one already true returns without running
		// the looper. The failure message lists calls and requests to show what did happen.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + "; calls " + calls + "; requests " + requests,
					System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives server and SDK worker threads time to progress between looper
			// passes.
			Thread.sleep(10);
		}
	}

	void waitForCall(String call) throws InterruptedException {
		waitFor(call, () -> calls.contains(call));
	}

	void waitForRequest(String start) throws InterruptedException {
		waitFor(start, () -> requested(start));
	}

	/**
	 * Reads a static field (null receiver) declared on type itself; an inherited or renamed field
	 * throws NoSuchFieldException.
	 */
	static Object get(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Writes a static field declared on type itself, bypassing access checks.
	 */
	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * listFiles is null for a plain file or a missing path, so this handles files, folders and
	 * absent paths alike. Failed deletes are ignored.
	 */
	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	public void onVideoAdReady() { calls.add("onVideoAdReady"); }
	public void onVideoAdFailed(String message) { calls.add("onVideoAdFailed " + message); }
	public void onVideoAdPlayFailed(String message) { calls.add("onVideoAdPlayFailed " + message); }
	public void onVideoAdPlayComplete() { calls.add("onVideoAdPlayComplete"); }
	public void onVideoAdClose() { calls.add("onVideoAdClose"); }
	/**
	 * Only this callback drops its arguments, so every progress tick records the same entry.
	 */
	public void onVideoAdPlayProgress(int sec, int total) { calls.add("onVideoAdPlayProgress"); }
	public void onInterstitialAdReady() { calls.add("onInterstitialAdReady"); }
	public void onInterstitialAdFailed(String message) { calls.add("onInterstitialAdFailed " + message); }
	public void onInterstitialAdShow() { calls.add("onInterstitialAdShow"); }
	public void onInterstitialAdClick() { calls.add("onInterstitialAdClick"); }
	public void onInterstitialAdClose() { calls.add("onInterstitialAdClose"); }
	public void onFullScreenAdShow() { calls.add("onFullScreenAdShow"); }
	public void onFullScreenAdFailed(String message) { calls.add("onFullScreenAdFailed " + message); }
	public void onFullScreenAdDismiss() { calls.add("onFullScreenAdDismiss"); }
	public void onAdShow(Object adBanner) { calls.add("onAdShow"); }
	public void onAdClick() { calls.add("onAdClick"); }
	public void onAdError(String message) { calls.add("onAdError " + message); }
	public void onAdClose() { calls.add("onAdClose"); }
}
