package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Job 3: choosing the departure or destination from MainActivity's list through LocationDecideMenueA.
 */
@RunWith(RobolectricTestRunner.class)
public class ChoosePlaceTest {

	/** A speech recognizer activity, installed on the device in setUp. */
	private static final ComponentName RECOGNIZER = new ComponentName("com.example.recognizer", "com.example.recognizer.Recognize");

	private MainActivity main;
	private Intent toMenu;

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("user01", "pass01");
		installRecognizer();
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
	}

	static void installRecognizer() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.addActivityIfNotPresent(RECOGNIZER);
		pm.addIntentFilterForActivity(RECOGNIZER, new IntentFilter(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
	}

	/** Taps MainActivity's departure (0) or destination (1) row and opens the menu it starts. */
	private LocationDecideMenueA menu(int row) {
		ListView list = (ListView) main.findViewById(R.id.dep_des_list);
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		toMenu = TestSupport.nextStarted(main);
		assertEquals(LocationDecideMenueA.class.getName(), toMenu.getComponent().getClassName());
		assertEquals(row + 1, toMenu.getIntExtra("dep_des", 0));
		return TestSupport.open(toMenu);
	}

	/** Taps a row of the menu (0 current place, 1 speech, 2 text, 3 my facility, 4 map) and gives what it starts. */
	private static Intent tap(LocationDecideMenueA menu, int position) {
		ListView list = (ListView) menu.findViewById(R.id.select_list);
		list.performItemClick(list.getChildAt(position), position, position);
		TestSupport.settle();
		return TestSupport.nextStarted(menu);
	}

	/** Hands a finished child's result to the parent that started it, as the system does. */
	private static void back(Activity parent, Intent started, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		TestSupport.settle();
	}

	/** Answers the recognizer intent with the spoken text; gives the confirm dialog that follows. */
	static AlertDialog hear(Activity activity, Intent recognizer, String text) {
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
		Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(text)));
		shadowOf(activity).receiveResult(recognizer, Activity.RESULT_OK, answer);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(text, shadowOf(confirm).getMessage().toString());
		return confirm;
	}

	/** Answers the recognizer intent and confirms the text with OK. */
	static void speak(Activity activity, Intent recognizer, String text) {
		hear(activity, recognizer, text).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
	}

	/** Types into the field and taps the first suggestion; gives that suggestion. */
	static String pick(AutoCompleteTextView field, String typed) {
		field.requestFocus();
		field.setText(typed);
		TestSupport.settle();
		// Robolectric's window stays GONE, so the platform never opens the drop-down itself.
		field.showDropDown();
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		String first = (String) suggestions.getAdapter().getItem(0);
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		TestSupport.settle();
		return first;
	}

	private String row(int row) {
		ListView list = (ListView) main.findViewById(R.id.dep_des_list);
		return ((TextView) list.getChildAt(row).findViewById(R.id.text1)).getText().toString();
	}

	private static View mapView(Activity activity, String tag) {
		return activity.getFragmentManager().findFragmentById(R.id.googlemap).getView().findViewWithTag(tag);
	}

	@Test
	public void currentPlace() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.4658);
		fix.setLongitude(139.6223);
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		ListView list = (ListView) main.findViewById(R.id.dep_des_list);
		View clear = list.getChildAt(0).findViewById(R.id.img_btn1);
		assertEquals(View.GONE, clear.getVisibility()); // nothing to clear yet
		LocationDecideMenueA menu = menu(0);
		tap(menu, 0);
		back(main, toMenu, menu);
		assertEquals("35.4658, 139.6223", row(0));
		assertNotNull(mapView(main, "m0"));

		// the list laid out anew binds its rows from the adapter: both rows whole, the choice kept
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
		ShadowLooper.idleMainLooper();
		assertEquals("35.4658, 139.6223", row(0));
		assertEquals("目的地", row(1));
		assertTrue(list.getChildAt(1).getBottom() <= list.getHeight());
		clear = list.getChildAt(0).findViewById(R.id.img_btn1);
		assertEquals(View.VISIBLE, clear.getVisibility());

		clear.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("出発地", row(0));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.img_btn1).getVisibility());
		assertNull(mapView(main, "m0"));
	}

	@Test
	public void speech() {
		LocationDecideMenueA menu = menu(1);
		// with no recognizer on the device, none is started and the install prompt shows
		shadowOf(menu.getPackageManager()).removeActivity(RECOGNIZER);
		assertNull(tap(menu, 1));
		assertEquals("Install Voice Search from Google Play?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		installRecognizer();

		AlertDialog confirm = hear(menu, tap(menu, 1), "横浜美術館");
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // left open, the text is confirmed after 5 s
		assertFalse(confirm.isShowing());
		TestSupport.settle();
		back(main, toMenu, menu);
		assertEquals("横浜美術館", row(1));
		assertNotNull(mapView(main, "m0"));
	}

	@Test
	public void speechNotFound() {
		LocationDecideMenueA menu = menu(1);
		// no place at all, then one hit whose address lacks the spoken text
		for (String text : new String[] { "存在しない場所", "横浜美術館の前" }) {
			speak(menu, tap(menu, 1), text);
			assertEquals("該当する場所が見つかりませんでした", ShadowToast.getTextOfLatestToast());
			assertFalse(menu.isFinishing());
		}
	}

	@Test
	public void stationOnMap() {
		LocationDecideMenueA menu = menu(0);
		speak(menu, tap(menu, 1), "みなとみらい");
		Intent toSelect = TestSupport.nextStarted(menu);
		assertEquals(LocationSelectMapA.class.getName(), toSelect.getComponent().getClassName());
		double[] lats = toSelect.getDoubleArrayExtra("lats");
		double[] lons = toSelect.getDoubleArrayExtra("lons");
		ActivityController<LocationSelectMapA> selecting = Robolectric.buildActivity(LocationSelectMapA.class, toSelect).create();
		// a marker already on the map: marker ids need not start at m0, the second candidate is m2
		((MapFragment) selecting.get().getFragmentManager().findFragmentById(R.id.googlemap)).getMap().addMarker(new MarkerOptions());
		LocationSelectMapA select = selecting.start().postCreate(null).resume().visible().get();
		TestSupport.settle();
		assertEquals("みなとみらい", ((TextView) select.findViewById(R.id.address_text)).getText().toString());
		mapView(select, "m2").performClick();
		assertEquals(toSelect.getStringArrayExtra("addresses")[1], ShadowToast.getTextOfLatestToast());
		mapView(select, "m2:info").performClick();
		back(menu, toSelect, select);
		assertEquals(lats[1], shadowOf(menu).getResultIntent().getDoubleExtra("lat", 0), 0);
		assertEquals(lons[1], shadowOf(menu).getResultIntent().getDoubleExtra("lon", 0), 0);
		back(main, toMenu, menu);
		assertEquals("みなとみらい", row(0));
	}

	@Test
	public void typedText() {
		LocationDecideMenueA menu = menu(1);
		Intent toText = tap(menu, 2);
		assertEquals(AutocompleteA.class.getName(), toText.getComponent().getClassName());
		AutocompleteA text = TestSupport.open(toText);
		// 臨港パーク shares its town with other places, and lands at its own position
		assertEquals("臨港パーク:神奈川県横浜市西区みなとみらい1丁目1-3", pick((AutoCompleteTextView) text.findViewById(R.id.autocomplete_text), "臨港"));
		assertEquals(35.462223, shadowOf(text).getResultIntent().getDoubleExtra("lat", 0), 1e-6);
		assertEquals(139.635388, shadowOf(text).getResultIntent().getDoubleExtra("lon", 0), 1e-6);
		back(menu, toText, text);
		back(main, toMenu, menu);
		assertEquals("臨港パーク", row(1));
	}

	@Test
	public void myFacility() throws Exception {
		MyFacilityTest.seed("自宅", "0");
		MyFacilityTest.seed("会社", "1");
		MyFacilityTest.seed("実家", "2");
		LocationDecideMenueA menu = menu(1);
		Intent toList = tap(menu, 3);
		assertEquals(FacilityListA.class.getName(), toList.getComponent().getClassName());
		FacilityListA facilities = TestSupport.open(toList);
		ListView list = (ListView) facilities.findViewById(R.id.select_facility_list);
		assertEquals(2, list.getAdapter().getCount()); // departure-only 会社 is not offered as a destination
		assertEquals("実家", ((TextView) list.getChildAt(1).findViewById(R.id.facility_nm)).getText().toString());
		list.performItemClick(list.getChildAt(1), 1, 1);
		back(menu, toList, facilities);
		back(main, toMenu, menu);
		assertEquals("実家", row(1));
	}

	@Test
	public void myFacilityReloaded() throws Exception {
		MyFacilityTest.seed("実家", "2");
		ActivityController<FacilityListA> facilities =
				Robolectric.buildActivity(FacilityListA.class, tap(menu(1), 3)).setup();
		TestSupport.settle();
		ListView list = (ListView) facilities.get().findViewById(R.id.select_facility_list);
		assertEquals(1, list.getCount());
		// the reload cannot reach the server: the user is told so, and the list stays
		facilities.pause();
		assertEquals(MyFacilityTest.NETWORK_ERROR, MyFacilityTest.unreachable(() -> {
			facilities.resume();
			TestSupport.settle();
		}));
		assertEquals(1, list.getCount());
		// 実家 deleted meanwhile: the reload offers nothing to tap
		String id = new org.json.JSONObject(TestSupport.post("FacilityServlet", "type=1&user_id=user01"))
				.getJSONArray("facilities").getJSONObject(0).getString("facility_id");
		TestSupport.post("FacilityServlet", "type=3&user_id=user01&facility_id=" + id + "&facility_nm=x&lat=35.45&lon=139.63&facility_attr=2&enabled=0");
		facilities.pause().resume();
		TestSupport.settle();
		assertEquals(View.VISIBLE, facilities.get().findViewById(R.id.no_facility_list).getVisibility());
		assertEquals(0, list.getCount());
		// back after the background time-out: the screen closes without loading again
		assertTrue(TestSupport.closedAfterBackgroundTime(facilities));
		assertEquals(999, shadowOf(facilities.get()).getResultCode());
	}

	@Test
	public void mapPoint() {
		LocationDecideMenueA menu = menu(0);
		Intent toMap = tap(menu, 4);
		assertEquals(LocationMapA.class.getName(), toMap.getComponent().getClassName());
		LocationMapA map = TestSupport.open(toMap);
		map.findViewById(R.id.location_set_btn).performClick();
		back(menu, toMap, map);
		back(main, toMenu, menu);
		assertEquals("35.454766, 139.631166", row(0));
	}

	@Test
	public void networkDown() {
		LocationDecideMenueA menu = menu(0);
		LocationMapA map = TestSupport.open(tap(menu, 4));
		ConnectivityManager cm = (ConnectivityManager) map.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		map.findViewById(R.id.location_set_btn).performClick();
		assertFalse(map.isFinishing());
		assertEquals("ネットワークに接続できません。通信状態を確認してください。",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
