/*
 * Binds Facility beans to read-only list rows that show only the facility name, interpreted as
 * HTML. Unlike the editable list's adapter, its rows have no buttons and no click wiring.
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
import jp.raltedex.choimobi.bean.Facility;

public class FacilitySelectDataAdapter extends ArrayAdapter<Facility> {

	private LayoutInflater layoutInflater;

    public FacilitySelectDataAdapter(Context context, int textViewResourceId, List<Facility> objects){
        super(context, textViewResourceId, objects);
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	final Facility item = getItem(position);
        if(convertView == null){
            // Inflation happens only when no recycled row is passed in; a recycled row just gets
            // its text replaced.
            convertView = layoutInflater.inflate(R.layout.parts_facility_select_data_list, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.facility_nm);
        // Html.fromHtml renders tags and decodes entities in the name, so a name such as "A&amp;B"
        // shows as "A&B".
        Spanned cell_text1 = Html.fromHtml(item.getFacilityNm());
        name.setText(cell_text1);

        return convertView;
	}
}
