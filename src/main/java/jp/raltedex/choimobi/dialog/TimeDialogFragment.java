/*
 * Single-choice dialog for picking a day or time entry. It hands the chosen index to the host
 * activity's changeDay or changeTime, depending on type. The host is cast to AutoCheckinAddA when
 * page is "add" and to AutoCheckinResultA when it is "result". The list, selection, type and page
 * are written in onSaveInstanceState and read back in onCreateDialog. This lets the framework
 * rebuild the dialog through the no-argument constructor. Callers create it with newInstatnce.
 */
package jp.raltedex.choimobi.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.talvito.satto_choimobi.AutoCheckinAddA;
import jp.talvito.satto_choimobi.AutoCheckinResultA;
import jp.talvito.satto_choimobi.R;

public class TimeDialogFragment extends DialogFragment {
	private String[] view_items;
	private int select = 0;
	private String type;
	private String page;

	/**
	 * Values set here live only in fields; they survive recreation only because
	 * onSaveInstanceState copies them into the bundle.
	 */
	private TimeDialogFragment(String[] items, int select_index, String select_type, String _page){
		this.view_items = items;
		this.select = select_index;
		this.type = select_type;
		this.page = _page;
	}

	/**
	 * Used by the framework when it makes the dialog anew (e.g. the host activity recreated); the
	 * values then come back from the saved state in onCreateDialog.
	 */
	public TimeDialogFragment(){
	}

	public static TimeDialogFragment newInstatnce(String[] items, int select_index, String select_type, String _page){
		return new TimeDialogFragment(items, select_index, select_type, _page);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keys here must match those read in onCreateDialog, or restored fields stay null and
		// type.equals throws.
		outState.putStringArray("view_items", view_items);
		outState.putInt("select", select);
		outState.putString("type", type);
		outState.putString("page", page);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// A non-null bundle means the fragment was rebuilt through the no-argument constructor, so
		// every field is refilled from it.
		if(savedInstanceState != null){
			view_items = savedInstanceState.getStringArray("view_items");
			select = savedInstanceState.getInt("select");
			type = savedInstanceState.getString("type");
			page = savedInstanceState.getString("page");
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		// A type other than "day" or "time" leaves the dialog without a title, and clicks on it
		// call no activity method.
		if(type.equals("day")){
			dialog.setTitle(R.string.lbl_date_type_menu);
		}else if(type.equals("time")){
			dialog.setTitle(R.string.lbl_time_type_menu);
		}
		// select marks the preselected row; for example, 2 checks the third item when the dialog
		// opens.
		dialog.setSingleChoiceItems(
				view_items,
				select,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// A page other than "add" or "result" calls no activity method, and the
						// dialog just closes.
						if(page.equals("add")){
							AutoCheckinAddA activity = (AutoCheckinAddA) getActivity();
							if(type.equals("day")){
								activity.changeDay(which);
							}else if(type.equals("time")){
								 activity.changeTime(which);
							}
						}else if(page.equals("result")) {
							AutoCheckinResultA activity = (AutoCheckinResultA) getActivity();
							if(type.equals("day")){
								activity.changeDay(which);
							}else if(type.equals("time")){
								 activity.changeTime(which);
							}
						}
						// Dismissing closes the dialog right after one pick, so the single-choice
						// list acts as a menu.
						dialog.dismiss();
					}
				});
		return dialog.create();
	}
}
