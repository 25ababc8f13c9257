/*
 * Starts the platform speech recognizer for a result, or offers a Play Store install when no
 * activity handles the recognize-speech intent. run checks for a handler and then either launches
 * recognition or shows a toast and an install dialog. The result comes back to the calling
 * activity's onActivityResult under VOICE_RECOGNITION_REQUEST_CODE. dep_des values 1, 2 and any
 * other choose among three prompt strings.
 */
package jp.raltedex.choimobi.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import java.util.List;

import jp.talvito.satto_choimobi.R;

public class SpeechRecognitionHelper {

	/**
	 * Callers compare the request code against this value in onActivityResult to recognise the
	 * speech result.
	 */
	public static final int VOICE_RECOGNITION_REQUEST_CODE = 1;
    public static void run(Activity callingActivity, int dep_des){
        if (isSpeechRecognitionActivityPresented( callingActivity ) == true) {
            startRecognitionActivity(callingActivity, dep_des);
        } else {
        	Toast.makeText(callingActivity, "In order to activate speech recognition you must install \"Google Voice Search\"", Toast.LENGTH_LONG).show();
            installGoogleVoiceSearch(callingActivity);
        }
    }

    private static boolean isSpeechRecognitionActivityPresented(Activity callerActivity) {
        try {
            PackageManager pm = callerActivity.getPackageManager();
            // queryIntentActivities lists the activities that can handle the intent; an empty list
            // means starting it would fail.
            List<ResolveInfo> acvivities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
            if (acvivities.size() != 0) {
                return true;
            } else {
                return false;
            }
        } catch(Exception e){
        	e.printStackTrace();
        }
    	// When the query throws, this returns true, so run still tries to start recognition.
    	return true;
    }

    private static void startRecognitionActivity(Activity ownerActivity, int dep_des) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		if(dep_des == 1){
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, ownerActivity.getResources().getString(R.string.lbl_dep_onsei_msg));
		}else if(dep_des == 2){
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, ownerActivity.getResources().getString(R.string.lbl_des_onsei_msg));
		}else{
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT, ownerActivity.getResources().getString(R.string.lbl_facility_onsei_msg));
		}
        // "web_search" is the value of RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH, which suits
        // short free-form phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "web_search");
        // Only the single best match is requested, so the result list holds at most one string.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        ownerActivity.startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
    }

    private static void installGoogleVoiceSearch(final Activity ownerActivity) {
        // The dialog has no negative button; leaving it relies on the default cancel behaviour,
        // such as the back key.
        Dialog dialog = new AlertDialog.Builder(ownerActivity)
            .setMessage("For recognition it's necessary to install \"Google Voice Search\"")
            .setTitle("Install Voice Search from Google Play?")
            .setPositiveButton("Install",
                new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int which) {
                         try {
                             // The market: URI opens the store listing; if no app handles it,
                             // startActivity throws ActivityNotFoundException, which the catch
                             // below prints.
                             Intent intent = new Intent(Intent.ACTION_VIEW,
                                 Uri.parse("market://details?id=com.google.android.voicesearch"));
                             // FLAG_ACTIVITY_NO_HISTORY keeps the store page off the back stack
                             // after the user leaves it.
                             intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                             ownerActivity.startActivity(intent);
                         } catch(Exception e) {
                        	 e.printStackTrace();
                         }
                     }
                 }
            ).create();
        dialog.show();
   }
}
