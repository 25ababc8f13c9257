/*
 * Robolectric tests for the main screen's settings menu and for how the app reacts to time in the
 * background, run against the replacement server with user01 stored as logged in. Each settings
 * screen is reached by clicking a menu item on MainActivity and opening the intent it started, so
 * the tests follow the same path a user takes. The background tests read and write the static
 * AppBean.backgroundInDt, which the bound BackgroundCheckService sets and clears from its timer
 * thread. awaitMark polls that mark from the test thread, and tearDown clears it and releases the
 * shared DBHelper so that no test inherits another's state.
 */
package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.PowerManager;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.Date;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.pp.bean.EventData;
import jp.raltedex.pp.bean.LocData;
import jp.raltedex.pp.bean.PathData;
import jp.raltedex.pp.db.DBHelper;
import jp.raltedex.pp.db.EventData_db;
import jp.raltedex.pp.db.LocData_db;
import jp.raltedex.pp.db.PathData_db;
import jp.raltedex.pp.service.BackgroundCheckService;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Held as a long so that offsets such as 16 * MINUTE, subtracted from Date.getTime(), stay in
	 * long arithmetic.
	 */
	private static final long MINUTE = 60 * 1000L;

	/**
	 * The Robolectric application cast to AppSetting, used to seed and read the app's preference
	 * files.
	 */
	private AppSetting app;

	@Before
	public void setUp() {
		// Resets the replacement server and binds a new BackgroundCheckService; login() then
		// stores user01, so MainActivity opens without sending the test to LoginA.
		TestSupport.server();
		TestSupport.login("user01", "pass01");
		app = (AppSetting) RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// A screen resumed last may still be loading: let its task end within this test.
		TestSupport.settle();
		// backgroundInDt is static, so a mark left by the service or set by a test would otherwise
		// still be there when the next test resumes a screen.
		AppBean.backgroundInDt = null;
		// Releases the DBHelper that AppBean holds statically.
		AppBean.closeDBHelper();
	}

	private MainActivity main() {
		// TestSupport.open also settles the app's background HTTP work, so MainActivity's start-up
		// checks have run before the caller inspects what it started.
		return TestSupport.open(new Intent(app, MainActivity.class));
	}

	/** Opens the screen that the main screen's menu item starts. */
	private static <T extends android.app.Activity> T menu(MainActivity main, int item) {
		// clickMenuItem calls the activity's menu handler for the id. The intent it started is
		// then built by open(), so T must match the class the item opens, or the caller's
		// assignment fails with ClassCastException.
		shadowOf(main).clickMenuItem(item);
		return TestSupport.open(TestSupport.nextStarted(main));
	}

	private static String text(android.view.View row) {
		// Reads the row's R.id.text1 label; a row without that view gives a NullPointerException.
		return ((TextView) row.findViewById(R.id.text1)).getText().toString();
	}

	@Test
	public void launchSettingSavedAndActedOnAtStart() {
		UserLaunchSettingA setting = menu(main(), R.id.menu_launch_setting);
		RadioGroup group = (RadioGroup) setting.findViewById(R.id.setting_group);
		// With no launch setting stored, the none button is the one checked.
		assertEquals(R.id.setting_none, group.getCheckedRadioButtonId());
		group.check(R.id.setting_text);
		setting.findViewById(R.id.register_button).performClick();
		assertTrue(setting.isFinishing());
		assertEquals(app.getString(R.string.lbl_setting_finished), ShadowToast.getTextOfLatestToast());

		// The next start opens the typed-text choice for the destination and takes the place it returns.
		MainActivity main = main();
		Intent choose = TestSupport.nextStarted(main);
		assertEquals(AutocompleteA.class.getName(), choose.getComponent().getClassName());
		// The chooser is asked for dep_des 2; the place it returns below appears in row 1 (the
		// second row) of dep_des_list.
		assertEquals(2, choose.getIntExtra("dep_des", 0));
		// The reply copies the started intent and adds name, lat and lon, as the chooser would
		// return them, under result code 1.
		Intent place = new Intent(choose).putExtra("name", "横浜駅").putExtra("lat", 35.4658).putExtra("lon", 139.6223);
		shadowOf(main).receiveResult(choose, 1, place);
		// Idling runs whatever handling of the result was posted to the main looper before the
		// list is read.
		ShadowLooper.idleMainLooper();
		ListView rows = (ListView) main.findViewById(R.id.dep_des_list);
		assertEquals("横浜駅", text(rows.getChildAt(1)));

		// Reopening the screen shows the saved choice, so the value was stored and not only
		// applied once.
		setting = menu(main, R.id.menu_launch_setting);
		assertEquals(R.id.setting_text, ((RadioGroup) setting.findViewById(R.id.setting_group)).getCheckedRadioButtonId());
	}

	@Test
	public void launchSettingSpeechAndMyFacility() {
		// Values are written directly to the LaunchSetting preference and paired by index with the
		// screen that main() must then start.
		int[] settings = { 1, 3 };
		String[] screens = { LocationDecideMenueA.class.getName(), FacilityListA.class.getName() };
		for (int i = 0; i < settings.length; i++) {
			app.getLaunchSettingPreferences().edit().putInt("LaunchSetting", settings[i]).commit();
			Intent choose = TestSupport.nextStarted(main());
			assertEquals(screens[i], choose.getComponent().getClassName());
			assertEquals(2, choose.getIntExtra("dep_des", 0));
			// Only setting 1 passes first=2; for setting 3 the extra is either absent or 0, which
			// getIntExtra's default of 0 does not tell apart.
			assertEquals(settings[i] == 1 ? 2 : 0, choose.getIntExtra("first", 0));
		}
	}

	@Test
	public void recordingSwitchedOffEmptiesTables() {
		MainActivity main = main();
		// This is the same DBHelper the app holds, so rows inserted here are the ones the setting
		// screen deletes.
		DBHelper db = AppBean.getDBHelper();
		Location fix = new Location("gps");
		// One row goes into each of the three tables, so the sum checked below starts at 1 + 1 + 1
		// = 3.
		LocData_db.insert(db, LocData.getInstatnce(1000, "user01", fix));
		PathData_db.insert(db, PathData.getInstatnce(1000, "user01", fix));
		EventData_db.insert(db, EventData.getInstatnce(1000, "user01", 1));

		UserLocationSettingA setting = menu(main, R.id.menu_location_setting);
		RadioGroup group = (RadioGroup) setting.findViewById(R.id.setting_group);
		assertEquals(R.id.location_on, group.getCheckedRadioButtonId());
		setting.findViewById(R.id.register_button).performClick();
		// Registering with recording still on leaves all three rows.
		assertEquals(3, LocData_db.getCount(db) + PathData_db.getCount(db) + EventData_db.getCount(db));

		setting = menu(main, R.id.menu_location_setting);
		((RadioGroup) setting.findViewById(R.id.setting_group)).check(R.id.location_off);
		setting.findViewById(R.id.register_button).performClick();
		assertTrue(setting.isFinishing());
		// Off is stored as 0 in the location setting preference, and switching it off empties all
		// three tables.
		assertEquals(0, app.loadLocationSettingPreference(app.getLocationSettingPreferences()));
		assertEquals(0, LocData_db.getCount(db) + PathData_db.getCount(db) + EventData_db.getCount(db));
	}

	@Test
	public void otherInformationRowOpensItsLink() {
		EtcInfoA info = menu(main(), R.id.menu_etc_info);
		assertEquals("ver. 1.0", ((TextView) info.findViewById(R.id.version_text)).getText().toString());
		ListView list = (ListView) info.findViewById(R.id.etc_info_list);
		assertEquals(7, list.getCount());

		// performItemClick needs a row view; a fresh one from the adapter is passed, with the
		// index used as both position and id.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent open = TestSupport.nextStarted(info);
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://service.example/", open.getDataString());

		android.view.View row = list.getAdapter().getView(5, null, list);
		assertEquals(app.getString(R.string.lbl_etc_info7), text(row));
		list.performItemClick(row, 5, 5);
		// The guide URL ends in a rand query of twelve digits that are not fixed, so the pattern
		// checks only its form.
		assertTrue(TestSupport.nextStarted(info).getDataString()
				.matches("http://research\\.example/pdf/app_guide2\\.pdf\\?rand=\\d{12}"));
	}

	/** Waits for the bound service's once-a-second check to set (or clear) AppBean.backgroundInDt. */
	private static Date awaitMark(boolean set) {
		// Polls every 20 ms for up to 10 s; an interruption stops the wait early, and the
		// assertion then reports the mark as it stands.
		long end = System.currentTimeMillis() + 10000;
		while ((AppBean.backgroundInDt != null) != set && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Fails if the deadline passed before the mark reached the wanted state; otherwise returns
		// the mark, which is null when set is false.
		assertEquals(set, AppBean.backgroundInDt != null);
		return AppBean.backgroundInDt;
	}

	private void processImportance(int importance) {
		// Replaces the process list that ActivityManager reports with one entry for this app's pid
		// at the given importance; the tests then watch the service's mark respond to it.
		ActivityManager.RunningAppProcessInfo info =
				new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		info.importance = importance;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
	}

	@Test
	public void screenResumedAfter15MinutesInBackgroundClosesWith999() {
		// LaunchSetting 3 makes main() start FacilityListA, as the test above shows, which gives a
		// screen to send to the background.
		app.getLaunchSettingPreferences().edit().putInt("LaunchSetting", 3).commit();
		MainActivity main = main();
		Intent toList = TestSupport.nextStarted(main);
		// The list is built from the intent MainActivity started, so its result can be handed back
		// to main below.
		ActivityController<FacilityListA> list = Robolectric.buildActivity(FacilityListA.class, toList).setup();
		TestSupport.settle();
		list.pause().stop();

		// The app leaves the front: the service bound by MainActivity marks the moment.
		processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		Date left = awaitMark(true);
		// The host's wall clock cannot be moved, so the mark is moved back instead.
		AppBean.backgroundInDt = new Date(left.getTime() - 14 * MINUTE);
		// 14 minutes in the background: the list resumes and stays open.
		list.restart().resume();
		assertFalse(list.get().isFinishing());

		list.pause().stop();
		// 16 minutes: this time the resume closes the list with result code 999.
		AppBean.backgroundInDt = new Date(left.getTime() - 16 * MINUTE);
		list.restart().resume();
		assertTrue(list.get().isFinishing());
		assertEquals(999, shadowOf(list.get()).getResultCode());
		// Handing that 999 result to MainActivity must not close it; only the list screen ends.
		shadowOf(main).receiveResult(toList, 999, shadowOf(list.get()).getResultIntent());
		assertFalse(main.isFinishing());
	}

	@Test
	public void backgroundServiceTellsFrontFromBackground() {
		main();
		// A mark set by hand is cleared by the service's next check while the app counts as being
		// in front, which shows that the timer is running.
		AppBean.backgroundInDt = new Date(0);
		awaitMark(false);

		PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		// A screen that is not interactive counts as background; turning it interactive again
		// clears the mark.
		shadowOf(pm).setIsInteractive(false);
		assertNotNull(awaitMark(true));
		shadowOf(pm).setIsInteractive(true);
		awaitMark(false);

		KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
		// A keyguard in restricted input mode also counts as background.
		shadowOf(km).setinRestrictedInputMode(true);
		awaitMark(true);
		shadowOf(km).setinRestrictedInputMode(false);
		awaitMark(false);

		// An importance of VISIBLE, not only CACHED, is already taken as background.
		processImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
		awaitMark(true);

		// A stop, another start and the end of the service leave no timer thread behind.
		long timers = timerThreads();
		// A second service is set up on its own, apart from the one server() bound; Timer- threads
		// are then counted against the number seen before.
		BackgroundCheckService service = Robolectric.setupService(BackgroundCheckService.class);
		service.timerStart();
		service.timerStop();
		service.timerStart();
		service.onDestroy();
		// Waits up to 5 s (100 × 50 ms) for the Timer- threads to drop back to the earlier count.
		for (int i = 0; i < 100 && timerThreads() > timers; i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				break;
			}
		}
		assertTrue(timerThreads() <= timers);
	}

	private static long timerThreads() {
		// java.util.Timer names its threads Timer- plus a serial number by default, so this counts
		// every such thread in the JVM, not only this service's.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}
}
