package com.obvalin.retrofit2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.obvalin.appdata.Config;
import com.obvalin.structure.BaseApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the {@link ApiInterface} clients. Every client talks to the server that
 * {@link Config#getServerUrl(Context)} names at the time of the call, so a change of server
 * takes effect on the next request.
 */
public class RestClient {

    private static final long TIMEOUT_SECONDS = 60;
    private static final long LOCATION_TIMEOUT_SECONDS = 30;

    /** Replies reach their callbacks on the main thread, as Retrofit does on Android. */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    private static OkHttpClient httpClient;
    private static OkHttpClient locationHttpClient;
    private static final Map<String, ApiInterface> apis = new HashMap<>();
    private static Context lastContext;

    public static ApiInterface getApiInterface(Context context) {
        return getApi("api", serverUrl(context), getHttpClient());
    }

    /**
     * The client for background location uploads: shorter timeouts and no retry, since the next
     * upload carries the same points again.
     */
    public static ApiInterface getApiInterfaceForLocationUpdate(Context context) {
        return getApi("location", serverUrl(context), getLocationHttpClient());
    }

    /**
     * The client for the map endpoints (directions, search, geocode, reverse search), on the same
     * server setting as the rest of the API.
     */
    public static ApiInterface getJungleMapsApi() {
        Context context = BaseApplication.get() != null ? BaseApplication.get() : lastContext;
        return getApi("maps", serverUrl(context), getHttpClient());
    }

    private static String serverUrl(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            lastContext = app != null ? app : context;
        }
        String url = Config.getServerUrl(context);
        return url.endsWith("/") ? url : url + "/";
    }

    private static synchronized ApiInterface getApi(String kind, String baseUrl, OkHttpClient client) {
        String key = kind + "|" + baseUrl;
        ApiInterface api = apis.get(key);
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .callbackExecutor(MAIN_THREAD::post)
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().setLenient().create()))
                    .build()
                    .create(ApiInterface.class);
            apis.put(key, api);
        }
        return api;
    }

    private static synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .build();
        }
        return httpClient;
    }

    private static synchronized OkHttpClient getLocationHttpClient() {
        if (locationHttpClient == null) {
            locationHttpClient = getHttpClient().newBuilder()
                    .connectTimeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .readTimeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .writeTimeout(LOCATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(false)
                    .build();
        }
        return locationHttpClient;
    }
}
