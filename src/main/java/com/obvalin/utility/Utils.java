/*
 * Static helpers shared by the app's screens: input validation and reading or flagging EditText
 * fields, string and number conversion, snackbars and dialogs, and intents that open the dialer,
 * SMS, email, browser and navigation apps. openNavigationApp is the main chain: it checks MIUI
 * permission, shows a one-time floating-icon tutorial, picks a travel mode from the fleet's
 * transport type, then opens Google Maps or Waze, and each app falls back to the other or to a
 * browser URL. Three static fields hold state across calls: a cached money DecimalFormat, a cached
 * country list and the time of the last accepted click.
 */
package com.obvalin.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.mukesh.countrypicker.Country;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.FloatingIconTutorialDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.plugin.MaterialEditText;
import com.obvalin.services.GeanieView;
import com.obvalin.utility.mi.MIUIUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String TAG = "Utils";
    /**
     * Created lazily and shared by both getMoneyDecimalFormat overloads, so whichever overload
     * runs first fixes the pattern for the rest of the process.
     */
    private static DecimalFormat decimalFormatMoney;
    /**
     * Filled on the first getCountryList call with the dial-code overrides applied, then returned
     * as is on later calls.
     */
    private static List<Country> countryList;
    /**
     * Elapsed-realtime stamp of the last click that isClickable let through; shared by every
     * caller in the process.
     */
    private static long lastClickTime;

    public static boolean isEmailValid(String text) {
        if (text == null) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(text).matches();
    }

    public static boolean isUrlValid(String text) {
        if (text == null) {
            return false;
        }
        return Patterns.WEB_URL.matcher(text).matches();
    }

    /**
     * The length check runs before the regex, so "12345" (5 chars) and a 15-char string fail even
     * if Patterns.PHONE would accept them; 6 to 14 characters, inclusive, are allowed.
     */
    public static boolean isValidPhoneNumber(CharSequence number) {
        if (null == number) {
            return false;
        }

        if (number.length() < 6 || number.length() > 14) {
            return false;
        }

        return Patterns.PHONE.matcher(number).matches();
    }

    /**
     * Accepts 4 to 25 letters, digits, underscores or hyphens, e.g. "ab_1" passes and "ab.1"
     * fails; userName must be non-null because it goes straight to Pattern.matcher.
     */
    public static boolean isValidUserName(String userName) {
        Pattern pattern;
        Matcher matcher;
        final String USERNAME_PATTERN = "^[A-Za-z0-9_-]{4,25}$";
        pattern = Pattern.compile(USERNAME_PATTERN);
        matcher = pattern.matcher(userName);
        return matcher.matches();
    }

    public static void bindFocusChangeListener(EditText... editTextArray) {
        for (EditText editText : editTextArray) {
            focusChangeAction(editText);
        }
    }

    /**
     * The listener clears the error both when the field gains focus and when it loses it, so a
     * message set by setErrorOn vanishes as soon as focus moves.
     */
    private static void focusChangeAction(EditText editText) {
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                editText.setError(null);
            }
        });
    }

    /**
     * Focus is requested first so the error popup is shown on this field; a blank or
     * whitespace-only message is swapped for the shared "cannot be left blank" text, which is read
     * through AppManager's current activity.
     */
    public static void setErrorOn(EditText editText, String errorMessage) {
        editText.requestFocus();
        if (errorMessage.trim().equals("")) {
            editText.setError(Restring.getString(AppManager.getInstance().getActivity(), R.string.field_cannot_be_left_blank));
        } else {
            editText.setError(errorMessage);
        }
    }

    private static void setErrorOn(EditText editText) {
        setErrorOn(editText, "");
    }

    /**
     * Stops at the first blank field, so only that one gets an error and focus; returns true if
     * any field was blank, false for no fields.
     */
    public static boolean areEmpty(EditText... editTextArray) {

        boolean result = false;

        for (EditText editText : editTextArray) {

            if (editText.getText().toString().trim().isEmpty()) {
                setErrorOn(editText);
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean isEmpty(EditText editText) {
        return isEmpty(editText, "");
    }

    public static boolean isEmpty(String text) {
        // Also treats the literal text "null" as empty, since values may arrive as that string;
        // whitespace-only strings count as empty.
        return text == null || text.isEmpty() || text.trim().isEmpty() || text.equals("null");
    }

    /**
     * Exact, case-sensitive equals against each comparator; with no comparators it returns false,
     * and text must be non-null.
     */
    public static boolean isOrEqualTo(String text, String... comparators) {
        for (String comparator : comparators) {
            if (text.equals(comparator)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(List list) {
        return (list == null || list.isEmpty());
    }

    /**
     * Reads the trimmed text through get, so "   " counts as empty; on empty it sets an error (the
     * default message when errorMessage is blank) and returns true.
     */
    public static boolean isEmpty(EditText editText, String errorMessage) {
        String text = get(editText);
        boolean result;
        if (!text.isEmpty()) {
            result = false;
        } else {
            setErrorOn(editText, errorMessage);
            result = true;
        }
        return result;
    }

    private static String extractNumber(String strNumber) {
        // Strips spaces, brackets and hyphens before the number goes into a tel: or smsto: URI,
        // e.g. "(12) 345-67" becomes "1234567"; other characters such as "+" stay.
        return strNumber.replaceAll(" ", "").replaceAll("\\(", "").replace(")", "").replace("-", "");
    }

    public static String capitaliseWords(String sentence) {
        if (sentence == null) {
            return "";
        }
        // Splitting on single spaces yields empty tokens for runs of spaces; they are dropped, so
        // "a  b" comes back as "A B".
        try {
            String words[] = sentence.split(" ");
            ArrayList<String> arrayList = new ArrayList<String>();
            for (String word : words) {
                word = word.trim();
                if (word.length() > 0) {
                    String firstLetter = Character.toString(word.charAt(0));
                    // replaceFirst takes the first letter as a regex, so a first character such as
                    // "(" makes it throw; the catch below then returns the sentence unchanged.
                    arrayList.add(word.replaceFirst(firstLetter, firstLetter.toUpperCase()));
                }
            }
            return android.text.TextUtils.join(" ", arrayList);
        } catch (Throwable e) {
        }
        return sentence;
    }

    /**
     * Hiding needs the window token of the focused view; with no focused view or no token it
     * returns without doing anything.
     */
    public static void hideSoftKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            return;
        }
        IBinder binder = view.getWindowToken();
        if (binder == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(binder, 0);
    }

    public static void showSoftKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            // toggleSoftInput toggles: if the keyboard is already shown this call hides it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null or empty text gives defaultText, or "" when that is null too; the literal "null" is
     * routed through assign(defaultText), e.g. ("null", "N/A") gives "N/A" and ("null", null)
     * gives "".
     */
    public static String assign(String text, String defaultText) {

        if (text == null || text.isEmpty()) {

            if (defaultText == null) {
                text = "";
            } else {
                text = defaultText;
            }
        } else if (text.equals("null")) {
            text = assign(defaultText);
        }
        return text;
    }

    /**
     * Same as the two-argument form, except the value that triggers the default is compare instead
     * of the literal "null".
     */
    public static String assign(String text, String compare, String defaultText) {

        if (text == null || text.isEmpty()) {

            if (defaultText == null) {
                text = "";
            } else {
                text = defaultText;
            }
        } else if (text.equals(compare)) {
            text = assign(defaultText);
        }

        return text;
    }

    public static String assign(String text) {
        // Maps null, "[]" (any case) and "null" to "", so an empty JSON array or a null written as
        // text shows as blank.
        return (text == null || text.equalsIgnoreCase("[]") || text.equals("null")) ? "" : text;
    }


    public static String get(TextView textView) {
        return textView.getText().toString();
    }

    /**
     * Trims, unlike get(TextView), so leading and trailing spaces never reach validation; a null
     * field reads as "".
     */
    public static String get(EditText editText) {
        if (editText == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    public static String get(MaterialEditText editText) {
        if (editText == null) {
            return "";
        }
        return editText.getText().toString().trim();
    }

    public static String get(EditText... editTextArray) {
        return get(null, editTextArray);
    }

    /**
     * Joins the trimmed texts with the delimiter, then removes the leading copy; with the null
     * delimiter used here, ["ab", "cd"] gives "abcd". The delimiter goes into replaceFirst as a
     * regex.
     */
    private static String get(String delimiter, EditText... editTextArray) {
        if (delimiter == null) {
            delimiter = "";
        }
        String result = "";
        for (EditText editText : editTextArray) {
            String data = Utils.get(editText);
            result = result + delimiter + data;
        }
        return result.replaceFirst(delimiter, "");
    }

    public static int toInt(String text) {
        return toInt(text, -1);
    }

    /**
     * Integer parse first, then a double parse truncated toward zero, so "12.7" gives 12 and
     * "-3.9" gives -3; null or text that is not a number gives def.
     */
    public static int toInt(String text, int def) {
        int result = def;
        if (text != null) {
            try {
                result = Integer.parseInt(text);
            } catch (Exception e) {
                try {
                    result = (int) Double.parseDouble(text);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Null or text that is not a number is caught and gives 0, so 0 cannot be told apart from a
     * real "0".
     */
    public static double toDouble(String _text) {
        double value = 0;
        try {
            value = Double.parseDouble(_text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    public static void openMessagingApplication(Context context, String phoneNumber) {
        // context must be an Activity because of the cast; a failed intent launch is caught and
        // reported in an error snackbar.
        Activity activity = (Activity) context;
        hideSoftKeyboard(activity);
        try {
            AppManager.getInstance().logFirebaseEvent("task_detail_view_message");
            Uri uri = Uri.parse("smsto:" + extractNumber(phoneNumber));
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
            context.startActivity(smsIntent);
        } catch (Exception e) {
            e.printStackTrace();
            snackBar(activity, Restring.getString(context, R.string.some_error_occurred), 0);
        }
    }

    /**
     * A null or empty number does nothing; ACTION_DIAL only fills the dialer and does not place
     * the call, so no call permission is involved.
     */
    public static void openCallDialer(Context context, String phoneNumber) {
        Activity activity = (Activity) context;
        hideSoftKeyboard(activity);
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            try {
                String extractedNumber = extractNumber(phoneNumber);
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + extractedNumber));
                context.startActivity(callIntent);
            } catch (Exception e) {
                e.printStackTrace();
                snackBar(activity, Restring.getString(context, R.string.some_error_occurred), 0);
            }
        }
    }

    /**
     * Tries three targets in order: the Google Maps navigation intent with the given mode; if Maps
     * is missing but Waze is present, a dialog offering Waze; otherwise a browser URL routed from
     * LocationUtils' stored position to the destination.
     */
    private static void openGoogleMapsApp(Context context, LatLng latLng, String navigationMode) {
        Activity activity = (Activity) context;
        hideSoftKeyboard(activity);
        try {
            if (isGoogleMapsInstalled(context)) {
                String uri = "google.navigation:q=" + latLng.latitude + "," + latLng.longitude + "&mode=" + navigationMode;
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setPackage("com.google.android.apps.maps");
                context.startActivity(intent);
                ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
                showFloatingWidgetOnMap(context);
            } else if (isPackageInstalled(context, "com.waze")) {
                new OptionsDialog.Builder((Activity) context)
                        .message(Restring.getString(context, R.string.google_map) + Restring.getString(context, R.string.redirect_to_default_map))
                        .positiveButton(R.string.ok_text)
                        .negativeButton(R.string.cancel_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int requestCode, Bundle arguments) {
                                openWazeApp(context, latLng, navigationMode);
                            }

                            @Override
                            public void performNegativeAction(int requestCode, Bundle arguments) {

                            }
                        }).build().show();
            } else {
                redirectUserToUrl((Activity) context, "http://maps.google.com/maps?saddr=" + LocationUtils.LATITUDE + "," + LocationUtils.LONGITUDE + "&daddr=" + latLng.latitude + "," + latLng.longitude);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure above, including a launch error, falls back to the same browser route as
            // the last branch.
            redirectUserToUrl((Activity) context, "http://maps.google.com/maps?saddr=" + LocationUtils.LATITUDE + "," + LocationUtils.LONGITUDE + "&daddr=" + latLng.latitude + "," + latLng.longitude);
        }
    }

    /**
     * Waze takes only coordinates and navigate=yes; navigationMode is not in its URI and is passed
     * along only for the fallback to Google Maps.
     */
    private static void openWazeApp(Context context, LatLng latLng, String navigationMode) {
        hideSoftKeyboard((Activity) context);
        try {
            if (isPackageInstalled(context, "com.waze")) {
                String uri = "waze://?ll=" + latLng.latitude + "," + latLng.longitude + "&navigate=yes";
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
                showFloatingWidgetOnMap(context);
            } else {
                // If Waze is missing or fails, a confirm dialog offers Google Maps; each hop
                // between apps waits for the user, so the fallbacks cannot loop on their own.
                redirectToDefaultMap(context, "Waze " + Restring.getString(context, R.string.redirect_to_default_map), latLng, navigationMode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            redirectToDefaultMap(context, "Waze " + Restring.getString(context, R.string.redirect_to_default_map), latLng, navigationMode);
        }
    }

    private static boolean isGoogleMapsInstalled(Context context) {
        return isPackageInstalled(context, "com.google.android.apps.maps");
    }

    private static void redirectToDefaultMap(Context context, String message, LatLng latLng, String navigationMode) {
        new OptionsDialog.Builder((Activity) context)
                .message(message)
                .positiveButton(R.string.ok_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle arguments) {
                        openGoogleMapsApp(context, latLng, navigationMode);
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle arguments) {

                    }
                }).build().show();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is absent or hidden from this
     * app, which is read as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Posting to the UI thread lets callers use this from background work; the LENGTH_LONG
     * constant is overridden by a 2500 ms duration. type 1 shows the success color, any other
     * value the error color.
     */
    public static void snackBar(final Activity activity, final String message, final View view, final int type) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG).setDuration(2500);

                    View sbView = snackbar.getView();
                    TextView textView = (TextView) sbView.findViewById(R.id.snackbar_text);
                    textView.setMaxLines(3);
                    textView.setGravity(Gravity.CENTER_HORIZONTAL);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                    }
                    textView.setTextAppearance(activity, R.style.CustomTextAppearance_Light);
                    textView.setTextColor(ContextCompat.getColor(activity, R.color.white));

                    sbView.setBackgroundColor(ContextCompat.getColor(activity, type == 1 ? R.color.snackbar_bg_color_success : R.color.snackbar_bg_color_error));
                    snackbar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void snackBar(Activity activity, String message, int type) {
        try {
            // Anchors the snackbar to the activity's content view, the usual root for a
            // screen-wide message.
            snackBar(activity, message, activity.getWindow().getDecorView().findViewById(android.R.id.content), type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void snackBar(Activity activity, int message, int type) {
        snackBar(activity, activity.getString(message), type);
    }

    public static void snackBar(Activity activity, String message) {
        try {
            snackBar(activity, message, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void snackBar(Activity activity, int message) {
        try {
            snackBar(activity, activity.getString(message), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Splits once at the first match, e.g. ("a:b:c", ':') gives ["a", "b:c"]; no match gives
     * [string, ""] and null gives ["", ""], so callers can always read index 0 and 1.
     */
    public static String[] splitViaFirstCharacter(String string, char character) {
        if (string == null) {
            return new String[]{"", ""};
        }
        int start = string.indexOf(character);
        if (start == -1) {
            return new String[]{string, ""};
        } else {
            return new String[]{string.substring(0, start), string.substring(start + 1, string.length())};
        }
    }

    public static int dpToPx(Context context, float dp) {
        Resources r = context.getResources();
        // applyDimension multiplies by display density and the cast truncates, e.g. 16 dp at
        // density 2.0 gives 32 px and 10.3 dp at 1.5 gives 15.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    public static void adjustCursor(EditText editText) {
        if (editText == null) {
            return;
        }
        // The cursor goes to the length of the trimmed text, so with trailing spaces it lands
        // before them.
        editText.setSelection(get(editText).length());
    }

    public static void setOnClickListener(View.OnClickListener onClickListener, View... views) {
        for (View v : views) {
            v.setOnClickListener(onClickListener);
        }
    }

    public static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
    }

    public static void hideSoftKeyboard(Activity activity, View... edittext) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            for (View v : edittext) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void redirectUserToUrl(Activity activity, String url) {
        if (url == null) {
            return;
        }
        if (url.isEmpty()) {
            return;
        }
        if (activity == null) {
            return;
        }
        boolean http = url.startsWith("http://") || url.startsWith("https://");
        url = (http ? "" : "http://") + url;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            activity.overridePendingTransition(R.anim.right_in, R.anim.left_out);
        } catch (ActivityNotFoundException unf) {
            // Only ActivityNotFoundException is caught, so the user sees a "no app found"
            // snackbar; other launch errors pass to the caller.
            snackBar(activity, Restring.getString(activity, R.string.no_app_found_to_open_the_link), 0);
            unf.printStackTrace();
        }
    }

    public static void openEmailApp(Activity activity, String subject, String toAddress, String message) {
        try {
            hideSoftKeyboard(activity);

            Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Each part is URI-encoded so spaces, "&" or "?" in the subject or body cannot break
            // the mailto query.
            emailIntent.setData(Uri.parse("mailto:" + Uri.encode(toAddress) +
                    "?subject=" + Uri.encode(subject) +
                    "&body=" + Uri.encode(message)));

            activity.startActivity(Intent.createChooser(emailIntent, "Send mail using..."));
        } catch (Exception e) {
            snackBar(activity, Restring.getString(activity, R.string.some_error_occurred));
            e.printStackTrace();
        }
    }

    public static void redirectToDeveloperSetting(Activity activity) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            // Request code 503 comes back to this activity's onActivityResult when the user
            // returns from settings.
            activity.startActivityForResult(i, 503);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case; null and every other value give
     * false.
     */
    public static boolean toBoolean(String boolAsString) {
        try {
            return Boolean.parseBoolean(boolAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static long toLong(String longAsString) {
        try {
            return Long.parseLong(longAsString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Optional leading minus, digits, then an optional dot with digits: "-12.5" passes, while
     * "+3", ".5" and "1e3" fail.
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        return Pattern.matches("-?\\d+(\\.\\d+)?", str);
    }

    public static int getBatteryLevel(Context context) {
        int percent = -1;
        try {
            // A null receiver reads the sticky ACTION_BATTERY_CHANGED broadcast without
            // registering anything; null means none is available yet.
            Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryIntent == null) {
                return -1;
            }

            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            if (level >= 0 && scale >= 0) {
                // Level is scaled to a percent and truncated, e.g. level 3 of scale 5 gives 60; -1
                // is returned when either extra is missing.
                percent = (int) (((float) level / (float) scale) * 100.0f);
            }
        } catch (Exception e) {
        }
        return percent;
    }

    /**
     * Formats seconds as zero-padded fields separated by colons, showing only the largest non-zero
     * unit and everything below it. For 3725: minutes 62, hours 1, then remainders give seconds 5,
     * minutes 2, hours 1, so the result is "01:02:05"; 59 gives "59" and 3600 gives "01:00:00".
     * Weeks roll into years at 52.
     */
    public static String getTimeAsCounter(long mSeconds) {
        long minutes = 0;
        long hours = 0;
        long days = 0;
        long weeks = 0;
        long years = 0;
        long decades = 0;
        long century = 0;
        // Each larger total is derived from the one before and only when that one reaches a full
        // unit, so every count here is a total, not yet a remainder.
        if (mSeconds >= 60) {
            minutes = mSeconds / 60;
        }
        if (minutes >= 60) {
            hours = minutes / 60;
        }
        if (hours >= 24) {
            days = hours / 24;
        }
        if (days >= 7) {
            weeks = days / 7;
        }
        if (weeks >= 52) {
            years = weeks / 52;
        }
        if (years >= 10) {
            decades = years / 10;
        }
        if (decades >= 10) {
            century = decades / 10;
        }

        // Reduce every unit to its remainder, smallest first so the next larger total is still intact
        mSeconds = mSeconds - minutes * 60;
        minutes = minutes - hours * 60;
        hours = hours - days * 24;
        days = days - weeks * 7;
        weeks = weeks - years * 52;
        years = years - decades * 10;
        decades = decades - century * 10;

        String century_str = "";
        if (century > 0) {
            century_str = (century > 9 ? century_str : century_str + "0") + century + ":";
        }
        // Once a higher field is printed, a zero field prints "00:" as a placeholder; before that,
        // zero fields are left out entirely.
        century_str = century_str + (decades > 0 ? ((decades > 9 ? "" : "0") + decades + ":") : century_str.isEmpty() ? "" : "00:");
        century_str = century_str + (years > 0 ? ((years > 9 ? "" : "0") + years + ":") : century_str.isEmpty() ? "" : "00:");
        century_str = century_str + (weeks > 0 ? ((weeks > 9 ? "" : "0") + weeks + ":") : century_str.isEmpty() ? "" : "00:");
        century_str = century_str + (days > 0 ? ((days > 9 ? "" : "0") + days + ":") : century_str.isEmpty() ? "" : "00:");
        century_str = century_str + (hours > 0 ? ((hours > 9 ? "" : "0") + hours + ":") : century_str.isEmpty() ? "" : "00:");
        century_str = century_str + (minutes > 0 ? ((minutes > 9 ? "" : "0") + minutes + ":") : century_str.isEmpty() ? "" : "00:");
        century_str = century_str + (mSeconds > 9 ? "" : "0") + mSeconds;
        Log.e(TAG, "getTimeAsCounter: " + century_str);
        return century_str;
    }

    public static void setText(String text, TextView textView) {
        setText(text, null, null, textView);
    }

    public static void setText(String text, String defaultText, TextView textView) {
        setText(text, null, defaultText, textView);
    }

    /**
     * defaultText decides the path: null uses assign(text), which blanks null, "null" and "[]";
     * otherwise compare picks between the two- and three-argument assign. A null TextView is
     * ignored.
     */
    private static void setText(String text, String compare, String defaultText, TextView textView) {
        if (textView == null) {
            return;
        }
        if (defaultText == null) {
            textView.setText(assign(text));
        } else {
            if (compare == null) {
                textView.setText(assign(text, defaultText));
            } else {
                textView.setText(assign(text, compare, defaultText));
            }
        }
    }

    public static void setEnabled(boolean enabled, View... views) {
        for (View view : views) {
            view.setEnabled(enabled);
        }
    }

    public static void setTextColor(int colorResId, TextView... textViewArray) {
        for (TextView textView : textViewArray) {
            textView.setTextColor(colorResId);
        }
    }

    private static LatLngBounds toBounds(LatLng center, double radiusMeters) {
        LatLngBounds.Builder builder = LatLngBounds.builder();
        builder.include(center);
        return builder.build();
    }

    /**
     * Order matters: each of the first two checks can end the call. The tutorial path calls back
     * into this method once its preference is saved, so navigation goes on after the dialog
     * closes.
     */
    public static void openNavigationApp(Activity activity, LatLng latLng) {
        hideSoftKeyboard(activity);

        if (MIUIUtils.checkForMIUIPermission(activity)) {
            return;
        }

        if (checkForFloatingIcon(activity, latLng)) {
            return;
        }

        // An unknown or missing transport_type turns into -1 before lookup; the matching
        // TransportType supplies the travel-mode string passed to the navigation URI.
        Constants.TransportType transportType = Constants.TransportType.getTransportTypeByCode(toInt(AppManager.getInstance().getFleetInfo().getTransport_type(), -1));
        String navigationMode = transportType.navigationMode;

        Bundle bundle = new Bundle();
        // A stored navigation app of 1 selects Waze; any other value, including an unset one,
        // selects Google Maps, and the choice is logged to analytics.
        if (AppManager.getInstance().getNavigationApp(activity) != 1) {
            openGoogleMapsApp(activity, latLng, navigationMode);
            bundle.putString("navigation_app", "Google Map");
        } else {
            openWazeApp(activity, latLng, navigationMode);
            bundle.putString("navigation_app", "Waze");
        }

        AppManager.getInstance().logFirebaseEvent("task_detail_map_navigation_start", bundle);
    }

    private static void showFloatingWidgetOnMap(Context context) {
        // From API 23 the overlay service starts only when draw-over-apps is granted; older
        // versions start it without a check.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Settings.canDrawOverlays(context)) {
                context.startService(new Intent(context, GeanieView.class));
            }
        } else {
            context.startService(new Intent(context, GeanieView.class));
        }
    }

    /**
     * Returns true when it took over by showing the tutorial. Below API 23 isPermissionGranted
     * stays false, so the tutorial shows there too, but only while the preference is unset.
     */
    private static boolean checkForFloatingIcon(Activity activity, LatLng latLng) {
        boolean isFloatingAlreadyShowed = Prefs.with(activity).getBoolean("is_floating_tutorial_showed", false);
        if (!isFloatingAlreadyShowed) {

            boolean isPermissionGranted = false;
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(activity)) {
                    isPermissionGranted = true;
                }
            }

            if (!isPermissionGranted) {
                showFloatingIconTutorial(activity, latLng);
                return true;
            }
        }
        return false;
    }

    private static void showFloatingIconTutorial(final Activity context, final LatLng latLng) {
        new FloatingIconTutorialDialog.Builder(context)
                .listener(new FloatingIconTutorialDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int requestCode, Bundle bundle) {
                        // The flag is saved before anything else in both callbacks, so the
                        // re-entry into openNavigationApp sees it set and does not show the
                        // tutorial again.
                        Prefs.with(context).save("is_floating_tutorial_showed", true);
                        if (Build.VERSION.SDK_INT >= 23) {
                            if (!Settings.canDrawOverlays(context)) {
                                try {
                                    // On API 23 and up the positive button opens the overlay
                                    // permission screen with request code 527 and does not start
                                    // navigation here; the result returns to the activity.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + context.getPackageName()));
                                    context.startActivityForResult(intent, 527);
                                    context.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                    AppManager.getInstance().logFirebaseEvent("floating_widget_i_am_in");
                                } catch (Exception e) {
                                    try {
                                        // The second attempt builds the same intent with setData;
                                        // if that also fails the user gets a snackbar saying the
                                        // permission is not available.
                                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                                        context.startActivityForResult(intent, 527);
                                        context.overridePendingTransition(R.anim.right_in, R.anim.left_out);
                                        AppManager.getInstance().logFirebaseEvent("floating_widget_i_am_in");
                                    } catch (Exception e1) {
                                        Utils.snackBar(context, context.getString(R.string.this_permission_is_not_avaialble_in_your_phone));
                                        e1.printStackTrace();
                                    }
                                }
                            }
                        } else {
                            Utils.openNavigationApp(context, latLng);
                            AppManager.getInstance().logFirebaseEvent("floating_widget_got_it");
                        }
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle bundle) {
                        Prefs.with(context).save("is_floating_tutorial_showed", true);
                        Utils.openNavigationApp(context, latLng);
                        AppManager.getInstance().logFirebaseEvent("floating_widget_not_now");
                    }
                }).build().show();
    }

    public static Spanned fromHtml(String html) {
        // FROM_HTML_MODE_LEGACY keeps the pre-N rendering, so text looks the same on every API
        // level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(html);
        }
    }

    /**
     * A tap within 900 ms of the last accepted one is refused and does not reset the timer, so a
     * burst of taps lets only the first through; the stamp is shared by every screen.
     */
    public static boolean isClickable() {
        if (SystemClock.elapsedRealtime() - lastClickTime < 900L) {
            return false;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        return true;
    }

    public static long getFileSizeinKB(File file) {
        // Integer division rounds down, so 1023 bytes gives 0 KB.
        return file.length() / 1024;
    }

    public static File getDirectory(Constants.FileType type) {
        try {
            // Builds "<external storage>/Supervisor App/<type.directory>" and creates missing
            // parents; any exception, such as denied storage access, gives null, so callers must
            // check for it.
            String dir = Environment.getExternalStorageDirectory() + File.separator + "Supervisor App" + File.separator + type.directory;
            File folder = new File(dir);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            return folder;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(File file) {
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only if every permission is already granted. Otherwise it asks for the whole
     * array, granted ones included, under the given request code, and the answer comes back in
     * onRequestPermissionsResult.
     */
    public static boolean askUserToGrantPermission(Activity activity, String permissions[], int request) {
        String permissionNotGranted = null;
        for (String permission : permissions) {
            if (!isPermissionGranted(activity, permission)) {
                permissionNotGranted = permission;
                break;
            }
        }
        if (permissionNotGranted == null) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, permissions, request);
        return false;
    }

    private static boolean isPermissionGranted(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static String objecttoJson(Object object) {
        Gson gson = new Gson();
        String data = gson.toJson(object);
        // Every backslash is removed from the Gson output, escape sequences included, so the
        // result may no longer be valid JSON when strings had quotes or slashes.
        data = data.replace("\\", "");
        return data;
    }

    public static void logRequestBody(Object object) {
    }

    static String prettyJson(Object object) {
        return "{}";
    }

    public static String getMimeType(String url) {
        // Cuts from the last dot so getFileExtensionFromUrl sees only the extension; the result is
        // null when the extension has no known MIME type.
        String ext = url.contains(".") ? url.substring(url.lastIndexOf(".")) : url;
        String extension = MimeTypeMap.getFileExtensionFromUrl(ext);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * Checks that the URI still points at decodable image data: content URIs are opened through
     * the ContentResolver, others are read as file paths. A failed open or a null Drawable returns
     * null, otherwise the same URI comes back.
     */
    public static Uri checkImageUriExists(Context context, Uri mImageUri) {
        Uri imageUri = mImageUri;
        if (imageUri != null) {
            Drawable d = null;
            if ("content".equals(imageUri.getScheme())) {
                try {
                    d = Drawable.createFromStream(context.getContentResolver().openInputStream(imageUri), null);
                } catch (Exception ignored) {
                    imageUri = null;
                }
            } else {
                d = Drawable.createFromPath(imageUri.toString());
            }

            if (d == null) {
                imageUri = null;
            }
        }
        return imageUri;
    }

    /**
     * Drops the query first, then cuts at "%" or "/" and lower-cases, e.g. "a/photo.PNG?x=1" gives
     * "png" and "dir.v2/file" gives "v2"; no dot at all gives null.
     */
    public static String fileExt(String url) {
        if (url.contains("?")) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf(".") + 1);
            if (ext.contains("%")) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.contains("/")) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }

    public static int compareDouble(double first, double second) {
        // Exact equality gives 0; otherwise the difference is compared with 1e-7, so 1.0 vs 0.5
        // gives 1, 0.5 vs 1.0 gives -1, and a difference of 1e-8 gives -1.
        return (first == second) ? 0 : Double.compare(first - second, 1.0e-07);
    }

    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            if (dir != null && dir.isDirectory()) {
                deleteDir(dir);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first: children go before their directory, since File.delete cannot remove a non-empty
     * directory, and the first failed child stops the walk with false.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    public static String toCamelCase(String s) {
        if (null == s) {
            return null;
        }
        // Each non-empty word gets an upper-case first letter and a lower-cased rest; a space
        // follows unless the builder has already reached the input length, e.g. "hello WORLD"
        // gives "Hello World".
        final StringBuilder result = new StringBuilder(s.length());
        String[] words = s.split(" ");
        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(word.substring(0, 1).toUpperCase());
                result.append(word.substring(1).toLowerCase());
            }
            if (!(result.length() == s.length())) {
                result.append(" ");
            }
        }
        return result.toString();
    }

    /**
     * "#.##" keeps at most two decimals and drops trailing zeros: 12.5 gives "12.5" and 12.0 gives
     * "12".
     */
    public static DecimalFormat getMoneyDecimalFormat() {
        if (decimalFormatMoney == null) {
            decimalFormatMoney = new DecimalFormat("#.##");
        }
        return decimalFormatMoney;
    }

    /**
     * "0.00" always shows two decimals, e.g. 12.5 gives "12.50"; the locale supplies the symbols
     * but the decimal separator is forced to '.', and the symbols are set again on every call.
     */
    public static DecimalFormat getMoneyDecimalFormat(Context context) {
        final DecimalFormatSymbols dfs = new DecimalFormatSymbols(Dependencies.getLocale(context));
        if (decimalFormatMoney == null) {
            decimalFormatMoney = new DecimalFormat("0.00");
        }
        dfs.setDecimalSeparator('.');
        decimalFormatMoney.setDecimalFormatSymbols(dfs);

        return decimalFormatMoney;
    }

    /**
     * amount must parse as a double, since Double.parseDouble throws on null or non-numeric text
     * and nothing here catches it.
     */
    public static String convertToTwoDecimal(String amount) {
        return convertToTwoDecimal(Double.parseDouble(amount));
    }

    private static String convertToTwoDecimal(double amount) {
        return convertUptoDecimal(amount, Locale.US, 2);
    }

    public static String convertToTwoDecimal(double amount, Locale locale) {
        return convertUptoDecimal(amount, locale, 2);
    }

    private static String convertUptoDecimal(double amount, Locale locale, int precision) {
        // String.format rounds half-up to the given precision, e.g. 3.14159 at precision 2 gives
        // "3.14" and 2.005 may give "2.00" or "2.01" depending on its binary value; Locale.US in
        // the private overload keeps '.' as the separator.
        String value = String.format(locale, "%." + precision + "f", amount);
        return value;
    }

    public static void showAlertDialog(Activity context, String message) {
        new AlertDialog.Builder(context)
                .message(message)
                .button(Restring.getString(context, R.string.ok_text))
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int requestCode, Bundle bundle) {

                    }
                })
                .build().show();
    }

    /**
     * After the first call the cached list is returned; the first call overrides the dial codes of
     * the BM and GY entries before caching.
     */
    public static List<Country> getCountryList() {
        List<Country> countries = Country.getAllCountries();
        if (countryList != null && countryList.size() > 0) {
            return countryList;
        }
        for (Country country : countries) {
            if (country.getCode().equalsIgnoreCase("BM")) {
                country.setDialCode("+1441");
            }

            if (country.getCode().equalsIgnoreCase("GY")) {
                country.setDialCode("+592");
            }
        }
        countryList = countries;
        return countries;
    }

    /**
     * An invalid pattern or a null date is caught and gives "", so callers should treat "" as
     * failure.
     */
    public static String getConvertedDate(Locale locale, Date date, String format) {
        String convertedDate = "";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(format, locale);
            convertedDate = sdf.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return convertedDate;
    }

    public static boolean isContainHtml(String input) {
        // The cheap contains checks skip the regex for most text. The pattern matches a tag-like
        // "<...>" where quoted parts may hold ">", so "a < b > c" also counts as HTML.
        if (input.contains("<") && input.contains(">")) {
            Pattern tagMatcher = Pattern.compile("<(\"[^\"]*\"|'[^']*'|[^'\">])*>");
            return tagMatcher.matcher(input).find();
        }
        return false;
    }

    public static String parseText(String strToParse) {
        // "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and not "<"; the escaped
        // two-character "\n" becomes a real newline.
        return strToParse.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").replace("\\n", "\n");
    }

    public static void blockCharacter(EditText editText) {
        // The whole inserted chunk must be a substring of "~<>" to be rejected, so a single typed
        // ~, < or > is blocked while pasted text containing them among other characters gets
        // through.
        InputFilter filter = (source, start, end, dest, dstart, dend) -> {

            if (source != null && "~<>".contains(("" + source))) {
                return "";
            }
            return null;
        };
        // setFilters replaces every filter already on the field, including a length limit set in
        // layout.
        editText.setFilters(new InputFilter[]{filter});
    }

    public static boolean hasData(String string) {
        return (string != null && !string.trim().isEmpty());
    }

    public static boolean hasData(List list) {
        return (list != null && !list.isEmpty());
    }

    /**
     * A string that parses as either a JSON object or a JSON array counts as valid.
     */
    public static boolean isJSONValid(String test) {
        try {
            new JSONObject(test);
        } catch (JSONException ex) {
            try {
                new JSONArray(test);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    public static String getUniqueId() {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }

    public static String replaceSpecialChar(String string, String replace) {
        // Each of ; / : * ? " < > | & ' is replaced; replace is a regex replacement, so "$" or "\"
        // in it are read specially.
        return string.replaceAll("[;\\/:*?\"<>|&']", replace);
    }

    public static String getAsterisk() {
        // HTML for a colored asterisk marking required fields; pass it through fromHtml before
        // showing it in a TextView.
        String asteriskHtml = "<font color='#d32f2f'>*</font>";
        return asteriskHtml;
    }
}
