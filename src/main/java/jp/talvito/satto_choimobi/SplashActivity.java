/*
 * Splash screen that shows the installed version name in italics, then after one second opens
 * MainActivity and closes itself. onDestroy drops the pending switch.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.widget.TextView;

public class SplashActivity extends Activity {

    private TextView version_text;
    /**
     * Created on the main thread, so the delayed Runnable runs on it; onDestroy uses the same
     * handler to remove it.
     */
    private Handler handler = new Handler();
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		
		version_text = (TextView) findViewById(R.id.version_text);
		
		// Stays empty if the package lookup fails, so the label shows no version text.
		String version_name = "";
		PackageInfo packageInfo;
		try {
		  packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		  version_name = "ver. " + packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		  e.printStackTrace();
		}

		version_text.setText(Html.fromHtml("<I>" + version_name + "</I>"));
		
		// Finishing after startActivity keeps the splash out of the back stack, so Back from
		// MainActivity does not return here.
		handler.postDelayed( new Runnable() {
			public void run() {
				Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        		startActivity(intent);
        		SplashActivity.this.finish();
			}
		}, 1000);
	}

	@Override
	protected void onDestroy() {
		// Left during the delay (e.g. Back): MainActivity is not opened after all.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
