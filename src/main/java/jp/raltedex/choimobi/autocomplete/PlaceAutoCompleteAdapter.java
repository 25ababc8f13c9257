package jp.raltedex.choimobi.autocomplete;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * AutoCompleteTextView用の場所候補アダプタ。
 * 入力文字列でPlaces APIの候補を検索し、"名称:住所"の文字列を項目とする。
 */
public class PlaceAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

	private List<String> result_list = new ArrayList<String>();
	private GoogleApiClient googleApiClient;
	private LatLngBounds bounds;
	private AutocompleteFilter place_filter;

	public PlaceAutoCompleteAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
		super(context, resource);

		this.bounds = bounds;
		this.place_filter = filter;
	}

	/**
	 * 接続済みのクライアントを設定する。nullの間は候補を出さない。
	 */
	public void setGoogleApiClient(GoogleApiClient googleApiClient) {
		this.googleApiClient = googleApiClient;
	}

	@Override
	public int getCount() {
		return result_list.size();
	}

	@Override
	public String getItem(int position) {
		return result_list.get(position);
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<String> list = new ArrayList<String>();
				if(constraint != null){
					list = getAutocomplete(constraint);
				}
				FilterResults results = new FilterResults();
				results.values = list;
				results.count = list.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				result_list = (List<String>)results.values;
				if(results.count > 0){
					notifyDataSetChanged();
				}else{
					notifyDataSetInvalidated();
				}
			}
		};
	}

	/**
	 * 候補を検索する（フィルタのワーカースレッドで呼ばれる）。
	 */
	private List<String> getAutocomplete(CharSequence constraint) {
		List<String> list = new ArrayList<String>();
		GoogleApiClient client = this.googleApiClient;
		if(client == null || !client.isConnected()){
			return list;
		}

		List<AutocompletePrediction> predictions = Places.GeoDataApi.getAutocompletePredictions(client, constraint.toString(), bounds, place_filter);
		for(AutocompletePrediction prediction : predictions){
			list.add(prediction.getPrimaryText() + ":" + prediction.getSecondaryText());
		}
		return list;
	}
}
