/*
 * Fills route-menu list rows from LocationDecideMenu items. The first text is shown underlined
 * through HTML and the second as plain text. Rows are inflated once and then reused by the list.
 */
package jp.raltedex.choimobi.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import jp.talvito.satto_choimobi.R;

public class LocationDecideMenuArrayAdapter extends ArrayAdapter<LocationDecideMenu> {

	private LayoutInflater layoutInflater;

    public LocationDecideMenuArrayAdapter(Context context, int textViewResourceId, List<LocationDecideMenu> objects){
        super(context, textViewResourceId, objects);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
        LocationDecideMenu item = getItem(position);
        if(convertView == null){
            convertView = layoutInflater.inflate(R.layout.parts_route_search_menu_list, null);
        }
        TextView text1 = (TextView) convertView.findViewById(R.id.cell_text1);
        // The text is wrapped in u tags before parsing, so "Station" is shown underlined; any
        // markup inside the text is also interpreted as HTML.
        Spanned cell_text1 = Html.fromHtml("<u>" + item.getTextData1() + "</u>");
        text1.setText(cell_text1);

        TextView text2 = (TextView) convertView.findViewById(R.id.cell_text2);
        // The second text is set as is, with no HTML parsing, so tags in it appear literally.
        text2.setText(item.getTextData2());

        return convertView;
	}
}
