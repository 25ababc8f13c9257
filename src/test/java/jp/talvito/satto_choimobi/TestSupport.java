package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.common.CommonData;
import jp.raltedex.pp.service.BackgroundCheckService;
import stubserver.ReplacementServer;

/**
 * Shared set-up for the tests and the launcher: the replacement server, the bound background
 * service as the host would give it, a stored login, and waiting for the app's background work.
 */
public final class TestSupport {

	private TestSupport() {
	}

	private static BackgroundCheckService service;

	/** Starts the replacement server in-process (once) with its initial state. */
	public static void server() {
		ReplacementServer.start();
		ReplacementServer.reset();
		Application app = RuntimeEnvironment.getApplication();
		if (service != null) {
			// The previous test's app has ended, and its service (with its timer) with it.
			service.onDestroy();
		}
		service = Robolectric.setupService(BackgroundCheckService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundCheckService.class), service.onBind(null));
	}

	/** Stores a login as LoginA does after the server accepts it. */
	public static void login(String userid, String password) {
		AppSetting app = (AppSetting) RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = app.getLoginPreferences().edit();
		app.saveLoginPreference(editor, userid, password);
		editor.commit();
	}

	/**
	 * Runs the main looper while background tasks (HTTP calls) come back: at least about a second,
	 * and on a slow machine for as long as the AsyncTask pool is still busy (at most about 10 s).
	 */
	public static void settle() {
		for (int i = 0; i < 200 && (i < 20 || backgroundBusy()); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * Waits as settle() does but without running the main looper, so that what the background tasks
	 * post to the main thread is not handed on yet.
	 */
	public static void awaitBackground() throws InterruptedException {
		for (int i = 0; i < 200 && (i < 20 || backgroundBusy()); i++) {
			Thread.sleep(50);
		}
	}

	private static boolean backgroundBusy() {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
	}

	/**
	 * Resumes the screen as after 16 minutes in the background; true if it closed without loading
	 * again (no dialog, such as a loading one, shown since).
	 */
	public static boolean closedAfterBackgroundTime(ActivityController<?> screen) {
		Dialog shown = ShadowAlertDialog.getLatestDialog();
		AppBean.backgroundInDt = new Date(System.currentTimeMillis() - 16 * 60 * 1000L);
		try {
			screen.pause().resume();
		} finally {
			AppBean.backgroundInDt = null;
		}
		return screen.get().isFinishing() && ShadowAlertDialog.getLatestDialog() == shown;
	}

	/** Runs settle() until the condition holds, for at most about a minute (slow machines). */
	public static void settleUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			settle();
		}
	}

	/** Runs the step while the app's station table lacks the station (its code changed), then restores it. */
	public static void withoutStation(String code, Runnable step) {
		String[] infos = CommonData.station_infos;
		int i = 0;
		while (!infos[i].startsWith(code + ",")) {
			i++;
		}
		String known = infos[i];
		infos[i] = known.replace(code + ",", "S09999,");
		try {
			step.run();
		} finally {
			infos[i] = known;
		}
	}

	/** Posts a form to a servlet of the replacement server, as another client would; returns the reply. */
	public static String post(String servlet, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AppBean.API_SERVER_URL + servlet).openConnection();
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The next activity that the given one started, or null. */
	public static Intent nextStarted(Activity activity) {
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	/** Creates, starts and resumes the activity that the intent names. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			T activity = Robolectric.buildActivity(type, intent).setup().get();
			settle();
			return activity;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
