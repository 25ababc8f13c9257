/*
 * Robolectric tests that drive the user's facility list, its add screen and its edit screen
 * against the test server, checking both the screens and what the server stores. setUp starts the
 * server, logs in and opens MainActivity. openList then reaches the list through MainActivity's
 * menu, and child pauses the list while an add or edit screen runs. back passes the child's result
 * to the list and resumes it so it loads again, and stored reads the server's copy for the final
 * checks. unreachable points every request at a closed port for one step, which lets each test
 * show the network-error dialog before retrying for real.
 */
package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import jp.raltedex.choimobi.app.AppBean;

/**
 * Job 4: keeping my facilities (MyFacilityListA from MainActivity's menu, MyFacilityAddA, MyFacilityEditA).
 */
@RunWith(RobolectricTestRunner.class)
public class MyFacilityTest {

	private MainActivity main;
	/**
	 * Kept in a field so child and back can pause and resume the list the way Android does around
	 * a child activity.
	 */
	private ActivityController<MyFacilityListA> listController;
	private MyFacilityListA list;

	@Before
	public void setUp() {
		// The server and login come first so MainActivity's setup and first load run against them;
		// settle then lets that load finish before any test acts.
		TestSupport.server();
		TestSupport.login("user01", "pass01");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestSupport.settle();
	}

	static void seed(String name, String attr) throws Exception {
		// The name is URL-encoded because the form body carries Japanese text. Every seeded
		// facility gets the same fixed coordinates.
		TestSupport.post("FacilityServlet", "type=2&user_id=user01&facility_nm=" + URLEncoder.encode(name, StandardCharsets.UTF_8.name())
				+ "&lat=35.45&lon=139.63&facility_attr=" + attr);
	}

