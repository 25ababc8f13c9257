/*
 * Robolectric tests of the pre-check-in screens: the plan list opened from MainActivity's menu,
 * the plan detail with its map and station lists, the history list and detail, and the add button.
 * Plans are registered straight on the server through plan(), so each test sets up its data before
 * opening any screen. listFromMenu(), text(), row() and marker() then open and read the screens
 * the way a user reaches them. reloadUnanswered() holds the server's class lock across a resume,
 * so a row tap can land while the old rows are still shown.
 */
package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckinTest {

	@Before
	public void setUp() {
		// Each test starts from this server state with user01 logged in; all plans and points
		// below are user01's unless user02 is passed.
		TestSupport.server();
		TestSupport.login("user01", "pass01");
	}

	/** Registers a plan as AutoCheckinResultA's type 2 does; returns its id. */
	static String plan(String user, LocalDateTime at, String deps, String dess, int depPoint, int desPoint) throws Exception {
		// dep_site_cds and des_site_cds take space-separated station codes such as "S00001
		// S00002", and reserve_dt is cut to the minute; the response's autocheckin_id is what the
		// list and history screens send as their intent extra.
		return new JSONObject(TestSupport.post("AutoCheckinSearchSiteServlet", "type=2&user_id=" + user
				+ "&dep_lat=35.4535&dep_lon=139.6425&des_lat=35.4437&des_lon=139.6529&dep_name=赤レンガ倉庫&des_name=山下公園"
				+ "&dep_site_cds=" + deps + "&des_site_cds=" + dess + "&reserve_dt=" + at.format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"))
				+ "&dep_point=" + depPoint + "&des_point=" + desPoint)).getString("autocheckin_id");
	}

	/** AutoCheckinListA as MainActivity's menu opens it. */
	static ActivityController<AutoCheckinListA> listFromMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
		shadowOf(main).clickMenuItem(R.id.menu_auto_checkin);
		Intent intent = TestSupport.nextStarted(main);
		// The intent the menu really starts is reused to build the list, so the list gets the same
		// extras as in the app.
		assertEquals(AutoCheckinListA.class.getName(), intent.getComponent().getClassName());
		ActivityController<AutoCheckinListA> list = Robolectric.buildActivity(AutoCheckinListA.class, intent).setup();
		TestSupport.settle();
		return list;
	}

	static String text(android.app.Activity a, int id) {
		// Non-breaking spaces become plain spaces, so expected strings such as the indented
		// recent-plan text can be written with ordinary spaces.
		return ((TextView) a.findViewById(id)).getText().toString().replace('\u00a0', ' ');
	}

	/** The texts of a list row as its adapter draws it. */
	static String row(ListView list, int position) {
		// A null convertView makes the adapter build a fresh row; every child is read as a
		// TextView and followed by '|', so a three-text row gives "a|b|c|".
		ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < row.getChildCount(); i++) {
			sb.append(((TextView) row.getChildAt(i)).getText()).append('|');
		}
		return sb.toString();
	}

	/** The drawable of marker m<n> on the activity's map, and its title. */
	static String marker(android.app.Activity a, int n) {
		// Markers are found by their tag "m" plus a running number; getCreatedFromResId gives the
		// drawable's resource, whose entry name is joined to the title with ':', as in
		// "marker_start_64:" where the title is empty.
		ViewGroup pin = a.getWindow().getDecorView().findViewWithTag("m" + n);
		int res = shadowOf(((ImageView) pin.getChildAt(0)).getDrawable()).getCreatedFromResId();
		return a.getResources().getResourceEntryName(res) + ":" + ((TextView) pin.getChildAt(1)).getText();
	}

	@Test
	public void plansAndPointsListed() throws Exception {
		// The plans fall tomorrow at 10:00 and 10:30, so the MM/dd HH:mm texts are predictable and
		// the plans still count as upcoming.
		LocalDateTime day = LocalDateTime.now().plusDays(1).withHour(10).withMinute(0);
		plan("user01", day.plusMinutes(30), "S00002", "S00016", 7, 8);
		// Registered second but earlier in the day, so it is row 0 and the recent-plan text.
		String first = plan("user01", day, "S00001", "S00013", 5, 5);
		// user02's plan is not shown to user01, so the count stays at 2.
		plan("user02", day, "S00001", "S00013", 5, 5);
		ActivityController<AutoCheckinListA> controller = listFromMenu();
		AutoCheckinListA list = controller.get();
		// 75 is 100 less 7+8 and 5+5; 100 is what the list shows once user01's only plan is
		// cancelled in planOpenedAndCancelled.
		assertEquals("保有ポイント：75ポイント", text(list, R.id.point_txt));
		assertEquals(View.VISIBLE, list.findViewById(R.id.autoreserve_add_btn).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.no_point_txt).getVisibility());
		assertEquals("登録中のプレチェックイン（2件）", text(list, R.id.autocheckin_registered_lbl));
		String md = day.format(DateTimeFormatter.ofPattern("MM/dd"));
		assertTrue(text(list, R.id.autocheckin_recent_txt).startsWith("  チェックイン予定\n        日時：" + md + " 10:00\n        出発地：赤レンガ倉庫"));
		ListView rows = list.findViewById(R.id.autoreserve_list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("日時：" + md + " 10:00|出発地：赤レンガ倉庫|目的地：山下公園|", row(rows, 0));
		assertTrue(row(rows, 1).startsWith("日時：" + md + " 10:30|"));
		// A plan added meanwhile comes first in the next load; a row tapped before that load is shown opens its own plan.
		plan("user01", day.minusHours(1), "S00001", "S00013", 5, 5);
		// The reload runs but its answer is not shown yet, so the rows are still the two old ones
		// when position 0 is tapped.
		reloadUnanswered(controller);
		rows.performItemClick(null, 0, 0);
		assertEquals(first, TestSupport.nextStarted(list).getStringExtra("autocheckin_id"));
		TestSupport.settle();
		// Once settled, the held load is shown and includes the plan added at 09:00.
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(TestSupport.closedAfterBackgroundTime(controller));
	}

	@Test
	public void threePointsOrFewerHideTheAddButton() throws Exception {
		// 90+7 spends 97 of the 100 points, leaving the 3 that this test expects to hide the add
		// button.
		plan("user01", LocalDateTime.now().plusDays(1), "S00001", "S00013", 90, 7);
		AutoCheckinListA list = listFromMenu().get();
		assertEquals("保有ポイント：3ポイント", text(list, R.id.point_txt));
		assertEquals(View.GONE, list.findViewById(R.id.autoreserve_add_btn).getVisibility());
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_point_txt).getVisibility());
	}

	@Test
	public void planOpenedAndCancelled() throws Exception {
		LocalDateTime at = LocalDateTime.now().plusDays(2).withHour(9).withMinute(30);
		// S00002 is in both station lists.
		String id = plan("user01", at, "S00001 S00002", "S00002 S00016", 10, 6);
		ActivityController<AutoCheckinListA> controller = listFromMenu();
		AutoCheckinListA list = controller.get();
		ListView rows = list.findViewById(R.id.autoreserve_list);
		rows.performItemClick(null, 0, 0);
		Intent open = TestSupport.nextStarted(list);
		assertEquals(id, open.getStringExtra("autocheckin_id"));
		AutoCheckinDetailA detail = TestSupport.open(open);
		// 10+6 gives the 16 points shown as spent.
		assertTrue(text(detail, R.id.regist_dt_txt).endsWith("（消費ポイント：16ポイント）"));
		assertEquals(at.format(DateTimeFormatter.ofPattern("MM/dd HH:mm")), text(detail, R.id.reserve_dt_txt));
		assertEquals("赤レンガ倉庫", text(detail, R.id.dep_text));
		// m0 and m1 are the start and goal pins; stations follow from m2.
		assertEquals("marker_start_64:", marker(detail, 0));
		assertEquals("marker_goal_64:", marker(detail, 1));
		// S00001 is on the departure side only and gets icon_car01; S00002, in both lists, gets
		// icon_mix05; S00016, a destination only, gets icon_flag03.
		assertEquals("icon_car01:横浜赤レンガ倉庫（北）", marker(detail, 2));
		assertEquals("icon_mix05:ＪＩＣＡ横浜 海外移住資料館", marker(detail, 3));
		assertEquals("icon_flag03:山下公園駐車場", marker(detail, 4));
		// S00002 is near both ends, so it is listed on the departure side only; a side of one keeps it.
		ListView deps = detail.findViewById(R.id.dep_site_list);
		ListView dess = detail.findViewById(R.id.des_site_list);
		// The departure list holds S00001 and S00002; the destination list holds only S00016, so
		// its lone delete button is hidden.
		assertEquals(2, deps.getAdapter().getCount());
		assertEquals(View.GONE, dess.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
		// A row's delete button drops the station (AutoCheckinServlet type 4); the plan is shown again without it.
		deps.getChildAt(0).findViewById(R.id.delete_btn).performClick();
		TestSupport.settle();
		// After the reload, only S00002 is left, so its delete button is hidden as well.
		assertEquals(1, deps.getAdapter().getCount());
		assertEquals(View.GONE, deps.getChildAt(0).findViewById(R.id.delete_btn).getVisibility());
		// The marker numbers go on from the first drawing: that had m0 to m4, so the redraw is m5
		// start, m6 goal, m7 S00002 and m8 S00016.
		assertNull(detail.getWindow().getDecorView().findViewWithTag("m2"));
		assertEquals("icon_mix05:ＪＩＣＡ横浜 海外移住資料館", marker(detail, 7));
		assertEquals("icon_flag03:山下公園駐車場", marker(detail, 8));

		// The delete button asks first; only the dialog's positive button cancels the plan.
		detail.findViewById(R.id.autoreserve_delete_btn).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
		assertTrue(detail.isFinishing());
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(detail).getResultCode());
		assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra("cancel_result", false));
		// The result is handed back by hand, as the system would, before the list is paused and
		// resumed to reload.
		shadowOf(list).receiveResult(open, android.app.Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		controller.pause().resume();
		TestSupport.settle();
		// Cancelling gives back the 16 points, so user01 is at 100 again with no plans.
		assertEquals("保有ポイント：100ポイント", text(list, R.id.point_txt));
		assertEquals("登録中のプレチェックイン（0件）", text(list, R.id.autocheckin_registered_lbl));
		// The same intent now names a plan that is gone; the screen is only checked to close after
		// the background time.
		ActivityController<AutoCheckinDetailA> again = Robolectric.buildActivity(AutoCheckinDetailA.class, open).setup();
		TestSupport.settle();
		assertTrue(TestSupport.closedAfterBackgroundTime(again));
	}

	/** Resumes the screen while the server holds its answers, then lets the background load end without handing it to the screen. */
	static void reloadUnanswered(ActivityController<?> screen) throws InterruptedException {
		// While this thread holds ReplacementServer's class lock, any server code synchronized on
		// that class waits, so the load started by resume() cannot be answered inside this block.
		synchronized (stubserver.ReplacementServer.class) {
			screen.pause().resume();
		}
		// The load is answered and ends here, but its rows are not yet handed to the screen.
		TestSupport.awaitBackground();
	}

	@Test
	public void historyListedAndOpened() throws Exception {
		// Two hours ago, so both the booked plan and the plan 30 minutes later are past and belong
		// to the history; the third plan is tomorrow.
		LocalDateTime past = LocalDateTime.now().minusHours(2);
		String booked = plan("user01", past, "S00014 S00002", "S00016", 10, 6);
		String failed = plan("user01", past.plusMinutes(30), "S00003", "S00016", 5, 5);
		plan("user01", LocalDateTime.now().plusDays(1), "S00003", "S00016", 5, 5);
		AutoCheckinListA list = listFromMenu().get();
		// 74 is 100 less 10+6 for the booked plan and 5+5 for tomorrow's; the failed plan's 5+5
		// are not deducted.
		assertEquals("保有ポイント：74ポイント", text(list, R.id.point_txt));
		assertTrue(text(list, R.id.autocheckin_recent_txt).startsWith("  チェックイン不成立\n"));
		list.findViewById(R.id.auto_result_btn).performClick();
		ActivityController<AutoCheckinHistoryListA> historyScreen = Robolectric.buildActivity(AutoCheckinHistoryListA.class, TestSupport.nextStarted(list)).setup();
		TestSupport.settle();
		AutoCheckinHistoryListA history = historyScreen.get();
		ListView rows = history.findViewById(R.id.autoresult_list);
		// The history is newest first: the failed plan at past+30 minutes is row 0 and the booked
		// plan is row 1.
		assertEquals(2, rows.getAdapter().getCount());
		assertTrue(row(rows, 0).startsWith("チェックイン不成立|"));
		assertTrue(row(rows, 1).startsWith("チェックイン成立|"));
		assertEquals(View.GONE, history.findViewById(R.id.no_history_list).getVisibility());

		rows.performItemClick(null, 1, 1);
		Intent open = TestSupport.nextStarted(history);
		assertEquals(booked, open.getStringExtra("autocheckin_id"));
		ActivityController<AutoCheckinHistoryDetailA> detailScreen = Robolectric.buildActivity(AutoCheckinHistoryDetailA.class, open).setup();
		TestSupport.settle();
		AutoCheckinHistoryDetailA detail = detailScreen.get();
		assertEquals("チェックイン成立", text(detail, R.id.regist_dt_txt));
		// S00014 and S00002 were the departure candidates, and S00016 was the destination.
		assertEquals("icon_car02:横浜ベイホテル東急", marker(detail, 2));
		assertEquals("icon_car01:ＪＩＣＡ横浜 海外移住資料館", marker(detail, 3));
		assertEquals("icon_flag03:山下公園駐車場", marker(detail, 4));
		// Shown again on resume: the markers are drawn anew, not on top of the old ones.
		detailScreen.pause().resume();
		TestSupport.settle();
		assertNull(detail.getWindow().getDecorView().findViewWithTag("m0"));
		assertEquals("icon_flag03:山下公園駐車場", marker(detail, 9));
		assertTrue(TestSupport.closedAfterBackgroundTime(detailScreen));
		// A destination used that is a departure candidate too is drawn as used for both.
		TestSupport.login("user02", "pass02");
		Intent both = new Intent(open).putExtra("autocheckin_id", plan("user02", past, "S00001 S00016", "S00016", 10, 6));
		// S00016 is both the destination and a departure candidate here, so it gets icon_mix05
		// rather than icon_flag03.
		assertEquals("icon_mix05:山下公園駐車場", marker(TestSupport.open(both), 3));
		TestSupport.login("user01", "pass01");

		// Reloaded after the failed plan was deleted: a row tapped before that load is shown opens its own plan.
		TestSupport.post("AutoCheckinServlet", "type=3&user_id=user01&autocheckin_id=" + failed);
		// As in plansAndPointsListed, row 1 still holds the booked plan when it is tapped, though
		// the load being held has only one row.
		reloadUnanswered(historyScreen);
		rows.performItemClick(null, 1, 1);
		assertEquals(booked, TestSupport.nextStarted(history).getStringExtra("autocheckin_id"));
		TestSupport.settle();
		assertEquals(1, rows.getAdapter().getCount());
		// Reloaded with no history left: no old rows stay.
		TestSupport.post("AutoCheckinServlet", "type=3&user_id=user01&autocheckin_id=" + booked);
		historyScreen.pause().resume();
		TestSupport.settle();
		// The adapter is removed, not left holding the old row.
		assertNull(rows.getAdapter());
		assertEquals(View.VISIBLE, history.findViewById(R.id.no_history_list).getVisibility());
		assertTrue(TestSupport.closedAfterBackgroundTime(historyScreen));
	}

	@Test
	public void addPathStopsAtTheExperimentEnd() throws Exception {
		AutoCheckinListA list = listFromMenu().get();
		list.findViewById(R.id.autoreserve_add_btn).performClick();
		Intent add = TestSupport.nextStarted(list);
		// The add button starts AutoCheckinAddA; building that screen is expected to fail.
		assertEquals(AutoCheckinAddA.class.getName(), add.getComponent().getClassName());
		// No day before AppBean.EXPERIMENT_LAST_DT_STR is left, so days[0] in onCreate fails.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> Robolectric.buildActivity(AutoCheckinAddA.class, add).setup());
	}
}
