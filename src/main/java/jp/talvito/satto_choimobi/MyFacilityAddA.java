/*
 * Lets the user add a facility at a map position: the map opens on the lat and lon extras, and the
 * facility is saved at the map's center when the user confirms. A name comes from typing, from a
 * Places autocomplete dialog that geocodes the chosen entry, or from speech recognition whose text
 * is geocoded within 横浜市. When speech geocoding gives one match the camera moves there; when it
 * gives several, LocationSelectMapA is opened and its reply returns through onActivityResult. The
 * add button sends the name, center coordinates and attribute code to FacilityServlet and, on
 * success, finishes with the data for the caller. The GoogleApiClient connects in onStart,
 * disconnects in onStop, and is handed to the autocomplete adapter only while connected.
 */
package jp.talvito.satto_choimobi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.GoogleMap.OnMapClickListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import jp.raltedex.choimobi.app.AppBean;
import jp.raltedex.choimobi.app.AppSetting;
import jp.raltedex.choimobi.autocomplete.PlaceAutoCompleteAdapter;
import jp.raltedex.choimobi.bean.AddressResult;
import jp.raltedex.choimobi.bean.Login;
import jp.raltedex.choimobi.dialog.NetworkErrorDialog;
import jp.raltedex.choimobi.helper.SpeechRecognitionHelper;
import jp.raltedex.choimobi.http.PageTransitionLogAsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps one add session's UI references and results; the three inner AsyncTasks read and write
 * these fields from their onPostExecute on the main thread.
 */
public class MyFacilityAddA extends FragmentActivity {

	private GoogleMap googlemap;
	private RadioGroup attr_group;
	private Button add_button;

	private GoogleApiClient mGoogleApiClient;
	private PlaceAutoCompleteAdapter place_adapter;

	/**
	 * Final, so the reference itself is never null; removeCandidateMarkers takes each held marker
	 * off the map.
	 */
	private final List<Marker> candidateMarkers = new ArrayList<Marker>();

	/**
	 * Removed and set to null by removeConfirmedMarker before the camera moves to a newly chosen
	 * place.
	 */
	private Marker confirmed_marker;
	private ImageButton facility_text_button;
	private EditText facility_text;
	/**
	 * Read from the edit_flg extra, defaulting to "1"; only "1" makes a successful insert hand the
	 * name and coordinates back with result code 1.
	 */
	private String editFlg;

	/**
	 * Set in onResume from the saved login and sent as user_id in the insert request.
	 */
	private String userId;

	private ImageButton facility_sound_button ;
	private ImageButton clear_button;

	/**
	 * Used with mainLayout's window token to hide the keyboard whenever the map, radio group or
	 * background is touched.
	 */
	private InputMethodManager inputMethodManager;
	private LinearLayout mainLayout ;


	/** 緯度、経度の境界値 */
	private static final LatLngBounds BOUNDS_GREATER_YOKOHAMA = new LatLngBounds(
      new LatLng(35.39194, 139.45497) , new LatLng(35.529524, 139.720702));

	/** ロギング時の現在ページ画面名  */
	 private final String PAGE_TAG = "MyFacilityAdd";
	 /**
	  * Request code for LocationSelectMapA, started when speech geocoding returns more than one
	  * match; its reply is accepted only with result code 1.
	  */
	 private final int REQ_CODE_LOCATION_SELECT = 12;

	 /**
	  * Filled by GeocodingAsyncHttpRequest and read by the "セットする" button. The name is cleared
	  * each time the dialog opens, so only a selection made in that dialog applies.
	  */
	 private String auto_address = null;
	 /**
	  * The set button treats a latitude or longitude of exactly 0.0 as no result, so both must be
	  * nonzero.
	  */
	 private double auto_lat = 0.0;
	 private double auto_lon = 0.0;

