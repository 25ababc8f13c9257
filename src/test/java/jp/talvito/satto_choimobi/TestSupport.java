package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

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

	/** Starts the replacement server in-process (once) with its initial state. */
	public static void server() {
		ReplacementServer.start();
		ReplacementServer.reset();
		Application app = RuntimeEnvironment.getApplication();
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BackgroundCheckService.class),
				Robolectric.setupService(BackgroundCheckService.class).onBind(null));
	}

	/** Stores a login as LoginA does after the server accepts it. */
	public static void login(String userid, String password) {
		AppSetting app = (AppSetting) RuntimeEnvironment.getApplication();
		SharedPreferences.Editor editor = app.getLoginPreferences().edit();
		app.saveLoginPreference(editor, userid, password);
		editor.commit();
	}

	/** Runs the main looper while background tasks (HTTP calls) come back. */
	public static void settle() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return;
			}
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
