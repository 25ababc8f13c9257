package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotUseSiteTest {

	private MainActivity main;

	@Before
	public void setUp() {
		TestSupport.server();
		TestSupport.login("user01", "pass01");
		main = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		shadowOf(main).clickMenuItem(R.id.menu_not_use_site);
	}

	@Test
	public void stationMarkedNotUsedAndReleased() {
		NotUseSiteSelectMapA screen = openMap(TestSupport.nextStarted(main));
		assertEquals(R.drawable.btn_rating_star_on_normal_holo_light, icon(screen, "m1"));
		choose(screen, "m1", R.string.lbl_not_use_site_register);
		assertEquals(R.drawable.btn_rating_star_off_normal_holo_light, icon(screen, "m1"));

		// The server keeps the mark for this user: the screen opened again shows it and releases it.
		NotUseSiteSelectMapA again = openMap(new Intent(RuntimeEnvironment.getApplication(), NotUseSiteSelectMapA.class));
		assertEquals(R.drawable.btn_rating_star_off_normal_holo_light, icon(again, "m1"));
		assertEquals(R.drawable.btn_rating_star_on_normal_holo_light, icon(again, "m0"));
		choose(again, "m1", R.string.lbl_not_use_site_release);
		assertEquals(R.drawable.btn_rating_star_on_normal_holo_light, icon(again, "m1"));
	}

	/** A user the server does not know: the screen closes with 400 and the main screen asks for a login. */
	@Test
	public void unknownUserIsSentToLogin() {
		Intent started = TestSupport.nextStarted(main);
		TestSupport.login("nobody", "none");
		NotUseSiteSelectMapA screen = TestSupport.open(started);
		TestSupport.settleUntil(screen::isFinishing);
		assertTrue(screen.isFinishing());
		assertEquals(400, shadowOf(screen).getResultCode());
		shadowOf(main).receiveResult(started, 400, shadowOf(screen).getResultIntent());
		assertEquals(LoginA.class.getName(), TestSupport.nextStarted(main).getComponent().getClassName());
	}

	/** Opens a map screen and waits for its markers. */
	static <T extends Activity> T openMap(Intent intent) {
		final T screen = TestSupport.open(intent);
		TestSupport.settleUntil(() -> screen.getWindow().getDecorView().findViewWithTag("m1") != null);
		return screen;
	}

	/** Taps the marker, checks the one item the dialog offers and chooses it. */
	static void choose(Activity screen, String marker, int item) {
		screen.getWindow().getDecorView().findViewWithTag(marker).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { screen.getString(item) }, shadowOf(dialog).getItems());
		shadowOf(dialog).clickOnItem(0);
		settleUpdate();
		assertEquals(screen.getString(R.string.lbl_updated), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the update that a dialog choice started (its progress dialog) to end. */
	static void settleUpdate() {
		final AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.settleUntil(() -> !progress.isShowing());
	}

	static int icon(Activity screen, String marker) {
		ImageView view = (ImageView) ((ViewGroup) screen.getWindow().getDecorView().findViewWithTag(marker)).getChildAt(0);
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
