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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.common.CommonData;

/** Jobs 5 and 6: search recommended pairs or stations on the map from MainActivity and check in. */
@RunWith(RobolectricTestRunner.class)
public class SearchCheckinTest {

	// 赤レンガ倉庫 → 山下公園: the nearest stations are S00001 (1 car, open 10:00-19:00) and S00016.
	private static final String BOOK_S00001_S00016 = "type=1&user_id=user01&dep_lat=35.4535&dep_lon=139.6425"
			+ "&des_lat=35.4437&des_lon=139.6529&dep_name=a&des_name=b&dep_site_cd=S00001&des_site_cd=S00016";

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("user01", "pass01");
	}

	/** MainActivity with both ends handed back as LocationDecideMenueA does (result 1, name/lat/lon). */
	private static MainActivity mainWithEnds() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		// names that a form body must URL-encode
		choose(main, 0, "実家&車庫", 35.4535, 139.6425);
		choose(main, 1, "病院+薬局", 35.4437, 139.6529);
		return main;
	}

	private static void choose(MainActivity main, int row, String name, double lat, double lon) {
		ListView list = main.findViewById(R.id.dep_des_list);
		list.performItemClick(list.getChildAt(row), row, row);
		Intent request = TestSupport.nextStarted(main);
		assertEquals(LocationDecideMenueA.class.getName(), request.getComponent().getClassName());
		shadowOf(main).receiveResult(request, 1, new Intent().putExtra("name", name).putExtra("lat", lat).putExtra("lon", lon));
	}

	/** Clicks a search button of MainActivity and opens the screen it starts. */
	private static <T extends Activity> T search(MainActivity main, int button) {
		main.findViewById(button).performClick();
		return TestSupport.open(TestSupport.nextStarted(main));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
	}

	@Test
	public void pairSearchAndCheckin() throws InterruptedException {
		MainActivity main = mainWithEnds();
		ResultA result = search(main, R.id.pair_search_btn);
		assertEquals("検索結果（5件）", text(result, R.id.search_result_text));
		assertEquals("乗車：横浜赤レンガ倉庫（北）(直線：59m)", text(result, R.id.dep_station_text));
		assertTrue(text(result, R.id.des_station_text).startsWith("降車：山下公園駐車場"));

		// start, goal, pick-up and return markers; the map starts off, so a tap shows no info window
		View page = (View) result.findViewById(R.id.checkin_button).getParent();
		assertNotNull(page.findViewWithTag("m3"));
		page.findViewWithTag("m2").performClick();
		assertNull(page.findViewWithTag("m2:info"));
		result.findViewById(R.id.google_enable_btn).performClick();
		page.findViewWithTag("m2").performClick();
		assertTrue(((TextView) ((ViewGroup) page.findViewWithTag("m2:info")).getChildAt(0)).getText()
				.toString().contains("営業時間:1000 - 1900"));

		result.findViewById(R.id.checkin_button).performClick();
		// the server holds its answer while the main thread runs the confirmation, so no answer comes back in that run
		synchronized (stubserver.ReplacementServer.class) {
			((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			ShadowLooper.idleMainLooper();
		}
		// the request's worker thread does not close the screen: the main thread does, once the answer is back
		TestSupport.awaitBackground();
		assertFalse(result.isFinishing());
		TestSupport.settle();
		assertTrue(result.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
		assertTrue(TestSupport.post("BookingCheckServlet", "user_id=user01").contains("\"booking\":true"));

		// back in MainActivity: the check-in is remembered and the current booking opens
		shadowOf(main).receiveResult(result.getIntent(), Activity.RESULT_OK, shadowOf(result).getResultIntent());
		assertEquals(CurrentInfoA.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
		AppSetting app = (AppSetting) RuntimeEnvironment.getApplication();
		assertTrue(app.loadCheckinStatusPreference(app.getCheckinStatusPreferences()));
	}

	@Test
	public void siteSearchPickReturnAndCheckin() {
		MainActivity main = mainWithEnds();
		ResultSiteA site = search(main, R.id.site_search_btn);
		assertEquals("乗車：横浜赤レンガ倉庫（北）", text(site, R.id.site_dep_text));
		assertEquals("降車：山下公園駐車場", text(site, R.id.site_des_text));

		// the pick-up station keeps short hours: its remark shows as a dialog
		site.findViewById(R.id.dep_info_button).performClick();
		assertTrue(((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString()
				.contains("10:00～19:00"));

		// someone else takes the only car at S00001; a refresh proposes the next station
		TestSupport.post("CheckinServlet", BOOK_S00001_S00016.replace("user01", "user02"));
		site.findViewById(R.id.update_serach_site_button).performClick();
		TestSupport.settle();
		assertEquals("乗車：ＪＩＣＡ横浜 海外移住資料館", text(site, R.id.site_dep_text));
		assertEquals(View.GONE, site.findViewById(R.id.dep_info_button).getVisibility());

		// markers after the refresh: m8.. pick-up candidates, then the return-only ones; m12 is 横浜人形の家
		View map = site.getWindow().getDecorView();
		map.findViewWithTag("m12").performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("横浜人形の家", shadowOf(choice).getTitle().toString());
		assertEquals(1, choice.getListView().getCount());
		shadowOf(choice).clickOnItem(0);
		assertEquals("降車：横浜人形の家", text(site, R.id.site_des_text));

		Button navi = site.findViewById(R.id.navi_button);
		assertEquals(View.VISIBLE, navi.getVisibility());
		navi.performClick();
		Intent route = TestSupport.nextStarted(site);
		assertEquals("com.google.android.apps.maps", route.getPackage());
		assertEquals("http://maps.google.com/maps?saddr=35.454456,139.640699&daddr=35.443274,139.652026&dirflg=d",
				route.getDataString());

		site.findViewById(R.id.checkin_button).performClick();
		confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
		String booking = TestSupport.post("CheckinServlet", "type=2&user_id=user01");
		assertTrue(booking, booking.contains("\"thePointOfDepartureSiteCd\":\"S00002\"")
				&& booking.contains("\"thePointOfGoalSiteCd\":\"S00013\"")
				&& booking.contains("\"dep_name\":\"実家&車庫\"") && booking.contains("\"des_name\":\"病院+薬局\""));
	}

	/** S00002, nearest the goal and a pick-up candidate, has every space promised: the return goes elsewhere. */
	@Test
	public void fullStationIsNoDefaultReturn() {
		String elsewhere = "type=1&dep_lat=0&dep_lon=0&des_lat=0&des_lon=0&des_site_cd=S00002";
		TestSupport.post("CheckinServlet", elsewhere + "&user_id=user02&dep_site_cd=S00003");
		TestSupport.post("CheckinServlet", elsewhere + "&user_id=user03&dep_site_cd=S00005");
		ResultSiteA site = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), ResultSiteA.class)
				.putExtra("dep_lat", 35.453987).putExtra("dep_lon", 139.642225).putExtra("des_lat", 35.454456)
				.putExtra("des_lon", 139.640699).putExtra("dep_name", "a").putExtra("des_name", "b"));
		assertEquals("降車：横浜赤レンガ倉庫（北）", text(site, R.id.site_des_text));
		site.findViewById(R.id.checkin_button).performClick();
		confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(site).getResultCode());
	}

	@Test
	public void noCandidateStation() {
		// a reply naming a station missing from the app's table (S00002 here) is no result, not a shortened one
		TestSupport.withoutStation("S00002", () -> {
			MainActivity unknown = mainWithEnds();
			assertTrue(search(unknown, R.id.site_search_btn).isFinishing());
			assertTrue(search(unknown, R.id.pair_search_btn).isFinishing());
		});

		// a refresh that leaves no station with a car (S00014 has none) drops the earlier choice and closes
		MainActivity first = mainWithEnds();
		ResultSiteA shown = search(first, R.id.site_search_btn);
		for (String info : CommonData.station_infos) {
			if (!info.startsWith("S00014,")) {
				TestSupport.post("NotUseSiteServlet", "type=2&user_id=user01&site_cd=" + info.split(",")[0]);
			}
		}
		shown.findViewById(R.id.update_serach_site_button).performClick();
		TestSupport.settle();
		assertTrue(shown.isFinishing());
		ShadowToast.reset();

		for (String info : CommonData.station_infos) {
			TestSupport.post("NotUseSiteServlet", "type=2&user_id=user01&site_cd=" + info.split(",")[0]);
		}
		MainActivity main = mainWithEnds();
		ResultSiteA site = search(main, R.id.site_search_btn);
		assertTrue(site.isFinishing());
		assertEquals("該当する場所が見つかりませんでした", ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		ResultA pairs = search(main, R.id.pair_search_btn);
		assertTrue(pairs.isFinishing());
		assertEquals("該当する場所が見つかりませんでした", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bookingAlreadyHeld() {
		TestSupport.post("CheckinServlet", BOOK_S00001_S00016);
		MainActivity main = mainWithEnds();
		ResultSiteA site = search(main, R.id.site_search_btn);
		assertEquals("トップへ戻る", text(site, R.id.checkin_button));
		site.findViewById(R.id.checkin_button).performClick();
		assertTrue(site.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(site).getResultCode());
		ResultA pairs = search(main, R.id.pair_search_btn);
		assertEquals("トップへ戻る", text(pairs, R.id.checkin_button));
	}

	@Test
	public void unknownUserGoesToLogin() {
		MainActivity main = mainWithEnds();
		TestSupport.login("nobody", "x"); // the account is gone on the server
		for (int button : new int[] { R.id.site_search_btn, R.id.pair_search_btn }) {
			Activity screen = search(main, button);
			assertEquals(400, shadowOf(screen).getResultCode());
			shadowOf(main).receiveResult(screen.getIntent(), 400, shadowOf(screen).getResultIntent());
			assertEquals(LoginA.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
		}
	}
}
