/*
 * Tests CurrentInfoA, the current-booking screen that MainActivity opens when checkin_status is
 * stored as true. Bookings are posted straight to the server as user01, then the screen is opened
 * through MainActivity, so the real intent is used. The tests check the texts, the 30-second
 * refresh timer, the map and route links, cancelling, the no-booking dialog and changing the
 * return station. The controller is kept in a field so that tearDown can finish the screen and
 * stop its timer.
 */
package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jp.raltedex.choimobi.app.AppSetting;

/** Job 7: the current booking, opened by MainActivity, cancelled, its return station changed. */
@RunWith(RobolectricTestRunner.class)
public class CurrentBookingTest {

	/**
	 * The application object is the app's AppSetting, which owns the checkin_status preference.
	 */
	private final AppSetting app = (AppSetting) RuntimeEnvironment.getApplication();
	private ActivityController<CurrentInfoA> controller;

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("user01", "pass01");
	}

	/** Ends the screen's 30-second refresh, whose timer would otherwise fire in a later test. */
	@After
	public void tearDown() {
		// It stays null if a test ends before openFromMain runs.
		if (controller != null) {
			controller.get().finish();
		}
	}

	/** A check-in made by this user (as ResultSiteA sends it): S00001 → S00016. */
	private static void checkIn() {
		// Both site codes are posted, so the screen has a departure and a return station to show.
		TestSupport.post("CheckinServlet", "type=1&user_id=user01&dep_lat=35.4535&dep_lon=139.6425&des_lat=35.4437"
				+ "&des_lon=139.6529&dep_name=赤レンガ倉庫&des_name=山下公園&dep_site_cd=S00001&des_site_cd=S00016");
	}

	private void saveCheckinStatus(boolean status) {
		SharedPreferences.Editor editor = app.getCheckinStatusPreferences().edit();
		app.saveCheckinStatusPreference(editor, status);
		// commit() writes at once, so MainActivity built next reads the new value.
		editor.commit();
	}

	private boolean checkinStatus() {
		return app.loadCheckinStatusPreference(app.getCheckinStatusPreferences());
	}

	/** MainActivity started with checkin_status stored, and the CurrentInfoA it opens. */
	private CurrentInfoA openFromMain() {
		// Stored before MainActivity is built, so MainActivity starts CurrentInfoA at once.
		saveCheckinStatus(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		Intent next = TestSupport.nextStarted(main);
		assertEquals(CurrentInfoA.class.getName(), next.getComponent().getClassName());
		controller = Robolectric.buildActivity(CurrentInfoA.class, next).setup();
		TestSupport.settle();
		return controller.get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void bookingShownAndCancelled() {
		checkIn();
		CurrentInfoA info = openFromMain();
		assertEquals("横浜赤レンガ倉庫（北）", text(info, R.id.dep_site_text));
		assertEquals("山下公園駐車場", text(info, R.id.des_site_text));
		assertEquals("横浜 500 わ 01-01", text(info, R.id.use_car_text));
		assertEquals("山下公園", text(info, R.id.des_text));
		// Either 29 or 30 minutes is accepted, since a minute may turn between the check-in and
		// the first drawing; the message shows the actual text if the check fails.
		assertTrue(text(info, R.id.current_info_text_limit), text(info, R.id.current_info_text_limit).matches("(29|30)分以内.*"));
		// Before the car is picked up, the return station cannot be changed.
		assertEquals(View.GONE, info.findViewById(R.id.change_des_site_button).getVisibility());
		// the 30-second refresh stops while the screen is left and starts again on return
		controller.pause();
		// display_timer is private to the screen and is read by reflection: pausing clears it and
		// resuming sets it again.
		assertNull(ReflectionHelpers.getField(info, "display_timer"));
		controller.resume();
		assertNotNull(ReflectionHelpers.getField(info, "display_timer"));

		info.findViewById(R.id.dep_text).performClick();
		Intent place = TestSupport.nextStarted(info);
		assertEquals(LocationConfirmMapA.class.getName(), place.getComponent().getClassName());
		assertEquals("赤レンガ倉庫", place.getStringExtra("name"));
		assertEquals(35.4535, place.getDoubleExtra("lat", 0), 1e-9);
		info.findViewById(R.id.gstation_to_goal).performClick();
		// daddr is the posted destination, 35.4437,139.6529; saddr is a position that was not
		// posted; dirflg=w asks for a walking route.
		assertEquals("http://maps.google.com/maps?saddr=35.443735,139.652925&daddr=35.4437,139.6529&dirflg=w",
				TestSupport.nextStarted(info).getDataString());

		info.findViewById(R.id.cancel_button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertTrue(info.isFinishing());
		assertEquals("チェックインを取り消しました", ShadowToast.getTextOfLatestToast());
		assertFalse(checkinStatus());
		// The server must agree that no booking is left, not only the stored flag.
		assertTrue(TestSupport.post("BookingCheckServlet", "user_id=user01").contains("\"booking\":false"));
	}

	@Test
	public void noBookingClosesScreen() {
		// No check-in is posted, so the server finds no booking and the screen shows its dialog.
		CurrentInfoA info = openFromMain();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("ご利用中のチェックインはありません", shadowOf(dialog).getMessage().toString());
		// the refresh stopped with this dialog stays stopped when the user leaves and comes back
		controller.pause().resume();
		// The timer stays null even after resume, because the dialog stopped the refresh.
		assertNull(ReflectionHelpers.getField(info, "display_timer"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertTrue(info.isFinishing());
		// Closing through the dialog also clears the stored checkin_status.
		assertFalse(checkinStatus());

		// a booking whose return station this app's list lacks: the same dialog, no crash
		checkIn();
		// S00016 is the booking's return station; openFromMain runs while that station is missing
		// from the app's list.
		TestSupport.withoutStation("S00016", this::openFromMain);
		assertEquals("ご利用中のチェックインはありません", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void returnStationChanged() {
		checkIn();
		// After pickup, the usage time starts at 0 minutes and the cancel button is hidden.
		TestSupport.post("PickUpServlet", "user_id=user01"); // the car leaves S00001
		CurrentInfoA info = openFromMain();
		assertTrue(text(info, R.id.current_info_text_limit).startsWith("利用時間:0分"));
		assertEquals(View.GONE, info.findViewById(R.id.cancel_button).getVisibility());

		info.findViewById(R.id.change_des_site_button).performClick();
		Intent change = TestSupport.nextStarted(info);
		// The change screen is given the current return station code.
		assertEquals("S00016", change.getStringExtra("site_cd"));
		DesSiteSelectMapA map = TestSupport.open(change);
		// every station has a space free, so the markers follow CommonData's order: m8 is S00013 横浜人形の家
		View root = map.getWindow().getDecorView();
		// Tapping the marker opens its info window, which has its own "m8:info" tag; tapping that
		// chooses the station.
		root.findViewWithTag("m8").performClick();
		root.findViewWithTag("m8:info").performClick();
		TestSupport.settle();
		assertTrue(map.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
		assertEquals("返却ステーションを変更しました", ShadowToast.getTextOfLatestToast());

		// The result is handed back by hand; the screen then shows the new return station.
		shadowOf(info).receiveResult(change, Activity.RESULT_OK, shadowOf(map).getResultIntent());
		TestSupport.settle();
		assertEquals("横浜人形の家", text(info, R.id.des_site_text));
	}
}
