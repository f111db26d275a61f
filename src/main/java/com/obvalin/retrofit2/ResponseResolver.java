/*
 * Adapts a Retrofit callback into two hooks, success and failure, which subclasses implement. A
 * 2xx reply with a body whose status is one of the success codes goes to success. Every other
 * outcome becomes an APIError and passes through resolveFailure, which does the session and
 * message side effects and then always calls failure. A 2xx reply with a non-success status is
 * built by fromBody, a non-2xx reply by fromErrorBody, and a thrown error by onFailure, which maps
 * the throwable's class to a code. The loader flag links the constructor, which may open the
 * dialog, to both callbacks, which close it first.
 */
package com.obvalin.retrofit2;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.structure.BaseApplication;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Turns a Retrofit reply into {@link #success} or {@link #failure}.
 * <p>Body statuses 200, 210, 410 and 501 are successes (the callers read the status there);
 * every other status, an HTTP error, a network error (411) or an unreadable reply (413) is a
 * failure. Status 101 also ends the session. Optionally shows the progress dialog while the call
 * runs, and the error message on failure (a message the server marks for showing, 201, in a
 * dialog); an expired plan (401) is always shown.</p>
 */
public abstract class ResponseResolver<T extends BaseResponse> implements Callback<T> {

    private static final String TAG = ResponseResolver.class.getSimpleName();

    private final Activity activity;
    private final boolean showError;
    /**
     * Set only when showLoader really displayed the dialog, so hideLoader dismisses only a dialog
     * this resolver opened.
     */
    private boolean loaderShown;

    public ResponseResolver(Activity activity) {
        this(activity, false, false);
    }

    public ResponseResolver(Activity activity, Boolean showLoading) {
        this(activity, showLoading, false);
    }

    public ResponseResolver(Activity activity, Boolean showLoading, Boolean showError) {
        this.activity = activity;
        this.showError = showError != null && showError;
        // Both flags are Boolean wrappers, so null is read as false. The dialog opens in the
        // constructor, so the resolver should be created right before the call is enqueued.
        if (showLoading != null && showLoading) showLoader();
    }

    protected abstract void success(T t);

    protected abstract void failure(APIError error);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        // Runs before any branch, so every outcome closes the dialog, including the early return
        // for success.
        hideLoader();
        APIError error;
        if (response.isSuccessful()) {
            T body = response.body();
            // A 2xx reply that carries no body is reported as a parse error, not as a success.
            if (body == null) {
                error = new APIError(Codes.StatusCode.PARSING_ERROR.getStatusCode(),
                        describe(Constants.StatusDescription.PARSING_ERROR, null));
            } else if (isSuccess(body.getStatus())) {
                success(body);
                return;
            } else {
                error = fromBody(body);
            }
        } else {
            error = fromErrorBody(response);
        }
        resolveFailure(error);
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        hideLoader();
        // A cancelled call ends quietly: the loader is hidden, but nothing is shown and failure is
        // not called.
        if (call != null && call.isCanceled()) return;
        Log.e(TAG, "onFailure: " + t);

        int statusCode;
        Constants.StatusDescription description;
        // The parse types are tested before IOException because Gson's MalformedJsonException
        // extends IOException and would otherwise fall into the network branch.
        if (t instanceof JsonParseException || t instanceof IllegalStateException
                || t instanceof NumberFormatException || t instanceof com.google.gson.stream.MalformedJsonException) {
            statusCode = Codes.StatusCode.PARSING_ERROR.getStatusCode();
            description = Constants.StatusDescription.PARSING_ERROR;
        } else if (t instanceof IOException) {
            statusCode = Codes.StatusCode.NETWORK_ERROR.getStatusCode();
            description = describeNetworkError((IOException) t);
        } else {
            statusCode = 900;
            description = Constants.StatusDescription.RUNTIME_ERROR;
        }
        // The throwable's own message is used only when the description has no text.
        resolveFailure(new APIError(statusCode, describe(description, t.getMessage())));
    }

    private static boolean isSuccess(int status) {
        Codes.StatusCode code = Codes.StatusCode.get(status);
        // Matches on enum constants, so any status that the lookup does not turn into one of these
        // four counts as a failure.
        return code == Codes.StatusCode.ACTION_COMPLETE
                || code == Codes.StatusCode.AVAIBALITY_STATUS_CHANGED
                || code == Codes.StatusCode.PICK_UP_INCOMPLETE
                || code == Codes.StatusCode.TASK_DELETED;
    }

    private void resolveFailure(APIError error) {
        int statusCode = error.getStatusCode();
        // This branch shows no message. It prefers this resolver's activity and otherwise the one
        // AppManager holds. An exception here is only logged, so failure is still reached.
        if (statusCode == Codes.StatusCode.INVALID_ACCESS_TOKEN.getStatusCode()) {
            try {
                AppManager appManager = AppManager.getInstance();
                appManager.invalidateSession(activity != null ? activity : appManager.getActivity(), true);
            } catch (Exception e) {
                Log.e(TAG, "invalidateSession: " + e.getMessage());
            }
        } else if (statusCode == Codes.StatusCode.SHOW_ERROR_MESSAGE.getStatusCode() && showError
                || statusCode == Codes.StatusCode.BILLING_PLAN_EXPIRED.getStatusCode()) {
            if (canShow()) Utils.showAlertDialog(activity, error.getMessage());
        } else if (showError && canShow()) {
            Utils.snackBar(activity, error.getMessage());
        }
        // Called after the side effects on every path, including after the session is invalidated.
        failure(error);
    }

    /**
     * An app-level failure inside a 2xx reply: the body's fields (message, data, app_id) with
     * the body status as the status code.
     */
    private static APIError fromBody(BaseResponse body) {
        try {
            Gson gson = new Gson();
            // The body is turned into a JSON tree and given a statusCode field, so that Gson fills
            // APIError from the same field names. If anything fails, only the status and message
            // are kept.
            JsonObject json = gson.toJsonTree(body).getAsJsonObject();
            json.addProperty("statusCode", body.getStatus());
            return gson.fromJson(json, APIError.class);
        } catch (Exception e) {
            return new APIError(body.getStatus(), body.getMessage());
        }
    }

    /**
     * A non-2xx reply: its JSON error body when there is one, with the body status or else the
     * HTTP code as the status code.
     */
    private APIError fromErrorBody(Response<T> response) {
        String message = null;
        try {
            // An OkHttp response body can be read only once, so the raw text is taken a single
            // time and parsed from that string.
            String raw = response.errorBody() != null ? response.errorBody().string() : null;
            JsonElement element = raw == null ? null : JsonParser.parseString(raw);
            if (element != null && element.isJsonObject()) {
                JsonObject json = element.getAsJsonObject();
                // A status is added only when neither statusCode nor code holds a nonzero number.
                // For example, the body {"status":"0"} on an HTTP 500 reply gets statusCode 500,
                // because a zero status counts as missing.
                if (!hasNumber(json, "statusCode") && !hasNumber(json, "code")) {
                    json.addProperty("statusCode", hasNumber(json, "status")
                            ? json.get("status").getAsInt() : response.code());
                }
                APIError error = new Gson().fromJson(json, APIError.class);
                // An error body that parses but gives an APIError that reports itself empty falls
                // through to the generic HTTP error below.
                if (error != null && !error.isEmptyObject()) return error;
            }
        } catch (Exception e) {
            Log.e(TAG, "error body: " + e.getMessage());
        }
        // The HTTP reason phrase is only the fallback text, used when the localized HTTP error
        // description is unavailable.
        if (!Utils.isEmpty(response.message())) message = response.message();
        return new APIError(response.code(), describe(Constants.StatusDescription.HTTP_ERROR, message));
    }

    private static boolean hasNumber(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || !value.isJsonPrimitive()) return false;
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        // Zero counts as absent. A string must parse strictly as an int, so "abc" or "2.5" gives
        // false.
        if (primitive.isNumber()) return primitive.getAsInt() != 0;
        if (primitive.isString()) {
            try {
                return Integer.parseInt(primitive.getAsString()) != 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private Constants.StatusDescription describeNetworkError(IOException e) {
        // String.valueOf turns a null message into "null", so the contains checks below cannot
        // throw.
        String message = String.valueOf(e.getMessage()).toLowerCase();
        Context context = getContext();
        // The device-offline test comes first, so any I/O error while offline reads as no
        // internet, whatever its type.
        if (context != null && !NetworkUtils.isDeviceOnline(context)) return Constants.StatusDescription.NO_INTERNET;
        if (e instanceof UnknownHostException) return Constants.StatusDescription.NO_HTTP_RESPONSE;
        if (e instanceof SocketTimeoutException) {
            // A timeout whose message mentions "connect" is read as a connect timeout; any other
            // timeout is read as a socket read or write timeout.
            return message.contains("connect") ? Constants.StatusDescription.CONNECTION_TIMED_OUT
                    : Constants.StatusDescription.SOCKET_TIMED_OUT;
        }
        if (e instanceof ConnectException) return Constants.StatusDescription.CONNECTION_REFUSED;
        if (e instanceof SSLException) return Constants.StatusDescription.SSL_HANDSHAKE_FAILED;
        if (message.contains("connection reset")) return Constants.StatusDescription.CONNECTION_RESET_BY_PEER;
        if (e instanceof EOFException || message.contains("unexpected end of stream"))
            return Constants.StatusDescription.UNEXPECTED_END_OF_STREAM;
        return Constants.StatusDescription.NO_HTTP_RESPONSE;
    }

    /**
     * The description's text, or {@code fallback} when it has none or cannot be read.
     */
    private String describe(Constants.StatusDescription description, String fallback) {
        // Any exception in the lookup is swallowed, and fallback is returned, which may itself be
        // null.
        try {
            Context context = getContext();
            if (context != null) {
                String text = description.getMessage(context);
                if (!Utils.isEmpty(text)) return text;
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    private Context getContext() {
        // Without an activity, the application context is still enough to look up texts and check
        // connectivity.
        return activity != null ? activity : BaseApplication.get();
    }

    private boolean canShow() {
        // Dialogs and snackbars need a live activity; a finishing one is skipped.
        return activity != null && !activity.isFinishing();
    }

    private void showLoader() {
        if (!canShow()) return;
        loaderShown = true;
        // The dialog must be shown on the main thread, so a resolver built on another thread posts
        // the call there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ProgressDialog.show(activity);
        } else {
            activity.runOnUiThread(() -> ProgressDialog.show(activity));
        }
    }

    private void hideLoader() {
        if (!loaderShown) return;
        // Cleared before dismissing, so a second callback does nothing.
        loaderShown = false;
        ProgressDialog.dismiss();
    }
}
