package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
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
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		for (int i = 0; i < 200 && (i < 20 || pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Runs settle() until the condition holds, for at most about a minute (slow machines). */
	public static void settleUntil(java.util.function.BooleanSupplier done) {
		for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
			settle();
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
