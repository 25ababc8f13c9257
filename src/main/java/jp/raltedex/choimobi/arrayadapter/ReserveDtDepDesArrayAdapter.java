/*
 * Lists strings one per row, with marker_start_48 on row 0, marker_goal_48 on row 1 and a clear
 * button on every row. Pressing that button is forwarded to the parent ListView as an item click.
 */
package jp.raltedex.choimobi.arrayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import jp.talvito.satto_choimobi.R;

public class ReserveDtDepDesArrayAdapter extends ArrayAdapter<String> {

	private LayoutInflater layoutInflater;

	public ReserveDtDepDesArrayAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {

		String item = getItem(position);

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.custom_list_depdes, null);
		}

		TextView text = (TextView)convertView.findViewById(R.id.text1);
		text.setText(item);

		ImageButton marker = (ImageButton)convertView.findViewById(R.id.marker1);
		// Positions past 1 get no marker set, so a reused view keeps the background it had before.
		if(position == 0){
			marker.setBackgroundResource(R.drawable.marker_start_48);
		}else if(position == 1){
			marker.setBackgroundResource(R.drawable.marker_goal_48);
		}

		ImageButton clear_btn = (ImageButton)convertView.findViewById(R.id.img_btn1);
		// The row position is kept in the tag for the listener. performItemClick receives the
		// button as the view and the button's id as the row id, which lets the item listener tell
		// a clear press apart from a normal tap. The parent is assumed to be a ListView.
		clear_btn.setTag(Integer.valueOf(position));
		clear_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//クリアボタンの押下をリストの項目クリックとして通知する
				((ListView)parent).performItemClick(v, (Integer)v.getTag(), v.getId());
			}
		});

		return convertView;
	}
}