	/** Runs the step while the server refuses connections; gives the message of the last dialog shown. */
	static String unreachable(Runnable step) {
		// The URL is saved and restored in finally, so a failing step cannot leave later requests
		// or later tests pointed at the dead port.
		String url = AppBean.API_SERVER_URL;
		AppBean.API_SERVER_URL = "http://127.0.0.1:1/";
		try {
			step.run();
		} finally {
			AppBean.API_SERVER_URL = url;
		}
		// The dialog is read after the URL is restored. String.valueOf turns a null message into
		// the text "null", so the assertion fails instead of throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	static final String NETWORK_ERROR = "ネットワークに接続できません。通信状態を確認してください。";

	/** The user's facilities as the server keeps them (deleted ones too). */
	private static JSONArray stored() throws Exception {
		// type=1 lists the user's facilities. The tests read index 0 as the first facility seeded
		// or added.
		return new JSONObject(TestSupport.post("FacilityServlet", "type=1&user_id=user01")).getJSONArray("facilities");
	}

	/** Opens the list from MainActivity's menu. */
	private void openList() {
		shadowOf(main).clickMenuItem(R.id.menu_my_facility);
		Intent intent = TestSupport.nextStarted(main);
		assertEquals(MyFacilityListA.class.getName(), intent.getComponent().getClassName());
		// The list is built from the intent the menu actually started, so any extras MainActivity
		// put on it reach the list.
		listController = Robolectric.buildActivity(MyFacilityListA.class, intent).setup();
		list = listController.get();
		TestSupport.settle();
	}

	/** The names the list shows. */
	private String names() {
		ListView view = (ListView) list.findViewById(R.id.select_facility_list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < view.getChildCount(); i++) {
			// Rows are joined with commas and no leading comma, so two rows give "自宅,会社". Only
			// rows the ListView has laid out as children are counted.
			sb.append(sb.length() == 0 ? "" : ",").append(((TextView) view.getChildAt(i).findViewById(R.id.facility_nm)).getText());
		}
		// A hidden list reads as "", the same as an empty one.
		return view.getVisibility() == View.VISIBLE ? sb.toString() : "";
	}

	/** Starts a child from the list and opens it; the list pauses meanwhile. */
	private <T extends Activity> T child(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// The list is paused here so that resume in back runs its reload, as it would on a device.
		listController.pause();
		return TestSupport.open(intent);
	}

	/** The child has finished: its result goes to the list, which resumes and loads again. */
	private void back(Intent started, Activity child) {
		assertTrue(child.isFinishing());
		// The child's result code and result intent go to the list as if it had returned normally.
		shadowOf(list).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		listController.resume();
		TestSupport.settle();
	}

	private static void ok(Dialog dialog) {
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.settle();
	}

	private static GoogleMap map(Activity activity) {
		return ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.googlemap)).getMap();
	}

	@Test
	public void add() throws Exception {
		openList();
		// Nothing is seeded in this test, so the empty-list view shows at first.
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_facility_list).getVisibility());
		shadowOf(list).clickMenuItem(R.id.menu_facility_add);
		Intent toAdd = TestSupport.nextStarted(list);
		MyFacilityAddA add = child(MyFacilityAddA.class, toAdd);

		// speech heard with two alternatives: the best (first) one is searched
		ChoosePlaceTest.installRecognizer();
		add.findViewById(R.id.facility_sound_button).performClick();
		// The recognizer returns two alternatives, and the confirm dialog must show only the first
		// one.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("山下公園", "山下 公園")));
		shadowOf(add).receiveResult(TestSupport.nextStarted(add), Activity.RESULT_OK, heard);
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("山下公園", shadowOf(confirm).getMessage().toString());
		// The spoken name is declined, so the name and position must come from the text dialog
		// that follows.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		add.findViewById(R.id.facility_text_button).performClick();
		Dialog text = ShadowAlertDialog.getLatestDialog();
		ChoosePlaceTest.pick((AutoCompleteTextView) text.findViewById(R.id.facility_add_name), "山手234");
		ok(text);
		// Picking the suggestion "山手234" fills in the full name. Its position is checked against
		// the server at the end of the test.
		assertEquals("山手234番館", ((EditText) add.findViewById(R.id.facility_name)).getText().toString());
		// opened again, a name typed but no suggestion picked: the earlier pick is not set again
		add.findViewById(R.id.facility_text_button).performClick();
		text = ShadowAlertDialog.getLatestDialog();
		((AutoCompleteTextView) text.findViewById(R.id.facility_add_name)).setText("山下公園");
		ok(text);
		// The second dialog closes with only typed text and no pick, so the name field is not
		// filled again and the toast asks for a name.
		assertEquals("施設名を入力してください", ShadowToast.getTextOfLatestToast());
		((RadioGroup) add.findViewById(R.id.add_attr_group)).check(R.id.add_attr_2);
		add.findViewById(R.id.facility_add_btn).performClick();
		// the save cannot reach the server: the user is told so and the screen stays
		assertEquals(NETWORK_ERROR, unreachable(() -> ok(ShadowAlertDialog.getLatestDialog())));
		assertFalse(add.isFinishing());
		add.findViewById(R.id.facility_add_btn).performClick();
		ok(ShadowAlertDialog.getLatestDialog());
		back(toAdd, add);

		assertEquals("山手234番館", names());
		JSONObject f = stored().getJSONObject(0);
		// The 1e-6 tolerance lets the stored position match the picked place despite rounding on
		// the way to the server.
		assertEquals(35.437622, f.getDouble("lat"), 1e-6);
		assertEquals(139.651946, f.getDouble("lon"), 1e-6);
		assertEquals("2", f.getString("facility_attr"));
	}

	@Test
	public void edit() throws Exception {
		seed("自宅", "0");
		openList();
		list.findViewById(R.id.facility_edit).performClick();
		Intent toEdit = TestSupport.nextStarted(list);
		MyFacilityEditA edit = child(MyFacilityEditA.class, toEdit);
		EditText name = (EditText) edit.findViewById(R.id.facility_name);
		assertEquals("自宅", name.getText().toString());
		name.setText("新しい自宅");
		((RadioGroup) edit.findViewById(R.id.edit_attr_group)).check(R.id.edit_attr_1);
		// Moving the camera stands in for the user panning. The update must save the camera
		// target, which is checked below to 1e-9.
		map(edit).moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.46, 139.64))); // the user pans the map
		edit.findViewById(R.id.facility_edit_btn).performClick();
		// the update cannot reach the server: the user is told so and the screen stays
		assertEquals(NETWORK_ERROR, unreachable(() -> ok(ShadowAlertDialog.getLatestDialog())));
		assertFalse(edit.isFinishing());
		edit.findViewById(R.id.facility_edit_btn).performClick();
		ok(ShadowAlertDialog.getLatestDialog());
		back(toEdit, edit);

		assertEquals("新しい自宅", names());
		JSONObject f = stored().getJSONObject(0);
		assertEquals(35.46, f.getDouble("lat"), 1e-9);
		assertEquals(139.64, f.getDouble("lon"), 1e-9);
		assertEquals("1", f.getString("facility_attr"));
	}

	@Test
	public void delete() throws Exception {
		seed("自宅", "0");
		seed("会社", "1");
		openList();
		assertEquals("自宅,会社", names());
		// the delete, then the reload, cannot reach the server: each says so, the list stays
		list.findViewById(R.id.facility_delete).performClick();
		assertEquals(NETWORK_ERROR, unreachable(() -> ok(ShadowAlertDialog.getLatestDialog())));
		// Pausing, then resetting the dialogs, ensures the dialog read after resume comes from the
		// failed reload and not from the failed delete.
		listController.pause();
		ShadowAlertDialog.reset();
		assertEquals(NETWORK_ERROR, unreachable(() -> {
			listController.resume();
			TestSupport.settle();
		}));
		assertEquals("自宅,会社", names());
		list.findViewById(R.id.facility_delete).performClick();
		ok(ShadowAlertDialog.getLatestDialog());
		assertEquals("会社", names());
		// A delete leaves the row on the server with enabled set to "0". stored returns deleted
		// facilities too, so index 0 is still 自宅.
		assertEquals("0", stored().getJSONObject(0).getString("enabled"));

		// back after the background time-out: the screen closes without loading again
		assertTrue(TestSupport.closedAfterBackgroundTime(listController));
	}

	@Test
	public void emptyName() throws Exception {
		seed("自宅", "0");
		openList();
		shadowOf(list).clickMenuItem(R.id.menu_facility_add);
		MyFacilityAddA add = child(MyFacilityAddA.class, TestSupport.nextStarted(list));
		Dialog shown = ShadowAlertDialog.getLatestDialog();
		add.findViewById(R.id.facility_add_btn).performClick();
		assertEquals("施設名を入力してください", ShadowToast.getTextOfLatestToast());
		// The same dialog is still the latest, so no confirm opened and nothing was sent.
		assertSame(shown, ShadowAlertDialog.getLatestDialog()); // no confirm, nothing sent

		list.findViewById(R.id.facility_edit).performClick();
		MyFacilityEditA edit = child(MyFacilityEditA.class, TestSupport.nextStarted(list));
		// The test relies on img_btn1 leaving the name empty, since the save below must then ask
		// for a name.
		edit.findViewById(R.id.img_btn1).performClick();
		// Clearing the toast keeps the add screen's earlier toast from satisfying the next
		// assertion.
		ShadowToast.reset();
		edit.findViewById(R.id.facility_edit_btn).performClick();
		assertEquals("施設名を入力してください", ShadowToast.getTextOfLatestToast());
		assertSame(shown, ShadowAlertDialog.getLatestDialog());
		// The server still holds the seeded name, so the refused edit sent nothing.
		assertEquals("自宅", stored().getJSONObject(0).getString("facility_nm"));
	}
}
