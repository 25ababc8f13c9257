/*
 * Checks the station availability screen reached from MainActivity's menu. user02 books a car at
 * S00002, and the page for the day after today, at 08, must show exactly one half-full circle. The
 * header must equal the mean of the server's 08:00 values. circleColours walks the page's views to
 * collect the colour of every circle. The test then steps the hour buttons and swipes across the
 * days.
 */
package jp.talvito.satto_choimobi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.raltedex.choimobi.pager.SitePercentPagerAdapter;

@RunWith(RobolectricTestRunner.class)
public class AvailabilityTest {

	@Before
	public void setUp() {
		// Each test starts from this server state with user01 logged in.
		TestSupport.server();
		TestSupport.login("user01", "pass01");
	}

	/** Another user books one of the two cars at S00002: tomorrow at 08 its circle is the only half-full one. */
	@Test
	public void bookedStationShowsHalfItsCarsFreeAtItsHour() throws Exception {
		// Departing from and returning to S00002 takes one of that station's cars for user02.
		TestSupport.post("CheckinServlet", "type=1&user_id=user02&dep_site_cd=S00002&des_site_cd=S00002"
				+ "&dep_lat=35.45&dep_lon=139.64&des_lat=35.45&des_lon=139.64");
		MainActivity main = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		shadowOf(main).clickMenuItem(R.id.menu_site_percent);
		SitePercentA screen = TestSupport.open(TestSupport.nextStarted(main));
		final ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
		// The pager gets its adapter only after the data arrives, so the test waits for it before
		// reading pages.
		TestSupport.settleUntil(() -> pager.getAdapter() != null);
		SitePercentPagerAdapter adapter = (SitePercentPagerAdapter) pager.getAdapter();
		// One page for each of seven days; page 1 is tomorrow, whose first hour is 08.
		assertEquals(7, adapter.getCount());
		pager.setCurrentItem(1);
		TestSupport.settle();

		View page = adapter.getItem(1).getView();
		assertEquals("08時台", ((TextView) page.findViewById(R.id.time_text)).getText().toString());
		int half = 0, full = 0;
		for (int colour : circleColours(page)) {
			// Circles in this orange are counted as half-full and those in this blue as full; any
			// other colour is left out of both counts.
			if (colour == Color.argb(190, 255, 153, 0)) half++;
			else if (colour == Color.argb(190, 0, 191, 255)) full++;
		}
		assertEquals(1, half);
		// The header is the rounded mean of the hour's non-negative values, zeros included.
		JSONArray datas = new JSONObject(TestSupport.post("SitePercentAllServlet", ""))
				.getJSONArray("weeks").getJSONObject(1).getJSONArray("datas");
		// Values of zero and above count toward the mean, while only values above zero get a
		// circle; negative values are left out of both.
		double sum = 0;
		int n = 0, shown = 0;
		for (int i = 0; i < datas.length(); i++) {
			double v = datas.getJSONObject(i).getJSONArray("percents").getJSONObject(0).getDouble("0800");
			if (v >= 0) {
				sum += v;
				n++;
			}
			if (v > 0) shown++;
		}
		// Every positive value is drawn as a circle in one of the two counted colours.
		assertEquals(shown, half + full);
		// Math.round rounds halves up, so a sum of 350 over 4 values gives 87.5 and then 88.
		assertEquals("乗車可能率 " + Math.round(sum / n) + "％",
				((TextView) screen.findViewById(R.id.search_result_text)).getText().toString());

		// The hour steps within 08 to 19.
		page.findViewById(R.id.prev_btn).performClick();
		assertEquals("08時台", ((TextView) page.findViewById(R.id.time_text)).getText().toString());
		page.findViewById(R.id.next_btn).performClick();
		assertEquals("09時台", ((TextView) page.findViewById(R.id.time_text)).getText().toString());

		// Swiping forward and back again: each day still shows its hours and circles.
		for (int day : new int[] { 2, 3, 2, 1, 0, 6, 5 }) {
			pager.setCurrentItem(day);
			TestSupport.settle();
			page = adapter.getItem(day).getView();
			assertTrue(((TextView) page.findViewById(R.id.time_text)).getText().toString().endsWith("時台"));
			assertFalse(circleColours(page).isEmpty());
		}
	}

	private static List<Integer> circleColours(View view) {
		List<Integer> colours = new ArrayList<>();
		// Views with content description "circle" are circles, and their ShapeDrawable's paint
		// colour is taken; their children are not searched.
		if ("circle".equals(view.getContentDescription())) {
			colours.add(((ShapeDrawable) view.getBackground()).getPaint().getColor());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				colours.addAll(circleColours(((ViewGroup) view).getChildAt(i)));
			}
		}
		return colours;
	}
}
