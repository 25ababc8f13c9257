package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.pp.service.GcmIntentService;

@RunWith(RobolectricTestRunner.class)
public class AutoCheckinPushTest {

	private static final DateTimeFormatter D12 = DateTimeFormatter.ofPattern("yyyyMMddHHmm");

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("user01", "pass01");
	}

	private static Intent push(String id, LocalDateTime at, String user) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("autocheckin_id", id)
				.putExtra("autocheckin_dt", at.format(D12)).putExtra("user_id", user);
	}

	@Test
	public void pushedSuccessOpensTheCurrentBooking() throws Exception {
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		String id = AutoCheckinTest.plan("user01", now.minusMinutes(1), "S00014 S00002", "S00016", 10, 6);
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(push(id, now, "user01").setPackage(app.getPackageName()));
		TestSupport.settle();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		TestSupport.settle();
		Intent notice = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMAutoCheckinNotificationA.class.getName(), notice.getComponent().getClassName());
		GCMAutoCheckinNotificationA gcm = TestSupport.open(notice);

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		String text = ((TextView) dialog.findViewById(R.id.cell_text)).getText().toString();
		assertTrue(text, text.startsWith("以下のチェックインを実施しました。\n日時："));
		assertTrue(text, text.endsWith("出発地：赤レンガ倉庫\n目的地：山下公園"));
		assertEquals(10, shadowOf(gcm.getSystemService(Vibrator.class)).getPattern().length);
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.settle();
		assertTrue(gcm.isFinishing());

		Intent main = TestSupport.nextStarted(gcm);
		assertEquals("AUTO_CHECKIN", main.getStringExtra("AUTO_CHECKIN"));
		MainActivity top = TestSupport.open(main);
		AppSetting setting = (AppSetting) app;
		assertTrue(setting.loadCheckinStatusPreference(setting.getCheckinStatusPreferences()));
		CurrentInfoA current = TestSupport.open(TestSupport.nextStarted(top));
		current.findViewById(R.id.autocheckin_cancel_button).performClick();
		Intent detail = TestSupport.nextStarted(current);
		assertEquals(AutoCheckinDetailA.class.getName(), detail.getComponent().getClassName());
		assertEquals(id, detail.getStringExtra("autocheckin_id"));

		// MainActivity already on top (singleTop) gets the extra through onNewIntent.
		top.onNewIntent(new Intent(app, MainActivity.class).putExtra("AUTO_CHECKIN", "AUTO_CHECKIN"));
		assertEquals(CurrentInfoA.class.getName(), TestSupport.nextStarted(top).getComponent().getClassName());
	}

	@Test
	public void pushedFailureShowsTheFailureDialogOnly() throws Exception {
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		String id = AutoCheckinTest.plan("user01", now.minusMinutes(1), "S00014", "S00016", 10, 6); // no car there
		GCMAutoCheckinNotificationA gcm = TestSupport.open(
				push(id, now, "user01").setClass(RuntimeEnvironment.getApplication(), GCMAutoCheckinNotificationA.class));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.cell_text)).getText().toString().startsWith("チェックインできませんでした。\n"));
		assertNull(shadowOf(gcm.getSystemService(Vibrator.class)).getPattern());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		TestSupport.settle();
		assertTrue(gcm.isFinishing());
		assertNull(TestSupport.nextStarted(gcm));
	}

	@Test
	public void pushForAnotherUserOrOutsideItsWindowIsDropped() throws Exception {
		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES);
		String id = AutoCheckinTest.plan("user01", now.minusMinutes(1), "S00002", "S00016", 10, 6);
		Intent[] pushes = {push(id, now, "user02"), push(id, now.minusMinutes(40), "user01"),
				push(id, now.plusMinutes(10), "user01")};
		for (Intent p : pushes) {
			GCMAutoCheckinNotificationA gcm = TestSupport.open(
					p.setClass(RuntimeEnvironment.getApplication(), GCMAutoCheckinNotificationA.class));
			assertTrue(gcm.isFinishing());
			assertFalse(dialogShown());
		}
		// A fresh push for a plan that ran long ago: fetched, then dropped for the plan's own time.
		String old = AutoCheckinTest.plan("user01", now.minusHours(1), "S00003", "S00016", 5, 5);
		GCMAutoCheckinNotificationA gcm = TestSupport.open(
				push(old, now, "user01").setClass(RuntimeEnvironment.getApplication(), GCMAutoCheckinNotificationA.class));
		assertTrue(gcm.isFinishing());
		assertFalse(dialogShown());
		// A push for a plan cancelled meanwhile: the server answers "0", a toast shows and the screen closes.
		TestSupport.post("AutoCheckinServlet", "type=3&user_id=user01&autocheckin_id=" + id);
		gcm = TestSupport.open(push(id, now, "user01").setClass(RuntimeEnvironment.getApplication(), GCMAutoCheckinNotificationA.class));
		assertTrue(gcm.isFinishing());
	}

	private static boolean dialogShown() {
		android.app.Dialog d = ShadowAlertDialog.getLatestDialog();
		return d != null && d.isShowing();
	}
}
