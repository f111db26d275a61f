/*
 * Requests a driving route between two coordinates from the map backend and hands the result back
 * asynchronously through ApiCallBack. apiDirections builds the request from the fleet's map
 * configuration and the two points, sends it with Retrofit's enqueue, and converts the reply into
 * DirectionData.Data. The two public methods wrap it: one turns the first path's encoded points
 * into a PolylineOptions, the other passes the first path on unchanged. An empty body, a
 * conversion error and a transport error are each reported through a single onFailure call with a
 * readable message. getInstance keeps one lazily created instance, which holds no state of its
 * own.
 */
package com.obvalin.utility.apis;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GAPIDirections {

    private static GAPIDirections gapiDirections;

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static GAPIDirections getInstance() {
        if (gapiDirections == null)
            gapiDirections = new GAPIDirections();
        return gapiDirections;
    }

    // Credentials for the configured map provider: 1 = HERE, 2 = Google, 3 = Mapbox
    private static HashMap<String, Object> getMapTypeParam(MapConfig mapConfig) {
        // Only the active provider's credential keys are returned. Any other type value gives an
        // empty map, so the request then carries no provider credentials. For Google, client_id
        // and signature are sent only when both have data; otherwise api_key is sent alone.
        HashMap<String, Object> params = new HashMap<>();
        if (mapConfig.getType() == 1) {
            params.put("app_id", mapConfig.getHereMap().getAppId());
            params.put("app_code", mapConfig.getHereMap().getAppCode());
        } else if (mapConfig.getType() == 2) {
            if (Utils.hasData(mapConfig.getGoogleMap().getClientId()) && Utils.hasData(mapConfig.getGoogleMap().getSignature())) {
                params.put("client_id", mapConfig.getGoogleMap().getClientId());
                params.put("signature", mapConfig.getGoogleMap().getSignature());
            } else {
                params.put("api_key", mapConfig.getGoogleMap().getApiKey());
            }
        } else if (mapConfig.getType() == 3) {
            params.put("access_token", mapConfig.getMapBox().getAccessToken());
        }
        return params;
    }


    private void apiDirections(Context context, LatLng source, LatLng destination, ApiCallBack<DirectionData.Data> apiCallBack) {
        MapConfig mapConfig = AppManager.getInstance().getFleetInfo(context).getMapConfig();
        // The points array always holds two objects, source first and destination second, with
        // coordinates as strings, e.g. [{"lat":"12.9","lng":"77.6"},{"lat":"13.0","lng":"77.7"}].
        JSONArray postObjectArr = new JSONArray();
        try {
            JSONObject obj1 = new JSONObject();
            obj1.put("lat", String.valueOf(source.latitude));
            obj1.put("lng", String.valueOf(source.longitude));
            postObjectArr.put(obj1);
            JSONObject obj2 = new JSONObject();
            obj2.put("lat", String.valueOf(destination.latitude));
            obj2.put("lng", String.valueOf(destination.longitude));
            postObjectArr.put(obj2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.e("points==", "Point array==" + postObjectArr);
        HashMap<String, Object> params = new HashMap<>();
        params.put("points", postObjectArr);
        params.put("driving_mode", "car");
        params.put("offering", 1);

        params.put("type", Dependencies.getChannel(context));
        // Without a map config the request carries only points, driving_mode, offering and type.
        // If reading the nested config throws, the exception is printed and the request is still
        // sent with whatever keys were added before the throw.
        if (mapConfig != null) {
            try {
                params.put("options", mapConfig.getType());
                params.putAll(getMapTypeParam(mapConfig));
                params.put("fm_token", mapConfig.getJungleMap().getAndroid_fm_key());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        RestClient.getJungleMapsApi().getJungleMapsDirectionApi(params).enqueue(new Callback<BaseModel>() {
            @Override
            public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                // A missing body, as with an error status, is reported as "no data found" rather
                // than as the server's message.
                if (response.body() != null) {
                    try {
                        DirectionData.Data data = response.body().toResponseModel(DirectionData.Data.class);
                        // onDataObtained runs inside this try, so an exception thrown by the
                        // receiving callback is also caught here. For example, an empty path list
                        // in the wrappers below ends up reported through onFailure with the body's
                        // message.
                        apiCallBack.onDataObtained(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        apiCallBack.onFailure(response.body().getMessage());
                    }
                } else apiCallBack.onFailure(context.getString(R.string.no_data_found));
            }

            @Override
            public void onFailure(Call<BaseModel> call, Throwable t) {
                // Transport failures are split by connectivity: when the device is online the
                // throwable's message is used, with a generic error text as the fallback; when
                // offline, the not-connected text is used.
                if (NetworkUtils.isDeviceOnline(context))
                    apiCallBack.onFailure(Utils.assign(t.getMessage(), context.getString(R.string.some_error_occurred)));
                else
                    apiCallBack.onFailure(context.getString(R.string.not_connected_to_internet_text));
            }
        });
    }


    public void getPolyLineOptionsFromDirection(Context context, LatLng source, LatLng destination, ApiCallBack<PolylineOptions> apiCallBack) {
        apiDirections(context, source, destination, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data userInfoBean) {
                // Only the first path is drawn; its encoded point string is decoded into an
                // ordered list of coordinates.
                List<LatLng> arr = MapUtils.decodeDirectionsPolyline(userInfoBean.getPaths().get(0).getPoints());
                PolylineOptions options = new PolylineOptions().width(8.0f).color(ContextCompat.getColor(context, R.color.accent));
                // Each consecutive pair is added as a segment. For points A, B, C the options
                // receive A, B, B, C. A list with fewer than two points adds nothing, and an empty
                // polyline is still delivered.
                for (int i = 0; i < arr.size() - 1; i++) {
                    options.add(new LatLng(arr.get(i).latitude, arr.get(i).longitude),
                            new LatLng(arr.get(i + 1).latitude, arr.get(i + 1).longitude));
                }
                apiCallBack.onDataObtained(options);
            }

            @Override
            public void onFailure(String message) {
                apiCallBack.onFailure(message);
            }
        });
    }

    public void getPathFromDirection(Context context, LatLng source, LatLng destination, ApiCallBack<DirectionData.Path> apiCallBack) {
        apiDirections(context, source, destination, new ApiCallBack<DirectionData.Data>() {
            @Override
            public void onDataObtained(DirectionData.Data userInfoBean) {
                // Only the first path is passed on; any alternative paths in the reply are
                // dropped.
                apiCallBack.onDataObtained(userInfoBean.getPaths().get(0));
            }

            @Override
            public void onFailure(String message) {
                apiCallBack.onFailure(message);
            }
        });
    }
}
