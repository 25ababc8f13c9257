/*
 * Builds a yes/no alert for adding a facility, using the facility_add_dialog layout as its body.
 * The dialog cannot be dismissed by the back key or an outside touch.
 */
package jp.raltedex.choimobi.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

import jp.talvito.satto_choimobi.R;

public class FacilityAddDialog extends AlertDialog.Builder{
	public FacilityAddDialog(Context context) {
		super(context);
	}

	public static FacilityAddDialog newInstatnce(Context context, String facility_nm){
		// ダイアログデザインの設定.
		Activity activity = (Activity) context;
		LayoutInflater inflater = activity.getLayoutInflater();
		View view = inflater.inflate(R.layout.facility_add_dialog, null);

		FacilityAddDialog facility_add_dialog = new FacilityAddDialog(context);
		facility_add_dialog.setTitle(R.string.lbl_facility_add);
		// With cancel disabled, only the two buttons close the dialog.
		facility_add_dialog.setCancelable(false);
		facility_add_dialog.setView(view);
		// Both listeners are empty, so either button only closes the dialog and no other action
		// follows.
		facility_add_dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.create();

		// The builder itself is returned, so the caller still has to call show() or create() to
		// display it.
		return facility_add_dialog;
	}
}