	/**
	 * Wires the views and listeners, configures the map, reads the launch extras, then builds the
	 * Places client and adapter that onStart and the connection callbacks rely on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_facility_add);

		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		inputMethodManager = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );

		getActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.lbl_facility_add);

		attr_group = (RadioGroup)findViewById(R.id.add_attr_group);
		// Checked at start so getFacilityAttr returns "0" unless the user picks another attribute.
		attr_group.check(R.id.add_attr_0);
		attr_group.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any change of attribute hides the keyboard.
				hideSoftInputFromWindow() ;
			}
		});

		add_button = (Button)findViewById(R.id.facility_add_btn) ;
		facility_sound_button = (ImageButton)findViewById(R.id.facility_sound_button);
		facility_text_button = (ImageButton)findViewById(R.id.facility_text_button);

		facility_text = (EditText)findViewById(R.id.facility_name);
		clear_button = (ImageButton) findViewById(R.id.img_btn1);

		// The clear button is shown only while the field holds text: typing "a" shows it, deleting
		// back to empty hides it. The watcher also fires on setText from voice or dialog results.
		facility_text.addTextChangedListener(new TextWatcher() {
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }
		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		     if ( s.length() > 0) {
		     	clear_button.setVisibility(View.VISIBLE);
		     }
		     else {
		     	clear_button.setVisibility(View.GONE);
		     }
		    }
		    public void afterTextChanged(Editable s) {
		    }
		});

		clear_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// setText("") already triggers the watcher, which hides the button; the next line
				// hides it directly as well.
				facility_text.setText("");
				clear_button.setVisibility(View.GONE);
			}
		});

		MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.googlemap);
		googlemap = mapFragment.getMap();

		// Compass, zoom controls and every gesture are switched on so the user can move the center
		// freely, since the center becomes the saved position.
		UiSettings settings = googlemap.getUiSettings();
		settings.setCompassEnabled(true);
		settings.setZoomControlsEnabled(true);
		settings.setRotateGesturesEnabled(true);
		settings.setScrollGesturesEnabled(true);
		settings.setTiltGesturesEnabled(true);
		settings.setZoomGesturesEnabled(true);

		googlemap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googlemap.setMyLocationEnabled(true);

		Intent i = getIntent();
		Bundle extras = i.getExtras();
		double lat = extras.getDouble("lat", 0.0);
		double lon = extras.getDouble("lon", 0.0);

		// Missing edit_flg reads as "1", the mode that returns data to the caller.
		editFlg = extras.getString("edit_flg", "1");

		// Both coordinates must be nonzero: lat 35.45, lon 139.63 centers the map there at zoom
		// 16, while a missing extra reads 0.0 and finish() is requested; the rest of setup still
		// runs in this call.
		if ( lat != 0.0 && lon != 0.0) {
			LatLng latlng = new LatLng(lat, lon);
			googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng,  (float)16));
		}
		else {
			finish();
		}

		// Map taps hide the keyboard so the map stays visible.
		googlemap.setOnMapClickListener(new OnMapClickListener() {
			@Override
			public void onMapClick(LatLng point) {
				hideSoftInputFromWindow() ;
			}
		});

		// Any camera move, user or programmatic, hides the keyboard too.
		googlemap.setOnCameraChangeListener(new OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition position) {
				hideSoftInputFromWindow() ;
			}
		});

		// Asks for confirmation before saving. The coordinates are read from the camera target
		// when OK is pressed, so the saved point is the map center at that moment.
		add_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("facility_nm", facility_text.getText().toString());
				// An empty name shows the required-field toast and no dialog.
				if ( facility_text.getText() != null && !facility_text.getText().toString().equals("")) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( MyFacilityAddA.this );
					alertDialogBuilder.setTitle(R.string.confirm_add);
					alertDialogBuilder
							.setPositiveButton(R.string.confirm_ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											FacilityInsertAsyncHttpRequest async = new FacilityInsertAsyncHttpRequest();
											// Argument order must match
											// FacilityInsertAsyncHttpRequest.doInBackground: name,
											// latitude, longitude, attribute code.
											async.execute(facility_text.getText().toString(),
													String.valueOf(googlemap.getCameraPosition().target.latitude),
													String.valueOf(googlemap.getCameraPosition().target.longitude),
													getFacilityAttr()
											);
										}
									});
					alertDialogBuilder
							.setNegativeButton(R.string.confirm_cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancel only closes the dialog; nothing is sent.
											return;
										}
									});
					alertDialogBuilder.setCancelable(true);

					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
				else {
					Toast.makeText(MyFacilityAddA.this, R.string.lbl_myfacility_required, Toast.LENGTH_SHORT).show();
				}
			}
		});

		facility_sound_button.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The recognizer's answer arrives in onActivityResult under
				// SpeechRecognitionHelper.VOICE_RECOGNITION_REQUEST_CODE.
				SpeechRecognitionHelper.run( MyFacilityAddA.this , 0 );
			}
		});

		facility_text_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				auto_address = null;
				// A new view is inflated on each open, so each dialog gets an empty field while
				// sharing the one place_adapter.
				View  dialog_view = getLayoutInflater().inflate(R.layout.facility_add_dialog, null);
				AutoCompleteTextView autocomp_text = (AutoCompleteTextView)dialog_view.findViewById(R.id.facility_add_name);

				autocomp_text.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						try {

							// The item text is split on ":". With exactly two parts, "Hall:1-2
							// Town" geocodes "1-2 Town" and names it "Hall". With no colon, "Park"
							// is both name and address. With more parts, the name is the text
							// before the first colon and the whole string is geocoded.
							String address_str = place_adapter.getItem(position);

				     		String[] vals = address_str.split(":");

				     		if ( vals.length == 2) {
				     			address_str = vals[1];
				     		}
				     		GeocodingAsyncHttpRequest asycnc = new GeocodingAsyncHttpRequest();
				     		// The result lands in auto_address, auto_lat and auto_lon and only
				     		// takes effect when "セットする" is pressed.
				     		asycnc.execute(new String[]{vals[0], address_str});
						}
						catch ( Exception ex) {
							 ex.printStackTrace();
						}
					}
				});

				autocomp_text.setAdapter(place_adapter);

				AlertDialog.Builder dialog = new AlertDialog.Builder(MyFacilityAddA.this);

				dialog.setTitle(R.string.lbl_myfacility_text_dialog);
				dialog.setCancelable(true);
				dialog.setView(dialog_view);

				final AlertDialog alertDialog = dialog
						.setPositiveButton("セットする",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

										// Applies only a completed geocode from this dialog. If
										// the lookup has not finished or found nothing, the
										// required-field toast is shown instead.
										if(  auto_address != null && !auto_address.equals("") && auto_lat != 0.0 && auto_lon != 0.0) {

											// Removes any earlier confirmed marker, then fills the
											// name and centers the map on the geocoded point at
											// AppBean.ZOOM_DEFAULT.
											removeConfirmedMarker();
											facility_text.setText(auto_address);
											clear_button.setVisibility(View.VISIBLE);
											LatLng location = new LatLng(auto_lat, auto_lon);
											googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,  AppBean.ZOOM_DEFAULT));
										}
										else {
											Toast.makeText(MyFacilityAddA.this, R.string.lbl_myfacility_required, Toast.LENGTH_SHORT).show();
										}
									}
								})
						.setNegativeButton("キャンセル",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {

									}
								}).create();

				// The keyboard is requested once the dialog is visible; the field is found through
				// the dialog because its view is attached only after show().
				alertDialog.setOnShowListener(new OnShowListener() {
					@Override
					public void onShow(DialogInterface dialog) {
						    AutoCompleteTextView autocomp_text = (AutoCompleteTextView)alertDialog.findViewById(R.id.facility_add_name);
		                    InputMethodManager imm = (InputMethodManager) getSystemService(MyFacilityAddA.this.INPUT_METHOD_SERVICE );
		                    imm.showSoftInput(autocomp_text, 0);
					}
				});

				alertDialog.show();
			}
		});

		// Built with the Places geo-data and place-detection APIs. The callbacks below give the
		// client to the adapter only while it is connected.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
        		.addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mOnConnectionFaildedListener)
                .build();

		// Created during onCreate, before onStart calls connect, so the connection callbacks
		// always find place_adapter assigned. Suggestions use the bounds box declared above.
		place_adapter = new PlaceAutoCompleteAdapter(this, R.layout.list_item_autocomplete,
	      BOUNDS_GREATER_YOKOHAMA , null );
	}

	/**
	 * Touches that no child view consumes hide the keyboard, then normal handling continues.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		hideSoftInputFromWindow() ;
		return super.onTouchEvent(event) ;
	}

	/**
	 * HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly. Moving focus to mainLayout
	 * takes it off the name field.
	 */
	private void hideSoftInputFromWindow() {
		inputMethodManager.hideSoftInputFromWindow(mainLayout.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		mainLayout.requestFocus();
	}

	 @Override
     protected void onResume() {
        super.onResume();

        // After too long in the background the screen closes with result 999, and nothing below
        // runs.
        if (AppBean.backgroundOverTime()) {
            Intent intent = getIntent();
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
            finish();
            return;
        }

        // The page-view log is sent on every resume, but only when a saved login with a non-null
        // user id exists; userId is also refreshed here.
        AppSetting appSetting = (AppSetting) getApplication();
        SharedPreferences prefs_login = appSetting.getLoginPreferences();
        Login login = appSetting.loadLoginPreference(prefs_login);

    	if ( login != null && login.getUserid() != null) {
	    	userId = login.getUserid();
            // アクセスログ送信処理
            PageTransitionLogAsyncTask asyncexec = new PageTransitionLogAsyncTask();
            asyncexec.execute(new String[] {login.getUserid(),PAGE_TAG} );
    	}
    }

	/**
	 * Maps the checked radio button to "0", "1" or "2"; any other id, including no selection,
	 * leaves null.
	 */
	private String getFacilityAttr() {
		int radio_id = attr_group.getCheckedRadioButtonId();
		String attrcd = null;
		switch (radio_id) {
		case R.id.add_attr_0:
			attrcd = "0";
			break;
		case R.id.add_attr_1:
			attrcd = "1";
			break;
		case R.id.add_attr_2:
			attrcd = "2";
			break;
		default:
			break;
		}
		return attrcd;
	}

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // The home button leaves with the same AppBean.GOTO_TOP_RESULT_CD result as the background
        // timeout in onResume, then lets the superclass handle the item as usual.
        if (android.R.id.home == item.getItemId()) {
            Intent intent = getIntent();
            setResult(AppBean.GOTO_TOP_RESULT_CD, intent);
            finish();
        }
        return super.onMenuItemSelected(featureId, item);
    }


