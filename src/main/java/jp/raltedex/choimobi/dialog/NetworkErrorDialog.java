package jp.raltedex.choimobi.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import jp.talvito.satto_choimobi.R;

public class NetworkErrorDialog extends AlertDialog.Builder{
	public NetworkErrorDialog(Context context) {
		super(context);
	}

	/**
	 * ネットワークに接続できない旨を表示する。ボタンはダイアログを閉じるだけ。
	 */
	public static NetworkErrorDialog newInstatnce(Context context){
		NetworkErrorDialog network_error_dialog = new NetworkErrorDialog(context);
		network_error_dialog.setMessage(R.string.error_network_message);
		network_error_dialog.setPositiveButton(R.string.lbl_close, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return network_error_dialog;
	}
}
