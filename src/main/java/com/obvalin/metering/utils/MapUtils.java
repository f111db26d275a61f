/*
 * Geographic helpers: distances between two points in meters, kilometres or miles computed by
 * Location.distanceTo, decoding of an encoded polyline string into LatLng points, and an
 * asynchronous reverse address lookup. The lookup builds its query map in getSearchRequest from
 * the fleet's map configuration, enqueues it on the REST client and reports the resulting address
 * or an error text to an ApiCallBack, usually with a snackbar too. The distance helpers catch
 * exceptions and return 0, so a failure looks the same as two identical points.
 */
package com.obvalin.metering.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.util.Base64;

import com.google.android.gms.maps.model.LatLng;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.model.jungleworks.MapConfig;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;
import com.obvalin.utility.apis.ApiCallBack;
import com.obvalin.utility.apis.BaseModel;
import com.obvalin.utility.placeapi.Predictions;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MapUtils {

    private static final String TAG = MapUtils.class.getName();

    /** returns distance between two lat lngs in meters */
    public static double distanceInMeters(LatLng fromLocation, LatLng toLocation) {
        try {
            // The Location objects only carry coordinates for distanceTo; the provider string is a
            // label and does not affect the result.
            Location fromLoc = new Location("locationA");
            fromLoc.setLatitude(fromLocation.latitude);
            fromLoc.setLongitude(fromLocation.longitude);

            Location toLoc = new Location("locationA");
            toLoc.setLatitude(toLocation.latitude);
            toLoc.setLongitude(toLocation.longitude);

            // distanceTo yields a float in meters, widened to double on return.
            return fromLoc.distanceTo(toLoc);
        } catch (Exception e) {
            // A null LatLng throws NullPointerException above and ends here with a result of 0.
            e.printStackTrace();
            return 0;
        }
    }

    /** returns distance between two lat lngs in km */
    public static double distanceInKM(LatLng fromLocation, LatLng toLocation)  {
        try {
            // Division of a double by 1000, so 2500 m gives 2.5 km.
            return distanceInMeters(fromLocation, toLocation) /1000;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** returns distance between two lat lngs in miles */
    public static double distanceInMiles(LatLng fromLocation, LatLng toLocation) {
        try {
            // One kilometre is about 0.621371 miles, so 10 km gives 6.21371 miles.
            return distanceInKM(fromLocation, toLocation) * .621371;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /** returns distance between two locations in meters */
    public static double distanceInMeters(Location fromLoc, Location toLoc) {
        double distance = 0;
        try {
            // If either location is null, distanceTo is skipped and 0 is returned without an
            // exception.
            if(fromLoc != null && toLoc != null)
                distance = fromLoc.distanceTo(toLoc);
        } catch (Exception e) {
            e.printStackTrace();
            return distance;
        }
        return distance;
    }

    /**
     * Sign a URL with a given crypto key
     * Note that this URL must be properly URL-encoded
     * @param data data
     * @param key google key
     * @return signature
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws InvalidKeyException InvalidKeyException
     */
    private static String generateGoogleSignature(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
        // convert the key from 'web safe' base 64 to binary
        String keyString = key.replace('-', '+');
        keyString = keyString.replace('_', '/');
        byte[] keyBytes = Base64.decode(keyString, Base64.DEFAULT);
        // sign the request
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        byte[] rawHmac = mac.doFinal(data.getBytes());
        // base 64 encode the binary signature
        String signature = Base64.encodeToString(rawHmac, Base64.DEFAULT);
        // convert the signature to 'web safe' base 64
        signature = signature.replace('+', '-');
        signature = signature.replace('/', '_');
        return signature;
    }


    /**
     * Method to decode polyline points
     * */
    public static List<LatLng> decodeDirectionsPolyline(String poly) {
        // An empty input string returns this list empty because the loop never runs.
        List<LatLng> poly1 = new ArrayList<>();
        // index walks the string once; lat and lng accumulate deltas because each point is encoded
        // as an offset from the previous one.
        int index = 0, len = poly.length();
        int lat = 0, lng = 0;

        while (index < len) {
            int b, shift = 0, result = 0;
            // Each character minus 63 carries 5 data bits plus a continuation flag 0x20; chunks
            // are combined least significant first until a chunk below 0x20 ends the value.
            do {
                // A truncated string makes charAt run past the end and throw
                // StringIndexOutOfBoundsException, which is not caught here.
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            // The low bit holds the sign: result 4 gives +2, while result 3 gives ~1, which is -2.
            int dlat = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lat += dlat;

            shift = 0;
            result = 0;
            do {
                b = poly.charAt(index++) - 63;
                result |= (b & 0x1f) << shift;
                shift += 5;
            } while (b >= 0x20);
            int dlng = ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
            lng += dlng;

            // Values are integers scaled by 1e5, so an accumulated 3712345 becomes 37.12345
            // degrees.
            LatLng p = new LatLng((double) lat / 1E5, (double) lng / 1E5);
            poly1.add(p);
        }
        return poly1;
    }


    /**
     * Builds the reverse-search query: the point, a fixed zoom of 18 and offering of 1, the
     * channel from Dependencies, then map-config keys that depend on the configured type.
     */
    private static Map<String, String> getSearchRequest(Context context, LatLng latLng) {
        MapConfig mapConfig = AppManager.getInstance().getFleetInfo().getMapConfig();

        CommonParams.Builder builder = new CommonParams.Builder()
                .add("lat", String.valueOf(latLng.latitude))
                .add("lng", String.valueOf(latLng.longitude))
                .add("zoom", 18)
                .add("offering", 1)
                .add("type", Dependencies.getChannel(context));

        // With no map config only the base parameters are sent.
        if (mapConfig != null) {
            builder.add("fm_token", mapConfig.getJungleMap().getAndroid_fm_key());
            builder.add("options", mapConfig.getType());

            // Type 1 adds getHereMap keys, type 2 getGoogleMap keys, type 3 the getMapBox token;
            // any other type adds only fm_token and options.
            if (mapConfig.getType() == 1) {
                builder.add("app_id", mapConfig.getHereMap().getAppId());
                builder.add("app_code", mapConfig.getHereMap().getAppCode());
            } else if (mapConfig.getType() == 2) {
                // Client id and signature are sent only when both have data; otherwise the request
                // falls back to api_key alone.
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

    /**
     * Looks up an address for latLng and hands it to callback; context must be an Activity,
     * because every error path casts it for a snackbar.
     */
    public static void getGAPIAddress(final Context context, LatLng latLng, final ApiCallBack<String> callback) {
        // When offline the method shows a snackbar and returns without calling callback at all.
        if (!NetworkUtils.isDeviceOnline(context)) {
            Utils.snackBar((Activity) context, context.getString(R.string.not_connected_to_internet_text));
            return;
        }
        try {
            // enqueue is asynchronous, so the result reaches callback later through onResponse or
            // onFailure, never before this method returns.
            RestClient.getJungleMapsApi().getJungleMapsSearchReverse(getSearchRequest(context, latLng)).enqueue(new Callback<BaseModel>() {
                @Override
                public void onResponse(Call<BaseModel> call, Response<BaseModel> response) {
                    // Retrofit leaves body null for unsuccessful HTTP responses, which are
                    // reported as no data found.
                    if (response.body() != null) {
                        try {
                            // Converts the generic BaseModel into Predictions; a failed conversion
                            // falls into the catch below and reports the server's message.
                            Predictions predictions = response.body().toResponseModel(Predictions.class);
                            // An empty address counts as no data, not as success.
                            if (callback != null && !Utils.isEmpty(predictions.getAddress()))
                                callback.onDataObtained(predictions.getAddress());
                            else if (callback != null)
                                callback.onFailure(context.getString(R.string.no_data_found));
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null)
                                callback.onFailure(response.body().getMessage());
                            Utils.snackBar((Activity) context, response.body().getMessage());
                        }
                    } else {
                        if (callback != null)
                            callback.onFailure(context.getString(R.string.no_data_found));
                        Utils.snackBar((Activity) context, context.getString(R.string.no_data_found));
                    }
                }

                @Override
                public void onFailure(Call<BaseModel> call, Throwable t) {
                    Utils.snackBar((Activity) context, context.getString(R.string.some_error_occurred));
                    if (callback != null)
                        callback.onFailure(context.getString(R.string.some_error_occurred));
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null)
                callback.onFailure(context.getString(R.string.some_error_occurred));
            Utils.snackBar((Activity) context, context.getString(R.string.some_error_occurred));
        }
    }
}