    /**
     * Setting the field to null makes repeated calls do nothing.
     */
    private void removeConfirmedMarker() {
        if (confirmed_marker != null) {
        	confirmed_marker.remove();
        	confirmed_marker = null;
        }
    }

	/**
	 * Takes each held marker off the map; does nothing when the list is empty.
	 */
	public void removeCandidateMarkers() {
        if ( candidateMarkers != null && candidateMarkers.size() > 0 ) {
            for (Marker marker : candidateMarkers) {
                marker.remove();
            }
        }
    }

	@Override
	protected void onStart() {
		// Connecting here and disconnecting in onStop ties the client's lifetime to the visible
		// period; each connect leads to onConnected or onConnectionFailed below.
		mGoogleApiClient.connect();
		super.onStart();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

    /**
     * The adapter holds the client only while connected; suspension or failure sets it back to
     * null.
     */
    private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnectionSuspended(int i) {
            place_adapter.setGoogleApiClient(null);
        }

        @Override
        public void onConnected(Bundle bundle) {
            place_adapter.setGoogleApiClient(mGoogleApiClient);
        }
    };

    private OnConnectionFailedListener mOnConnectionFaildedListener = new OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            place_adapter.setGoogleApiClient(null);
        }
    };

	/**
	 * Handles two replies: speech recognition text, which is confirmed and then geocoded, and a
	 * place chosen in LocationSelectMapA.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    	 super.onActivityResult(requestCode, resultCode, intent);

         //オンライン音声認識
        if (requestCode == SpeechRecognitionHelper.VOICE_RECOGNITION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> candidates = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if ( candidates.size() > 0 ) {
            	Log.i("ONSEI_RESULT" , candidates.size() +"" );
            	// Only the first (best) recognition candidate is searched. For example, ["駅",
            	// "えき"] searches "駅".
            	StringBuilder sb = new StringBuilder();
            	sb.append(candidates.get(0));
            	Log.i("ONSEI_RESULT" , sb.toString());
            	if ( !sb.toString().equals("")) {

                    // Final so the dialog buttons and the delayed runnable can pass the same text
                    // to OnseiAsyncHttpRequest.
                    final String val = sb.toString();

                	AlertDialog.Builder dialog = new AlertDialog.Builder(MyFacilityAddA.this);
                	dialog.setTitle(R.string.msg_speech_text);
                	dialog.setMessage(val);

                	dialog.setPositiveButton(R.string.confirm_ok, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						OnseiAsyncHttpRequest asyncexec = new OnseiAsyncHttpRequest();
    						asyncexec.execute(val);
    					}
                	});

                	dialog.setNegativeButton(R.string.confirm_cancel, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    					}
                	});
                	// Retry restarts recognition, whose answer comes back through this method
                	// again.
                	dialog.setNeutralButton(R.string.confirm_retry, new DialogInterface.OnClickListener() {
    					@Override
    					public void onClick(DialogInterface dialog, int which) {
    						SpeechRecognitionHelper.run(MyFacilityAddA.this , 0);
    					}
                	});
                	dialog.setCancelable(true);
                	dialog.create();

                	// show() returns the created dialog, whose message view only exists after
                	// showing; its text is enlarged to 30 so the recognized words are easy to
                	// check.
                	final Dialog dlg = dialog.show();
                	final TextView textView = (TextView ) dlg.findViewById( android.R.id.message );
                	textView.setTextSize(30);

                	// 5秒後に確認ダイアログが残っていれば自動で検索を実行
                	Handler hdr = new Handler();
                	  // If the user already tapped OK, Cancel or Retry within the 5000 ms, the
                	  // dialog is no longer showing and no second search starts. Otherwise it is
                	  // cancelled and the search runs as if OK were pressed.
                	  hdr.postDelayed(new Runnable() {
                		    public void run() {
                		    	if ( dlg != null && dlg.isShowing() ) {
                		    		dlg.cancel();
                		    		OnseiAsyncHttpRequest asyncexec = new OnseiAsyncHttpRequest();
                		    		asyncexec.execute(val);
                		    	}
                		    }
                		  }, 5000);
            	}
            }
        }
        else if ( requestCode == REQ_CODE_LOCATION_SELECT && resultCode == 1 ) {
		    // LocationSelectMapA replies with name, lat and lon extras; these fill the field and
		    // center the map at AppBean.ZOOM_DEFAULT.
		    Bundle extra = intent.getExtras();
	    	String name = extra.getString("name");
	    	double lat = extra.getDouble("lat");
	    	double lon = extra.getDouble("lon");

	    	facility_text.setText(name);
	    	clear_button.setVisibility(View.VISIBLE);

	    	LatLng location = new LatLng(lat, lon);
	    	googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,  AppBean.ZOOM_DEFAULT));
		}
    }

    /**
     * オンライン音声認識
     */
    class OnseiAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

    	/**
    	 * Set only for UnknownHostException. Other I/O or JSON failures leave it false, so the
    	 * user sees the not-found toast instead of the network dialog.
    	 */
    	private boolean network_error = false;
    	private ProgressDialog prdialog = null;

    	/**
    	 * Kept from the first argument so onPostExecute can match it against the returned
    	 * addresses and show it in the field.
    	 */
    	private String location_name = null;

    	private List<AddressResult> addressList = null;

    	public OnseiAsyncHttpRequest() {
    		super();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean ret = false;

			StringBuilder jsonsb = new StringBuilder();
			HttpURLConnection ucon = null;

			try {

				// The query combines AppBean.GEOCODING_URL, a locality component fixed to 横浜市, and
				// the spoken text, each encoded as UTF-8.
				location_name = arg0[0];

				StringBuilder sb = new StringBuilder();
				sb.append(AppBean.GEOCODING_URL);
				sb.append("&components=locality:" + URLEncoder.encode("横浜市", "utf-8"));
				sb.append("&address=" + URLEncoder.encode( location_name, "utf-8"));

				String url_str = sb.toString();
				Log.i("GEOCODING_URL" , url_str);

				URL url = new URL(url_str);

				try {
					ucon = (HttpURLConnection) url.openConnection();
					// Read timeout 10 s, connect timeout 15 s; expiry raises an IOException,
					// handled by the catch blocks below.
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					// Lines are joined without separators, which is enough for parsing the body as
					// one JSON document.
					BufferedReader br = new BufferedReader(new InputStreamReader(
							ucon.getInputStream()));

					String line = null;
					while ((line = br.readLine()) != null) {
						jsonsb.append(line);
					}
				} finally {
					if (ucon != null)
						ucon.disconnect();
				}

				JSONObject json = new JSONObject(jsonsb.toString());
				// Only status "OK" counts; any other status leaves addressList null and ret false,
				// which leads to the not-found toast.
				if ( json.getString("status").equals("OK")) {

					addressList = new ArrayList<AddressResult>();

					JSONArray json_ary = json.getJSONArray("results");
					if ( json_ary != null && json_ary.length() > 0 ) {

						// Each result adds its formatted_address and geometry.location lat and
						// lng, in response order.
						for( int i = 0; i < json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							String address = obj.getString("formatted_address");
							double lat = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
							double lon = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

							AddressResult address_result = new AddressResult();
							address_result.setLat(lat);
							address_result.setLon(lon);
							address_result.setAddress(address);
							addressList.add(address_result);

						}

					}
					// True even for an empty results array; onPostExecute checks the list size
					// separately.
					ret = true;
				}

			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(MyFacilityAddA.this);
			dlg.setIndeterminate(false);
			// Not cancelable, so back presses do not close the spinner while the request runs.
			dlg.setCancelable(false);
			dlg.setMessage("検索中...");
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (prdialog != null) {
				prdialog.dismiss();
			}

			if (!network_error) {
				// The results are copied into parallel arrays so they can be passed as Intent
				// extras.
				if (result && addressList != null && addressList.size() > 0 ) {

					removeConfirmedMarker();

					int i = 0;
					double[] lats = new double[addressList.size()];
					double[] lons = new double[addressList.size()];
					String[] addresses = new String[addressList.size()];
					for (AddressResult address_result : addressList) {
						lats[i] = address_result.getLat();
						lons[i] = address_result.getLon();
						addresses[i] = address_result.getAddress();
						i++;
					}
			    	// With one match, it is used only if its address contains the spoken text:
			    	// "Central Park" in "Central Park, City" fills the field and moves the camera,
			    	// while no match shows the not-found toast.
			    	if(  i == 1 ) {
			    		if(  addresses[0].indexOf(location_name) != -1) {
			    			facility_text.setText(location_name);
			    			clear_button.setVisibility(View.VISIBLE);

			    			LatLng location = new LatLng(lats[0], lons[0]);
			    			googlemap.moveCamera(CameraUpdateFactory.newLatLngZoom(location,  AppBean.ZOOM_DEFAULT));
			    		}
			    		else {
			            	Toast.makeText(MyFacilityAddA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
			    		}
			    	}
			    	else {
			    		// With two or more matches, all of them plus the spoken text go to
			    		// LocationSelectMapA; the choice returns under REQ_CODE_LOCATION_SELECT.
			    		Intent intent = new Intent(MyFacilityAddA.this, LocationSelectMapA.class );
			    		intent.putExtra("lats", lats);
			    		intent.putExtra("lons" , lons);
			    		intent.putExtra("addresses" , addresses );
			    		intent.putExtra("input_str" , location_name);
			    		startActivityForResult(intent, REQ_CODE_LOCATION_SELECT);
			    	}
				}
				else {
	            	Toast.makeText(MyFacilityAddA.this, R.string.error_notfound, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				// Reached only for UnknownHostException in doInBackground.
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(MyFacilityAddA.this);
				error_dialog.show();
			}
		}
	}

    class FacilityInsertAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

    	/**
    	 * Here every caught exception sets this flag, so any failure, including a bad response
    	 * body, shows the network error dialog.
    	 */
    	private boolean network_error = false;
    	private ProgressDialog prdialog = null;

    	/**
    	 * The four request values are kept so onPostExecute can return them to the caller.
    	 */
    	private String lat;
    	private String lon;
    	private String facility_nm;
    	private String attr;

    	public FacilityInsertAsyncHttpRequest() {
    		super();
		}

		@Override
		protected Boolean doInBackground(String... arg0) {
			boolean ret = false;

			StringBuilder jsonsb = new StringBuilder();
			HttpURLConnection ucon = null;

			try {

				// Expects name, latitude, longitude and attribute code, in that order.
				facility_nm = arg0[0];
				lat = arg0[1];
				lon = arg0[2];
				attr = arg0[3];

				StringBuilder sb = new StringBuilder();
				sb.append(AppBean.API_SERVER_URL);
				sb.append("FacilityServlet");
				sb.append("?type=2" );
				sb.append("&user_id=" + userId );
				// Only the name is URL-encoded; the coordinates arrive as String.valueOf output of
				// doubles.
				sb.append("&facility_nm=" + URLEncoder.encode( facility_nm, "UTF-8"));
				sb.append("&lat=" + lat);
				sb.append("&lon=" + lon);
				sb.append("&facility_attr=" + attr);

				URL url = new URL(sb.toString());

				try {
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					BufferedReader br = new BufferedReader(new InputStreamReader(
							ucon.getInputStream()));

					String line = null;
					while ((line = br.readLine()) != null) {
						jsonsb.append(line);
					}
				} finally {
					if (ucon != null)
						ucon.disconnect();
				}

				// Success requires the JSON field result to equal "1"; any other value leaves ret
				// false.
				JSONObject json = new JSONObject(jsonsb.toString());
				String result_str = json.getString("result");
				if ( result_str != null && result_str.equals("1")) {
					ret = true;
				}

			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(MyFacilityAddA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			dlg.setMessage("処理中...");
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (prdialog != null) {
				prdialog.dismiss();
			}

			if (!network_error) {
				// A false result without a network error closes the spinner and leaves the screen
				// open with no message.
				if (result) {
					// In mode "1" the coordinates are parsed back into doubles and returned with
					// the name under result code 1. In other modes the activity finishes without
					// setting a result here.
					if ( editFlg.equals("1")) {
						Intent intent = getIntent();
						intent.putExtra("lat", Double.parseDouble(lat));
						intent.putExtra("lon", Double.parseDouble(lon));
						intent.putExtra("name", facility_nm );
						setResult(1, intent);
					}
					MyFacilityAddA.this.finish();
				}
			}
			else {
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(MyFacilityAddA.this);
				error_dialog.show();
			}
		}
	}

    /**
     * ジオコード検索
     */
    class GeocodingAsyncHttpRequest extends AsyncTask<String, Void, Boolean> {

    	/**
    	 * Set only for UnknownHostException; other failures show the location-search error toast.
    	 */
    	private boolean network_error = false;
    	private ProgressDialog prdialog = null;

    	private List<AddressResult> addressList = null;

    	/**
    	 * The display name from the autocomplete entry, stored as auto_address on success.
    	 */
    	String input_name = null;


    	@Override
		protected Boolean doInBackground(String... arg0) {
			boolean ret = false;

			StringBuilder jsonsb = new StringBuilder();
			HttpURLConnection ucon = null;

			try {

				input_name = arg0[0];
				// Unlike the speech search, this query has no locality component and sends only
				// the address text.
				String location_name = arg0[1];

				StringBuilder sb = new StringBuilder();
				sb.append(AppBean.GEOCODING_URL);
				sb.append("&address=" + URLEncoder.encode( location_name, "utf-8"));

				String url_str = sb.toString();
				Log.i("GEOCODING_URL" , url_str);

				URL url = new URL(url_str);

				try {
					ucon = (HttpURLConnection) url.openConnection();
					ucon.setReadTimeout(10000);
					ucon.setConnectTimeout(15000);
					ucon.setRequestMethod("GET");
					ucon.setDoOutput(true);
					ucon.setDoInput(true);

					BufferedReader br = new BufferedReader(new InputStreamReader(
							ucon.getInputStream()));

					String line = null;
					while ((line = br.readLine()) != null) {
						jsonsb.append(line);
					}
				} finally {
					if (ucon != null)
						ucon.disconnect();
				}

				// Parsed the same way as in OnseiAsyncHttpRequest: status must be "OK", and each
				// result becomes an AddressResult.
				JSONObject json = new JSONObject(jsonsb.toString());
				if ( json.getString("status").equals("OK")) {

					addressList = new ArrayList<AddressResult>();

					JSONArray json_ary = json.getJSONArray("results");
					if ( json_ary != null && json_ary.length() > 0 ) {

						for( int i = 0; i < json_ary.length(); i++) {
							JSONObject obj = json_ary.getJSONObject(i);
							String address = obj.getString("formatted_address");
							double lat = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lat");
							double lon = obj.getJSONObject("geometry").getJSONObject("location").getDouble("lng");

							AddressResult address_result = new AddressResult();
							address_result.setLat(lat);
							address_result.setLon(lon);
							address_result.setAddress(address);

							addressList.add(address_result);

						}

					}
					ret = true;
				}

			} catch (UnknownHostException e) {
				network_error = true;
				Log.e("ERROR", e.toString());
			} catch (IOException e) {
				Log.e("ERROR", e.toString());
			} catch (Exception e) {
				Log.e("ERROR", e.toString());
			}
			return ret;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialog dlg = new ProgressDialog(MyFacilityAddA.this);
			dlg.setIndeterminate(false);
			dlg.setCancelable(false);
			// The progress message comes from a string resource instead of a literal.
			dlg.setMessage(getResources().getText(R.string.lbl_search_loading));
			dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dlg.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					cancel(true);
					dialog.dismiss();
				}
			});
			prdialog = dlg;
			prdialog.show();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (prdialog != null) {
				prdialog.dismiss();
			}

			if (!network_error) {
				// Only the first result is used: with three results, index 0 supplies auto_lat and
				// auto_lon.
				if (result && addressList != null && addressList.size() > 0 ) {

					// Only stores the values; nothing on screen changes until the set button in
					// the dialog reads them.
					auto_address = input_name;
					auto_lat = addressList.get(0).getLat();
					auto_lon = addressList.get(0).getLon();
				}
				else {
	            	Toast.makeText(MyFacilityAddA.this, R.string.error_text_location_search, Toast.LENGTH_SHORT).show();
				}
			}
			else {
				NetworkErrorDialog error_dialog = NetworkErrorDialog.newInstatnce(MyFacilityAddA.this);
				error_dialog.show();
			}
		}
	}

}
