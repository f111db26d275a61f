/*
 * Lets the user search for an address and returns the chosen one to the starting activity as an
 * activity result. Every edit of the search field longer than two characters that differs from the
 * last searched term schedules an autocomplete request 800 ms later, and each newer keystroke
 * cancels the pending one. Predictions fill a RecyclerView. Picking one returns it directly or,
 * when it has a place ID, first fetches its coordinates from the place-details endpoint. On
 * success the result intent carries a Location parcelable and an address string; back navigation
 * returns RESULT_CANCELED with no data.
 */
package com.obvalin.utility.placeapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.model.subtask.Location;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Map;

/**
 * <p>
 * Handles the user's address search request. This class is invoked from its caller
 * class as a contract and returns the picked address as its result.
 */
public class PlaceSearchActivity extends BaseActivity implements PlaceSearchAdapter.OnItemListener, TextWatcher, View.OnClickListener {

    private RecyclerView rvSearchList;
    private AppCompatEditText etSearch;
    private AppCompatImageButton ivDelete;
    private TextView tvNoSearchResults;
    /**
     * Replaced as a whole by onListRefreshed, never edited in place, and may become null after an
     * empty or failed search.
     */
    private ArrayList<Predictions> predictionList;
    private PlaceSearchAdapter placeSearchAdapter;
    private LinearLayout llSearch, llAddressListParent;
    private RelativeLayout rlNoSearchResult;
    private View vLogoSeperator;
    /**
     * searchHandler and searchRunnable debounce typing: the same runnable is removed and reposted
     * on each edit, so only the last edit in an 800 ms window triggers a request.
     */
    private Handler searchHandler;
    private Runnable searchRunnable;
    /**
     * The term most recently sent to onSearchUpdate. It is set when the runnable fires, before the
     * request completes, so a term is not searched again, ignoring case, until the text changes to
     * something else.
     */
    private String lastSearch = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_search);
        initViews();
    }

    /**
     * Fields must be bound here before any text-change callback runs, since afterTextChanged
     * relies on searchHandler and searchRunnable.
     */
    private void initViews() {
        predictionList = new ArrayList<>();
        rvSearchList = findViewById(R.id.rvSearchList);
        etSearch = findViewById(R.id.etSearch);
        ivDelete = findViewById(R.id.ivDelete);
        llSearch = findViewById(R.id.llSearch);
        rlNoSearchResult = findViewById(R.id.rlNoSearchResult);
        tvNoSearchResults = findViewById(R.id.tvNoSearchResults);
        vLogoSeperator = findViewById(R.id.vLogoSeperator);
        llAddressListParent = findViewById(R.id.llAddressListParent);
        vLogoSeperator.setVisibility(View.GONE);
        rvSearchList.setVisibility(View.VISIBLE);
        rlNoSearchResult.setVisibility(View.GONE);
        llSearch.setVisibility(View.INVISIBLE);
        etSearch.addTextChangedListener(this);
        Utils.setOnClickListener(this, ivDelete, findViewById(com.supervisorapp.agent.R.id.llBack));
        placeSearchAdapter = new PlaceSearchAdapter(this, predictionList);
        rvSearchList.setLayoutManager(new LinearLayoutManager(this));
        rvSearchList.setAdapter(placeSearchAdapter);
        // Reads the field's text at the moment the runnable fires, not when it was posted, so it
        // always searches the latest text.
        searchRunnable = () -> onSearchUpdate(lastSearch = Utils.get(etSearch));
        searchHandler = new Handler();
        etSearch.requestFocus();
    }

    @Override
    public void onBackPressed() {
        // No data intent is set, so callers must treat a cancelled result as "nothing picked".
        setResult(Activity.RESULT_CANCELED);
        Transition.exit(this);
    }

    @Override
    public void onAddressSelected(Predictions model) {
        // A prediction without a place ID is returned as it stands. One with an ID needs a details
        // request first so its coordinates can be filled in before returning.
        if (Utils.hasData(model.getPlaceID()))
            getPlaceDetails(model);
        else onSearchPicked(model);
    }

    private Map<String, String> getSearchRequest(String searchTerm) {

        // Builds the autocomplete query from the term, the current location in LocationUtils and
        // the fleet's map config. Provider keys follow the same rules as in the place-details
        // request below, and skip_cache is added only here.
        MapConfig mapConfig = AppManager.getInstance().getFleetInfo().getMapConfig();
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("text", searchTerm)
                .add("currentlatitude", LocationUtils.LATITUDE)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(this))
                .add("currentlongitude", LocationUtils.LONGITUDE);
        if (mapConfig != null) {
            builder.add("skip_cache", mapConfig.getJungleMap().getSkip_cache());
            builder.add("fm_token", mapConfig.getJungleMap().getAndroid_fm_key());
            builder.add("options", mapConfig.getType());

            // Map provider: 1 = HERE, 2 = Google, 3 = Mapbox
            if (mapConfig.getType() == 1) {
                builder.add("app_id", mapConfig.getHereMap().getAppId());
                builder.add("app_code", mapConfig.getHereMap().getAppCode());

            } else if (mapConfig.getType() == 2) {
                if (Utils.hasData(mapConfig.getGoogleMap().getClientId()) && Utils.hasData(mapConfig.getGoogleMap().getSignature())) {
                    builder.add("client_id", mapConfig.getGoogleMap().getClientId());
                    builder.add("signature", mapConfig.getGoogleMap().getSignature());
                } else
                    builder.add("api_key", mapConfig.getGoogleMap().getApiKey());
            } else if (mapConfig.getType() == 3) {
                builder.add("access_token", mapConfig.getMapBox().getAccessToken());
            }
        }
        return builder.build().getMap();
    }

    /*
    Call web api and fetch data on searched text in autocomplete request
     */

    private void onSearchUpdate(String searchKey) {
        // When this returns true a snackbar has already been shown and no request is sent.
        if (isInternetAndMapKeyNotAvailable())
            return;
        // llSearch is shown while the request is in flight, and each outcome below sets it back to
        // INVISIBLE.
        llSearch.setVisibility(View.VISIBLE);
        rvSearchList.setVisibility(View.VISIBLE);
        llAddressListParent.setVisibility(View.VISIBLE);
        rlNoSearchResult.setVisibility(View.GONE);
        vLogoSeperator.setVisibility(View.GONE);

        RestClient.getJungleMapsApi().getAddressFromJunglePlaceApi(getSearchRequest(searchKey)).enqueue(new ResponseResolver<AutoComplete>(this, false, true) {
            @Override
            public void success(AutoComplete autoComplete) {
                llSearch.setVisibility(View.INVISIBLE);
                try {
                    // With no predictions, the no-results panel replaces the list and names the
                    // term. If no_results_for reads X and the key is "abcd", the text becomes "X
                    // abcd".
                    if (Utils.hasData(autoComplete.getPredictions()))
                        onListRefreshed(autoComplete.getPredictions());
                    else {
                        rvSearchList.setVisibility(View.GONE);
                        llAddressListParent.setVisibility(View.GONE);
                        rlNoSearchResult.setVisibility(View.VISIBLE);
                        tvNoSearchResults.setText(String.format("%s %s", getString(R.string.no_results_for), searchKey));
                        onListRefreshed(null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.snackBar(PlaceSearchActivity.this, getString(R.string.some_error_occurred));
                }
            }

            @Override
            public void failure(APIError error) {
                llSearch.setVisibility(View.INVISIBLE);
                rvSearchList.setVisibility(View.GONE);
                Utils.snackBar(PlaceSearchActivity.this, error.getMessage());
                onListRefreshed(null);
            }
        });
    }

    /**
     * Null and empty lists are treated alike: the separator is GONE and the delete button is
     * INVISIBLE. Both become visible only when at least one prediction exists.
     */
    private void onListRefreshed(ArrayList<Predictions> predictionList) {
        this.predictionList = predictionList;
        vLogoSeperator.setVisibility((predictionList != null && !predictionList.isEmpty()) ? View.VISIBLE : View.GONE);
        ivDelete.setVisibility((predictionList == null || predictionList.isEmpty()) ? View.INVISIBLE : View.VISIBLE);
        // The adapter already exists after initViews, so the usual path hands the new list to
        // refreshAdapterDataSet.
        if (placeSearchAdapter == null) {
            placeSearchAdapter = new PlaceSearchAdapter(this, predictionList);
            rvSearchList.setAdapter(placeSearchAdapter);
        } else
            placeSearchAdapter.refreshAdapterDataSet(predictionList);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /*
    search runnable to run after some delay so as to reduces API call load
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Any pending search is cancelled first, so text of one or two characters never leaves a
        // stale request queued.
        searchHandler.removeCallbacks(searchRunnable);
        // Only text longer than two characters triggers a search. At one or two characters the
        // current list stays as it is, and empty text clears it.
        if (s.toString().length() > 2) {
            // If the text matches lastSearch, ignoring case, nothing is posted. For example,
            // retyping "Park" after searching "park" sends no request.
            if (!lastSearch.equalsIgnoreCase(Utils.get(etSearch)) && searchHandler != null && searchRunnable != null)
                searchHandler.postDelayed(searchRunnable, 800L);
        } else if (s.toString().isEmpty())
            onListRefreshed(null);
    }

    @Override
    public void onClick(View v) {
        // llBack's id comes from a different R class than ivDelete's, so both imports must stay in
        // step with the layout.
        int id = v.getId();
        if (id == R.id.ivDelete) {
            onDeleteSearch();
        } else if (id == com.supervisorapp.agent.R.id.llBack) {
            onBackPressed();
        }
    }

    /*
    Delete searched text from edittext
     */
    private void onDeleteSearch() {
        // setText("") also fires afterTextChanged with empty text, which cancels any pending
        // search and clears the list. The explicit onListRefreshed call below repeats that
        // clearing.
        vLogoSeperator.setVisibility(View.GONE);
        etSearch.setText("");
        onListRefreshed(null);
    }

    /*
    If internet is not available or map key is empty, show snackbar for respective condition
     */
    private boolean isInternetAndMapKeyNotAvailable() {
        // Connectivity is checked first, so when offline only the not-connected message appears.
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, getString(R.string.not_connected_to_internet_text));
            return true;
        }
        // The Google key is required here whatever provider type the map config names; a missing
        // map or an empty key blocks both searches and place lookups.
        com.obvalin.model.Map map = AppManager.getInstance().getFleetInfo().getMap();
        if (map == null || Utils.isEmpty(map.getGoogleKey())) {
            Utils.snackBar(this, getString(R.string.google_map_key_is_empty));
            return true;
        }
        return false;
    }


    private Map<String, String> getPlaceDetailsRequest(Predictions predictions) {
        MapConfig mapConfig = AppManager.getInstance().getFleetInfo().getMapConfig();
        // Requests details for one place ID and always sends the fleet's Google key. The remaining
        // provider keys are chosen by map type, as in the search request, but without skip_cache
        // or options.
        CommonParams.Builder builder = new CommonParams.Builder()
                .add("placeId", predictions.getPlaceID())
                .add("api_key", AppManager.getInstance().getFleetInfo().getMap().getGoogleKey())
                .add("currentlatitude", LocationUtils.LATITUDE)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(this))
                .add("currentlongitude", LocationUtils.LONGITUDE);
        if (mapConfig != null) {
            builder.add("fm_token", mapConfig.getJungleMap().getAndroid_fm_key());
            // Map provider: 1 = HERE, 2 = Google, 3 = Mapbox
            if (mapConfig.getType() == 1) {
                builder.add("app_id", mapConfig.getHereMap().getAppId());
                builder.add("app_code", mapConfig.getHereMap().getAppCode());

            } else if (mapConfig.getType() == 2) {
                if (Utils.hasData(mapConfig.getGoogleMap().getClientId()) && Utils.hasData(mapConfig.getGoogleMap().getSignature())) {
                    builder.add("client_id", mapConfig.getGoogleMap().getClientId());
                    builder.add("signature", mapConfig.getGoogleMap().getSignature());
                } else
                    builder.add("api_key", mapConfig.getGoogleMap().getApiKey());
            } else if (mapConfig.getType() == 3) {
                builder.add("access_token", mapConfig.getMapBox().getAccessToken());
            }
        }
        return builder.build().getMap();
    }

    /*
    Call web API to get latitude and longitude details when auto-complete address is selected
     */
    private void getPlaceDetails(Predictions predictions) {
        if (isInternetAndMapKeyNotAvailable())
            return;
        // The keyboard is hidden after a 200 ms delay on a new Handler, so it runs after the tap
        // on the list item has been handled.
        new Handler().postDelayed(() -> Utils.hideSoftKeyboard(PlaceSearchActivity.this, etSearch), 200);
        llSearch.setVisibility(View.VISIBLE);
        RestClient.getJungleMapsApi().getPlaceDetailsFromPlaceID(getPlaceDetailsRequest(predictions)).enqueue(new ResponseResolver<PlaceDetails>(this, true, true) {
            @Override
            public void success(PlaceDetails placeDetails) {
                // Coordinates are taken from the first result's geometry and written into the
                // prediction before it is returned.
                predictions.setLatLng(placeDetails.getResultData().getResults().get(0).getGeometry().getLocation().getLatLng());
                onSearchPicked(predictions);
            }

            @Override
            public void failure(APIError error) {
                llSearch.setVisibility(View.INVISIBLE);
                onListRefreshed(null);
            }
        });
    }

    /*
    When user selects any auto-complete location address, get address and its latitude, longitude
    */
    private void onSearchPicked(Predictions model) {
        llSearch.setVisibility(View.INVISIBLE);
        Bundle b = new Bundle();
        String address = model.getAddress();
        // The name is prefixed when both fields have data and the address does not already contain
        // it. For name "Central Park" and address "New York, NY", the result is "Central Park, New
        // York, NY".
        if (Utils.hasData(address) && Utils.hasData(model.getName()) && !address.contains(model.getName()))
            address = model.getName() + ", " + address;
        // The Location is keyed by Location's class name and the text by "address"; callers must
        // read them with these same keys.
        b.putParcelable(Location.class.getName(), model.getLocation());
        b.putString("address", address);
        Intent intent = new Intent();
        intent.putExtras(b);
        // The result must be set before Transition.exit so the caller receives RESULT_OK with this
        // intent.
        setResult(Activity.RESULT_OK, intent);
        Transition.exit(this);
    }
}
