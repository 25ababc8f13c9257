/*
 * Robolectric tests of start-up and login against the replacement server: the splash delay and
 * Back, MainActivity checking a stored login or sending the user to LoginA, and LoginA storing
 * credentials, a registration id and check-in status, or reporting bad input and network failure.
 * setUp only starts the server and binds the service, so a test has a stored login only if it
 * writes one with TestSupport.login. Outcomes are read from the login preferences, toasts, alert
 * dialogs and the intents each screen starts.
 */
package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.pp.util.GCMUtility;

@RunWith(RobolectricTestRunner.class)
public class StartLoginTest {

	private AppSetting app;

	@Before
	public void setUp() {
		TestSupport.server();
		app = (AppSetting) RuntimeEnvironment.getApplication();
	}

	private String storedUser() {
		// Null when no login is stored or when a failed check has removed it.
		return app.loadLoginPreference(app.getLoginPreferences()).getUserid();
	}

	/** MainActivity as it opens with no stored login: the intent it started for LoginA. */
	private Intent toLogin(MainActivity main) {
		Intent intent = TestSupport.nextStarted(main);
		// Fails unless MainActivity's first started intent is for LoginA; the intent is returned
		// so that a result can be sent back against it.
		assertEquals(LoginA.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static void logIn(LoginA login, String id, String password) {
		((EditText) login.findViewById(R.id.activity_login_loginid_text)).setText(id);
		((EditText) login.findViewById(R.id.activity_login_password_text)).setText(password);
		// After the click, settle() lets the HTTP call and its reply reach the screen before the
		// caller checks toasts or preferences.
		login.findViewById(R.id.activity_login_login_button).performClick();
		TestSupport.settle();
	}

	@Test
	public void startShowsVersionThenMainThenLoginWhenNoneStored() {
		// Taken before the splash is built, so the idle below ends 999 ms after creation however
		// long setup() took.
		long created = SystemClock.uptimeMillis();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("ver. 1.0", ((TextView) splash.findViewById(R.id.version_text)).getText().toString());
		// Nothing has started at 999 ms, but MainActivity has at 1000 ms: the delay is exactly one
		// second.
		ShadowLooper.idleMainLooper(created + 999 - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
		assertNull(TestSupport.nextStarted(splash));
		ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
		Intent toMain = TestSupport.nextStarted(splash);
		assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Back during the splash leaves the app: the main screen does not open after all
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		left.get().onBackPressed();
		left.pause().stop().destroy();
		// A full second passes after destroy, past the delay, and still nothing was started.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(TestSupport.nextStarted(left.get()));

		MainActivity main = TestSupport.open(toMain);
		assertNotNull(AppBean.getDBHelper());
		// This class has no tearDown, so the helper that MainActivity opened is closed here.
		AppBean.closeDBHelper();
		Intent toLogin = toLogin(main);
		// LoginA cancelled (Back): the app ends.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, toLogin);
		assertTrue(main.isFinishing());
	}

	@Test
	public void storedLoginCheckedAtStart() {
		TestSupport.login("user02", "pass02");
		MainActivity main = TestSupport.open(new Intent(app, MainActivity.class));
		// With a stored login the server accepts, MainActivity starts no other screen and stays
		// open.
		assertNull(TestSupport.nextStarted(main));
		assertFalse(main.isFinishing());

		// a password with a sign that a form body must encode is checked as it was typed
		TestSupport.login("user05", "pass+05");
		main = TestSupport.open(new Intent(app, MainActivity.class));
		assertNull(TestSupport.nextStarted(main));
		// user05 is still stored, so the check passed with the '+' sent intact.
		assertEquals("user05", storedUser());

		// A password the server rejects sends the user to LoginA, and the stored login is removed.
		TestSupport.login("user02", "changed");
		main = TestSupport.open(new Intent(app, MainActivity.class));
		toLogin(main);
		assertNull(storedUser());
	}

	@Test
	public void loginStoresUserAndRegistrationIdAndReturnsToMain() {
		// A booking made earlier (another phone): the login finds it and the main screen shows it.
		TestSupport.post("CheckinServlet", "type=1&user_id=user01&dep_lat=35.4535&dep_lon=139.6425&des_lat=35.4437"
				+ "&des_lon=139.6529&dep_site_cd=S00001&des_site_cd=S00016");
		MainActivity main = TestSupport.open(new Intent(app, MainActivity.class));
		Intent toLogin = toLogin(main);
		LoginA login = TestSupport.open(toLogin);
		logIn(login, "user01", "pass01");

		// On success LoginA finishes with RESULT_OK after storing the user, the password, a
		// non-empty registration id and a check-in status of true from the booking posted above.
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("user01", storedUser());
		assertEquals("pass01", app.loadLoginPreference(app.getLoginPreferences()).getPassword());
		assertFalse(GCMUtility.getRegistrationId(app).isEmpty());
		assertTrue(app.loadCheckinStatusPreference(app.getCheckinStatusPreferences()));
		// Passing LoginA's result back keeps MainActivity open, and it then starts CurrentInfoA.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		assertFalse(main.isFinishing());
		assertEquals(CurrentInfoA.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void wrongPasswordShowsServerMessageAndStoresNothing() {
		LoginA login = TestSupport.open(new Intent(app, LoginA.class));
		logIn(login, "user01", "pass99");
		// The toast shows the server's own message text.
		assertEquals("ユーザIDまたはパスワードが違います", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		assertNull(storedUser());
		assertEquals("", GCMUtility.getRegistrationId(app));
		// the server cannot be reached: a network error, not wrong credentials
		ShadowToast.reset();
		// unreachable runs the login with the server out of reach and returns the message
		// reported; the absence of any toast shows that the wrong-credentials path was not taken.
		assertEquals(app.getString(R.string.error_network_message), MyFacilityTest.unreachable(() -> logIn(login, "user01", "pass01")));
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(storedUser());
	}

	@Test
	public void emptyFieldsAndNetworkDown() {
		String required = app.getString(R.string.error_login_required_message);
		LoginA login = TestSupport.open(new Intent(app, LoginA.class));
		// No registration id yet: it is fetched first, then the fields are checked.
		logIn(login, "user01", "");
		assertEquals(required, ShadowToast.getTextOfLatestToast());
		// With a stored registration id the fields are checked at once.
		ShadowToast.reset();
		GCMUtility.storeRegistrationId(app, "reg-1");
		logIn(login, "", "pass01");
		assertEquals(required, ShadowToast.getTextOfLatestToast());
		assertNull(storedUser());

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, LoginA shows the network message in an alert dialog rather than
		// a toast, and still stores nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		logIn(login, "user01", "pass01");
		assertEquals(app.getString(R.string.error_network_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(storedUser());
	}
}
