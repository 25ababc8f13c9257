/*
 * Holds process-wide settings and shared state as static fields: fixed limits, send limits that
 * the static initializer may override from the pp_setting resource bundle, charging and movement
 * flags, per-axis movement thresholds, and the times of the last sends. The state fields are
 * volatile, so a write made on one thread is visible to reads on other threads.
 */
package jp.raltedex.pp.app;

import java.util.Date;
import java.util.ResourceBundle;

public class PPBean
{
	public final static int MAX_PATH_SIZE = 2000;
	public final static int PATH_HOUR = 5;
	public static int MAX_SEND_ACC = 5000;
	public static int MAX_SEND_LOC = 1000;
	public static int MAX_DB_RECORD_ACC = 1000000;
	public static int MAX_DB_RECORD_LOC = 50000;
	/**
	 * 1000*60*10 = 600000 ms, ten minutes; the int product fits before it is widened to long.
	 */
	public static long SEND_INTERVAL = 1000*60*10;
	public static int LOC_MODE = 102;
	
	public static volatile boolean isCharging = false;
	public static volatile boolean isMoving = false;	//移動中かどうか
	
	/**
	 * Defaults in X, Y, Z order; final fixes only the array reference, while acc_threshold below
	 * may be replaced.
	 */
	public final static double[] acc_threshold_def = {0.02,0.02,0.02};
	public static volatile double[] acc_threshold = {0.02,0.02,0.02};	//XYZ軸ごとの移動判定閾値
	public static volatile Date lastSendTime = null;
	public static volatile Date lastSendAccTime = null;
	public static volatile Date lastSendGpsTime = null;
	public static volatile Date lastSendEventTime = null;
	public static volatile Date lastSendTransTime = null;
	
	static 
	{
		// Runs once, when the class is first loaded. A blank value keeps the default, and a
		// non-numeric value makes Integer.valueOf throw during class initialization.
		ResourceBundle bundle = ResourceBundle.getBundle("pp_setting");
		if(bundle != null)
		{
			String max_send_acc = bundle.getString("MAX_SEND_ACC");
			if(max_send_acc != null && !max_send_acc.equals("")) MAX_SEND_ACC = Integer.valueOf(max_send_acc);
			String max_send_loc = bundle.getString("MAX_SEND_LOC");
			if(max_send_loc != null && !max_send_loc.equals("")) MAX_SEND_LOC = Integer.valueOf(max_send_loc);
		}
	}
}
