/*
 * Lets the user choose a location by panning a map or through place search, then returns its
 * coordinates and address text to the caller. The starting point comes from the obvalin_latitude
 * and obvalin_longitude extras, or from LocationUtils defaults when both are zero. The address
 * label is filled from the extras or by reverse geocoding through MapUtils.getGAPIAddress. Once
 * the map is ready, a MapStateListener clears the address when the map is touched. When the map
 * settles, it reads the camera target into currentLatLng and geocodes it, except when the move
 * came from a place-search result. "Pick this location" returns currentLatLng, the label text and
 * position.
 */
package com.obvalin.activities.addNewTask;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.mapfiles.LocationDialogs;
import com.obvalin.mapfiles.MapStateListener;
import com.obvalin.mapfiles.TouchableMapFragment;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.Map;
import com.obvalin.model.subtask.Location;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.placeapi.PlaceSearchActivity;

/**
 * Lets the user pick an address on the map or via place search
 */
public class GetAddress extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Static, so one value is shared by every instance. It is set in onCreate, after a place
     * search, and whenever the map settles after a drag.
     */
    public static LatLng currentLatLng;
    private Button btnPickThisLocation;
    private TextView tvAddress;
    private GoogleMap map;
    /**
     * Tells the next onMapSettled to keep the searched address and coordinates, then clears
     * itself. It starts true, so the first settle before any touch leaves the initial point and
     * address as they are.
     */
    private boolean isFromPlaceAutoComplete = true;
    private String TAG = GetAddress.class.getName();
    /**
     * Read only for edited tasks and 0 otherwise; it is handed back unchanged in the result.
     */
    int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);

        btnPickThisLocation = (Button) findViewById(R.id.btnPickThisLocation);
        btnPickThisLocation.setOnClickListener(this);
        tvAddress = (TextView) findViewById(R.id.tvAddress);
        tvAddress.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSearchAddressActivity();
                    }
                });

        findViewById(com.supervisorapp.agent.R.id.llBack).setOnClickListener(this);
        TextView title = (TextView) findViewById(R.id.title);
        Bundle carriedBundle = getIntent().getExtras();
        if (carriedBundle != null) {
            String address_type = carriedBundle.getString("address_type");
            if (carriedBundle.getBoolean("is_edit_task")) {
                position = carriedBundle.getInt("position");
            }
            if (!Utils.isEmpty(address_type)) {
                switch (address_type) {
                    case "pickup":
                        title.setText(Restring.getString(this, R.string.pickup_address));
                        break;
                    case "delivery":
                        title.setText(Restring.getString(this, R.string.delivery_address));
                        break;
                    default:
                        title.setText(Restring.getString(this, R.string.address));
                }
            }
            // Both coordinates at exactly 0.0 count as "no location". This includes missing keys,
            // because getDouble then returns 0.0. In that case the LocationUtils constants are
            // used.
            if (carriedBundle.getDouble("obvalin_latitude") == 0.0
                    && carriedBundle.getDouble("obvalin_longitude") == 0.0)
                currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            else
                currentLatLng = new LatLng(carriedBundle.getDouble("obvalin_latitude"), carriedBundle
                        .getDouble("obvalin_longitude"));
            tvAddress.setText(Utils.assign(carriedBundle.getString("address")));
            // An empty address triggers a reverse geocode, and the pick button is shown only once
            // text arrives. On failure the label stays empty.
            if (tvAddress.getText().toString().isEmpty()) {
                MapUtils.getGAPIAddress(this, currentLatLng, new ApiCallBack<String>() {
                    @Override
                    public void onDataObtained(String result) {
                        if (tvAddress != null) {
                            tvAddress.setText(result);
                            managePickLocationVisibility();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                    }

                });
            } else {
                managePickLocationVisibility();
            }
        }
        // The map loads asynchronously, so onMapReady runs later and uses the currentLatLng set
        // above.
        checkLocationRequirements();
        initializeMap();
        setStrings();
    }

    private void setStrings() {
        btnPickThisLocation.setText(Restring.getString(this, R.string.pick_this_location));
    }

    /**
     * This method loads the map asynchronously
     */
    private void initializeMap() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * If Google Play services is unavailable, its error alert is shown; otherwise the location
     * settings alert is shown.
     */
    private void checkLocationRequirements() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (status != ConnectionResult.SUCCESS) {
            Log.e("Google Play Service", "=" + status);
            new LocationDialogs().showGooglePlayErrorAlert(this);
        } else {
            new LocationDialogs().showLocationSettingsAlert(this);
        }
    }

    /**
     * Place search opens only when the fleet's map config has a non-empty Google key. Request code
     * 550 is the one onActivityResult handles.
     */
    public void startSearchAddressActivity() {
        FleetInfo fInfo = AppManager.getInstance().getFleetInfo();
        Map map = fInfo.getMap();
        if (map != null && !Utils.isEmpty(map.getGoogleKey())) {
            Transition.transitForResult(this, PlaceSearchActivity.class, 550, null);
        } else {
            Utils.snackBar(this, getString(R.string.google_map_key_is_empty));
        }
    }

    /**
     * The pick button is visible only while the label holds an address, so an empty address is
     * never returned.
     */
    private void managePickLocationVisibility() {
        if (tvAddress.getText() != null && !tvAddress.getText().equals("")) {
            btnPickThisLocation.setVisibility(View.VISIBLE);
        } else {
            btnPickThisLocation.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the map to the location picked from place search
     *
     * @param searchLatLng LatitudeLongitude of the address selected by the user
     */
    private void moveMap(final LatLng searchLatLng, final String address) {
        // Posts to the UI thread, because the label and camera may only be changed there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchLatLng != null) {
                    // A non-empty address sets the skip flag. The settle that follows
                    // animateCamera then keeps the searched text instead of replacing it with a
                    // geocoded one.
                    isFromPlaceAutoComplete = Utils.isEmpty(address) ? false : true;
                    if (isFromPlaceAutoComplete) {
                        tvAddress.setText(address);
                        managePickLocationVisibility();
                    }
                    LatLng latLng = new LatLng(searchLatLng.latitude, searchLatLng.longitude);
                    map.animateCamera(CameraUpdateFactory.newLatLng(latLng));
                }
            }
        });
    }


    /**
     * Asks for coarse and fine location with request code 1. Its result decides whether the
     * my-location layer is switched on.
     */
    private boolean checkLocationPermissions() {
        String[] permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION"};
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString
                (this, R.string.please_grant_permission_location_text), 1);
    }

    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Back always reports RESULT_CANCELED with an empty bundle, so the caller gets no location.
     */
    private void performBackAction() {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(new Bundle());
        setResult(RESULT_CANCELED, resultIntent);
        Transition.exit(this);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // Returns the static currentLatLng, the label text and the position that was passed
            // in.
            case R.id.btnPickThisLocation:
                Intent resultIntent = new Intent();
                Bundle resultBundle = new Bundle();
                resultBundle.putParcelable("selected_latlng", currentLatLng);
                resultBundle.putString("selected_address", tvAddress.getText().toString());
                resultBundle.putInt("position", position);
                resultIntent.putExtras(resultBundle);
                setResult(RESULT_OK, resultIntent);
                Transition.exit(this);
                break;
            case com.supervisorapp.agent.R.id.llBack:
                performBackAction();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results from place search (550) are handled here. A result is used only when it has
        // both a non-empty address and a Location parcel.
        if (requestCode == 550) {
            if (resultCode == RESULT_OK) {
                btnPickThisLocation.setVisibility(View.GONE);
                Bundle carriedBundle = data.getExtras();
                if (carriedBundle != null) {
                    String address = carriedBundle.getString("address");
                    Location location = carriedBundle.getParcelable(Location.class.getName());
                    if (location != null && !Utils.isEmpty(address)) {
                        currentLatLng = location.getLatLng();
                        moveMap(currentLatLng, address);
                        Log.e(TAG, "address :: " + address);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        final TouchableMapFragment mapFragment = (TouchableMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        if (map != null) {
            // Zoom and tilt are turned off, so the user can only pan; the camera opens on the
            // starting point at zoom level 17.
            map.getUiSettings().setZoomGesturesEnabled(false);
            map.getUiSettings().setZoomControlsEnabled(false);
            if (checkLocationPermissions()) {
                try {
                    // The SecurityException is caught in case location permission is not actually
                    // held when the layer is enabled.
                    map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            map.getUiSettings().setTiltGesturesEnabled(false);
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17));

            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng clickedLatLng) {
                    Log.e("arg0", "=" + clickedLatLng);
                }
            });

            // Returning true consumes marker clicks, so the map's default marker behaviour does
            // not run.
            map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return true;
                }
            });

            new MapStateListener(map, mapFragment, this) {
                @Override
                public void onMapTouched() {
                    // Clearing the label hides the pick button during a drag, so an address for
                    // the old position cannot be returned for the new one.
                    tvAddress.setText("");
                    isFromPlaceAutoComplete = false;
                    Log.e(TAG, "On Map Touched");
                    managePickLocationVisibility();

                }

                @Override
                public void onMapReleased() {
                    // Map is released
                    Log.e("Map released", "===");
                }

                @Override
                public void onMapUnsettled() {
                    Log.e("Map unsettled", "===");
                }

                @Override
                public void onMapSettled() {
                    // After a search the flag is consumed once. Any other settle takes the camera
                    // target as the new point and geocodes it. If geocoding fails, the label stays
                    // empty and the button stays hidden.
                    if (isFromPlaceAutoComplete) {
                        isFromPlaceAutoComplete = false;
                    } else {
                        currentLatLng = map.getCameraPosition().target;
                        MapUtils.getGAPIAddress(GetAddress.this, currentLatLng, new ApiCallBack<String>() {
                            @Override
                            public void onDataObtained(String result) {
                                if (tvAddress != null) {
                                    tvAddress.setText(result);
                                    managePickLocationVisibility();
                                }
                            }

                            @Override
                            public void onFailure(String error) {
                            }

                        });
                    }
                }
            };
        }
    }

}
