/*
 * Binds Facility beans to list rows that show the facility name rendered as HTML, plus an edit
 * button and a delete button. Each button stores its row position in its tag. When pressed, it
 * passes that position to the host MyFacilityListA's buttonClick, with code "1" for edit and "2"
 * for delete. The adapter must therefore be built with that activity as its context.
 */
package jp.raltedex.choimobi.custom;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import jp.talvito.satto_choimobi.MyFacilityListA;
import jp.talvito.satto_choimobi.R;
import jp.raltedex.choimobi.bean.Facility;

public class FacilityDataAdapter extends ArrayAdapter<Facility> {

	private LayoutInflater layoutInflater;

    public FacilityDataAdapter(Context context, int textViewResourceId, List<Facility> objects){
        super(context, textViewResourceId, objects);
        // The inflater comes from the context given here, so rows use that context's theme and
        // resources.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	final Facility item = getItem(position);
        if(convertView == null){
            // A new row is inflated only when the list offers no recycled view; otherwise the
            // recycled row is refilled below.
            convertView = layoutInflater.inflate(R.layout.parts_facility_data_list, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.facility_nm);
        Spanned cell_text1 = Html.fromHtml(item.getFacilityNm());
        name.setText(cell_text1);

        Button edit = (Button) convertView.findViewById(R.id.facility_edit);
        // The tag is reset on every call, not only on inflate, because a recycled row now stands
        // for a different position; the listener reads the tag at click time.
        edit.setTag(position);
        edit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MyFacilityListA)getContext()).buttonClick((Integer)v.getTag(), "1");
		    }
        });

        Button delete = (Button) convertView.findViewById(R.id.facility_delete);
        delete.setTag(position);
        delete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((MyFacilityListA)getContext()).buttonClick((Integer)v.getTag(), "2");
		    }
        });

        return convertView;
	}
}
