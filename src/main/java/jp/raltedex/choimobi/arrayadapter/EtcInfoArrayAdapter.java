package jp.raltedex.choimobi.arrayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import jp.talvito.satto_choimobi.R;

public class EtcInfoArrayAdapter extends ArrayAdapter<String> {

	private LayoutInflater layoutInflater;

	public EtcInfoArrayAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.custom_list_etc_info, null);
		}

		TextView text = (TextView)convertView.findViewById(R.id.text1);
		text.setText(getItem(position));

		return convertView;
	}

}
