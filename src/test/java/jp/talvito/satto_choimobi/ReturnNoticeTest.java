package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import jp.raltedex.choimobi.bean.Site;
import jp.raltedex.pp.service.GcmIntentService;
import jp.raltedex.pp.util.GCMUtility;

@RunWith(RobolectricTestRunner.class)
public class ReturnNoticeTest {

	private static final String REGISTER = "返却されたら通知設定する（今から１時間以内）";
	private static final String EXTEND = "通知期間を延長する（今から１時間以内）";
	private static final String CANCEL = "キャンセルする";

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("user01", "pass01");
	}

	@Test
	public void noticeRegisteredExtendedCancelled() {
		MainActivity main = TestSupport.open(new Intent(app, MainActivity.class));
		shadowOf(main).clickMenuItem(R.id.menu_return_notification);
		ReturnNotificationHopeMapA screen = NotUseSiteTest.openMap(TestSupport.nextStarted(main));
		assertEquals(R.drawable.icon_car02, NotUseSiteTest.icon(screen, "m1"));

		choose(screen, "m1", 0, REGISTER);
		assertEquals(R.drawable.icon_car01, NotUseSiteTest.icon(screen, "m1"));
		// With no registration id stored, the screen got one and the server accepted it.
		TestSupport.settleUntil(() -> !GCMUtility.getRegistrationId(app).isEmpty());
		assertFalse(GCMUtility.getRegistrationId(app).isEmpty());

		choose(screen, "m1", 0, EXTEND, CANCEL);
		assertEquals(R.drawable.icon_car01, NotUseSiteTest.icon(screen, "m1"));
		choose(screen, "m1", 1, EXTEND, CANCEL);
		assertEquals(R.drawable.icon_car02, NotUseSiteTest.icon(screen, "m1"));

		// The screen draws its 60 markers anew (ids m60..m119): a tap acts on the tapped station, the third.
		screen.new GetScheduledReturnSiteAsyncHttpRequest().execute();
		TestSupport.settleUntil(() -> screen.getWindow().getDecorView().findViewWithTag("m62") != null);
		choose(screen, "m62", 0, REGISTER);
		assertEquals(R.drawable.icon_car01, NotUseSiteTest.icon(screen, "m62"));

		// The server kept the notice through the extension and dropped it on the cancel.
		ReturnNotificationHopeMapA again = NotUseSiteTest.openMap(new Intent(app, ReturnNotificationHopeMapA.class));
		assertEquals(R.drawable.icon_car02, NotUseSiteTest.icon(again, "m1"));
	}

	/** A user who has marked every station not used gets an empty list: a message, and the screen stays. */
	@Test
	public void emptyListShowsNotFound() {
		for (String cd : Site.getSiteCodeMap().keySet()) {
			TestSupport.post("NotUseSiteServlet", "user_id=user01&type=2&site_cd=" + cd);
		}
		ReturnNotificationHopeMapA screen = TestSupport.open(new Intent(app, ReturnNotificationHopeMapA.class));
		TestSupport.settleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.error_notfound), ShadowToast.getTextOfLatestToast());
		assertFalse(screen.isFinishing());
		assertNull(screen.getWindow().getDecorView().findViewWithTag("m0"));
	}

	@Test
	public void pushedNoticeForTwoStationsShowsTheirNames() {
		GCMAutoCheckinNotificationA notice = push("user01", "S00002,S00003", new Date());
		TestSupport.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cell_text) != null);
		assertFalse(notice.isFinishing());
		TextView text = (TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.cell_text);
		HashMap<String, Site> sites = Site.getSiteCodeMap();
		assertTrue(text.getText().toString().contains(sites.get("S00002").getSite_name() + "\n" + sites.get("S00003").getSite_name()));
		// A station the server does not know: it answers "0", a toast shows and the screen closes.
		assertTrue(push("user01", "S00099", new Date()).isFinishing());
	}

	/** A push for another user, for nobody logged in, or from outside its ten minutes closes at once. */
	@Test
	public void pushForAnotherUserOrTooOldIsDropped() {
		assertTrue(push("user02", "S00002", new Date()).isFinishing());
		assertTrue(push("user01", "S00002", new Date(System.currentTimeMillis() - 11 * 60000)).isFinishing());
		TestSupport.login(null, null);
		assertTrue(push("user01", "S00002", new Date()).isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** Taps the marker, checks the dialog's items and chooses one. */
	private static void choose(ReturnNotificationHopeMapA screen, String marker, int item, String... items) {
		screen.getWindow().getDecorView().findViewWithTag(marker).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(items, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(item);
		NotUseSiteTest.settleUpdate();
		assertEquals(screen.getString(R.string.lbl_updated), ShadowToast.getTextOfLatestToast());
	}

	/** Delivers a return notice push as the host does, runs the service it starts and opens the screen that starts. */
	private GCMAutoCheckinNotificationA push(String user, String sites, Date at) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtra("user_id", user);
		push.putExtra("site_cds", sites);
		push.putExtra("site_cds_dt", new SimpleDateFormat("yyyyMMddHHmm").format(at));
		app.sendBroadcast(push);
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(app).getNextStartedService();
		Robolectric.buildIntentService(GcmIntentService.class, service).create().handleIntent();
		return TestSupport.open(shadowOf(app).getNextStartedActivity());
	}
}
