/*
 * Lists Site entries by name for an AutoCheckinDetailA screen. A delete button on each row calls
 * back into that activity with the adapter's dep_des_flg and the row's site code.
 */
package jp.raltedex.choimobi.arrayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.talvito.satto_choimobi.AutoCheckinDetailA;
import jp.talvito.satto_choimobi.R;
import jp.raltedex.choimobi.bean.Site;

public class SiteArrayAdapter extends ArrayAdapter<Site> {

	private AutoCheckinDetailA activity;
	private List<Site> site_list;
	private String dep_des_flg;
	private boolean delete_btn_visible;
	private LayoutInflater layoutInflater;

	public SiteArrayAdapter(Context context, int resource, List<Site> objects, String dep_des_flg) {
		super(context, resource, objects);

		this.site_list = objects;
		this.dep_des_flg = dep_des_flg;

		// This is decided once, here: the button shows only when more than one site was passed in,
		// and a null list counts as none. Later changes to the list do not update it.
		if(objects != null && objects.size() > 1){
			this.delete_btn_visible = true;
		}else{
			this.delete_btn_visible = false;
		}

		// The context must be an AutoCheckinDetailA, or this cast throws ClassCastException.
		this.activity = (AutoCheckinDetailA)context;

		this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		final Site item = getItem(position);

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.custom_list_station, null);
		}

		TextView text = (TextView)convertView.findViewById(R.id.site_nm);
		text.setText(item.getSite_name());

		// 候補が複数あるときだけ、ステーションを外すボタンを出す
		Button delete_btn = (Button)convertView.findViewById(R.id.delete_btn);
		delete_btn.setVisibility(delete_btn_visible ? View.VISIBLE : View.GONE);
		delete_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter does not remove the row itself. deleteState on the activity gets the
				// flag given at construction and this row's site code.
				activity.deleteState(dep_des_flg, item.getSite_cd());
			}
		});

		return convertView;
	}
}
