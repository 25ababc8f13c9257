/*
 * Renders each AutoCheckin as a result row. The row holds a check-in outcome line followed by the
 * reserve date and time, getDep_name and getDes_name. Recycled rows are reused when the list
 * supplies one.
 */
package jp.raltedex.choimobi.arrayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import jp.talvito.satto_choimobi.R;
import jp.raltedex.choimobi.bean.AutoCheckin;

public class AutoResultArrayAdapter extends ArrayAdapter<AutoCheckin> {

	private LayoutInflater layoutInflater;

	private Context context;


	public AutoResultArrayAdapter(Context context, int resource,
			List<AutoCheckin> objects) {
		super(context, resource, objects);

		this.context = context;

		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AutoCheckin item = getItem(position);

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.custom_list_autoresult, null);
		}

		TextView result_txt = (TextView)convertView.findViewById(R.id.result_txt);
		// Only a state of exactly "2" shows "チェックイン成立"; every other value shows "チェックイン不成立". The
		// state must not be null, since equals is called on it.
		String result = "不成立";
		if(item.getCheckin_state().equals("2")){
			result = "成立";
		}
		result_txt.setText("チェックイン" + result);

		// The format gives month/day hour:minute with no year, for example "03/05 14:07"; a null
		// reserve date fails here.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

		TextView reserve_dt_txt = (TextView) convertView.findViewById(R.id.reserve_dt_txt);
		reserve_dt_txt.setText(context.getString(R.string.lbl_datetime) +
				sdf.format(item.getReserve_dt()));

		TextView reserve_dep_txt = (TextView) convertView.findViewById(R.id.reserve_dep_txt);
		reserve_dep_txt.setText(context.getString(R.string.lbl_dep_name) +
				item.getDep_name());

		TextView reserve_des_txt = (TextView) convertView.findViewById(R.id.reserve_des_txt);
		reserve_des_txt.setText(context.getString(R.string.lbl_des_name) +
				item.getDes_name());


		return convertView;
	}

}
