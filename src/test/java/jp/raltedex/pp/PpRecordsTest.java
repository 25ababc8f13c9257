package jp.raltedex.pp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.location.Location;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.pp.bean.AccData;
import jp.raltedex.pp.bean.EventData;
import jp.raltedex.pp.bean.LocData;
import jp.raltedex.pp.bean.PathData;
import jp.raltedex.pp.db.DBHelper;
import jp.raltedex.pp.db.EventData_db;
import jp.raltedex.pp.db.LocData_db;
import jp.raltedex.pp.db.PathData_db;
import jp.raltedex.pp.util.AccUtil;
import jp.raltedex.pp.util.AppStatusUtil;
import jp.talvito.satto_choimobi.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PpRecordsTest {

	private Application app;
	private DBHelper db;

	@Before
	public void setUp() {
		TestSupport.server();
		app = RuntimeEnvironment.getApplication();
		AppBean.setDBHelper(new DBHelper(app));
		db = AppBean.getDBHelper();
	}

	@After
	public void tearDown() {
		AppBean.closeDBHelper();
	}

	private static Location fix(double lat, double lon, float accuracy) {
		Location loc = new Location("gps");
		loc.setLatitude(lat);
		loc.setLongitude(lon);
		loc.setAccuracy(accuracy);
		return loc;
	}

	private static List<Long> times(List<?> records) {
		List<Long> t = new ArrayList<Long>();
		for (Object r : records) {
			t.add(r instanceof LocData ? ((LocData) r).getMsec() : r instanceof PathData ? ((PathData) r).getMsec() : ((EventData) r).getMsec());
		}
		return t;
	}

	@Test
	public void locationRecords() {
		assertNull(LocData_db.getList(db, 0, 0));
		assertEquals(1, LocData_db.insert(db, LocData.getInstatnce(1000, "user01", fix(35.4658, 139.6223, 12.7f))));
		assertEquals(1, LocData_db.insert(db, LocData.getInstatnce(2000, "user01", fix(35.47, 139.63, 40000f))));
		assertEquals(1, LocData_db.insert(db, LocData.getInstatnce(3000, "user01", fix(35.48, 139.64, -40000f))));
		assertEquals(0, LocData_db.insert(db, LocData.getInstatnce(3000, "user02", fix(0, 0, 1f))));

		LocData first = LocData_db.getData(db, 1000);
		assertEquals("user01", first.getUser_id());
		assertEquals(35.4658, first.getLat(), 0);
		assertEquals(139.6223, first.getLon(), 0);
		assertEquals(12f, first.getAccuracy(), 0);
		assertEquals(9999f, LocData_db.getData(db, 2000).getAccuracy(), 0);
		assertEquals(-9999f, LocData_db.getData(db, 3000).getAccuracy(), 0);

		assertEquals(Arrays.asList(1000L, 2000L), times(LocData_db.getList(db, 2000, 0)));
		assertEquals(Arrays.asList(1000L), times(LocData_db.getList(db, 0, 1)));
		LocData_db.delete(db, 2000);
		assertEquals(Arrays.asList(3000L), times(LocData_db.getList(db, 0, 0)));
	}

	@Test
	public void pathRecords() {
		assertNull(PathData_db.getList(db, 0, 0));
		List<PathData> path = Arrays.asList(PathData.getInstatnce(1000, "user01", fix(35.4658, 139.6223, 5f)),
				PathData.getInstatnce(2000, "user01", fix(35.47, 139.63, 40000f)),
				PathData.getInstatnce(2000, "user01", fix(35.47, 139.63, 5f)),
				PathData.getInstatnce(3000, "user01", fix(35.48, 139.64, 5f)));
		assertEquals(3, PathData_db.insertTransaction(db, path));

		PathData first = PathData_db.getData(db, 1000);
		assertEquals("user01", first.getLogin_id());
		assertEquals(139.6223, first.getLon(), 0);
		assertEquals(9999f, PathData_db.getData(db, 2000).getAccuracy(), 0);
		// Unlike the other two tables, the path is read from after the given time.
		assertEquals(Arrays.asList(2000L, 3000L), times(PathData_db.getList(db, 1000, 0)));
		PathData_db.delete(db, 2000);
		assertEquals(Arrays.asList(3000L), times(PathData_db.getList(db, 0, 0)));
	}

	@Test
	public void eventRecords() {
		assertNull(EventData_db.getList(db, 0, 0));
		EventData_db.insert(db, EventData.getInstatnce(1000, "user01", 3));
		EventData_db.insert(db, EventData.getInstatnce(2000, "user01", 4));
		assertEquals(4, EventData_db.getData(db, 2000).getEvent_cd());
		assertNull(EventData_db.getData(db, 1500));
		assertEquals(Arrays.asList(1000L), times(EventData_db.getList(db, 1500, 0)));
		EventData_db.delete(db, 1000);
		assertEquals(Arrays.asList(2000L), times(EventData_db.getList(db, 0, 0)));
		EventData_db.deleteAll(db);
		assertEquals(0, EventData_db.getCount(db));
	}

	private static List<AccData> samples(float[]... xyz) {
		List<AccData> list = new ArrayList<AccData>();
		for (int i = 0; i < xyz.length; i++) {
			list.add(AccData.getInstatnce(i * 20, "user01", xyz[i][0], xyz[i][1], xyz[i][2]));
		}
		return list;
	}

	@Test
	public void motionFromAccelerationAndForeground() {
		assertTrue(AccUtil.isMoveStay(samples(new float[] { 0, 0, 9.8f }, new float[] { 1, 1, 10.8f })));
		assertFalse(AccUtil.isMoveStay(samples(new float[] { 0, 0, 9.8f }, new float[] { 0.01f, 0.01f, 9.81f })));
		// Every axis must move: a steady z axis means still.
		assertFalse(AccUtil.isMoveStay(samples(new float[] { 0, 0, 9.8f }, new float[] { 1, 1, 9.8f })));
		assertFalse(AccUtil.isMoveStay(new ArrayList<AccData>()));

		assertTrue(AppStatusUtil.checkRunningAppProcess(app));
		ActivityManager.RunningAppProcessInfo info =
				new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		info.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
		assertFalse(AppStatusUtil.checkRunningAppProcess(app));
	}
}
