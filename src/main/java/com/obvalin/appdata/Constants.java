/*
 * Central store of the app's shared constants: keys, patterns, date formats, MIME types, numeric
 * codes, and enums that pair integer or string codes with string, color and drawable resource ids.
 * Many enums have a static lookup that scans values() in declaration order. It returns the first
 * constant whose code matches, and gives a default constant or null when nothing matches. Apart
 * from StatusDescription.CUSTOM, the message getters pass a stored resource id and a
 * caller-supplied context to Restring.getString, so text is resolved on each call and not cached.
 * The nested interfaces hold only constants, which are implicitly public static final.
 */
package com.obvalin.appdata;

import android.app.Activity;
import android.content.Context;

import com.obvalin.R;

/**
 * Members declared in an interface are implicitly public and static, with fields also final, so
 * every value here is a compile-time constant or enum constant. Any class reads them as
 * Constants.X, or unqualified by implementing the interface.
 */
public interface Constants {

    /**
     * Holds three characters, the tilde and both angle brackets, as one plain string rather than a
     * regex character class.
     */
    String HTML_BLOCK_CHARACTER_SET = "~<>";
    /**
     * Matches a '<', then any run of three alternatives (a double-quoted span, a single-quoted
     * span, or one character that is not a quote or '>'), then '>'. Quoted spans are consumed
     * whole, so a '>' inside quotes does not end the match: in <a title="x>y"> the whole text
     * matches, not just <a title="x>.
     */
    String HTML_TAG_PATTERN = "<(\"[^\"]*\"|\'[^\']*\'|[^\'\">])*>";
    int PASSWORD_MIN = 6;
    int MINIMUM_PASSWORD_LENGTH = 6;
    int SEARCH_INTERVAL = 800;
    String EMPTY_STRING = "";
    String EMPTY_JSON = "{}";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, the milliseconds in one day. The product is computed in
     * int and widened to long, which is fine because it stays below Integer.MAX_VALUE.
     */
    long LANGUAGE_UPDATE_TIME = 24 * 60 * 60 * 1000;
    String EMPTY_DATE = "0000-00-00 00:00:00";
    String REQUEST_BODY = "Request Body :: ";
    String STRIPE_PRIVACY_POLICY = "https://stripe.com/us/privacy";
    String INTENT_NEW_LOCATION = "com.obvalin.location_fused";
    String METERING_NOTIFICATION = "notification_metering";
    String NOTIFICATION_CHANNEL_ID = "notification_channel";

    String ACCEPT_ACTION = "accept";
    String ACKNOWLEDGE_ACTION = "acknowledge";
    String DECLINE_ACTION = "decline";
    String OK_ACTION = "ok";
    String OPEN_ACTION = "open";

    /**
     * Multiplied together, these four give 86,400,000, the same value as LANGUAGE_UPDATE_TIME.
     */
    int NO_OF_HOURS_IN_DAY = 24;
    int NO_OF_MINUTES_IN_HOUR = 60;
    int NO_OF_SECONDS_IN_MINUTE = 60;
    int NO_OF_MILLIS_IN_SECONDS = 1000;

    /**
     * CSV has two entries because both strings are in use as CSV types, so a check meant to accept
     * CSV files must test both.
     */
    String MIME_TYPE_CSV_1 = "text/csv";
    String MIME_TYPE_CSV_2 = "text/comma-separated-values";
    String MIME_TYPE_DOC = "application/msword";
    String MIME_TYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    String MIME_TYPE_IMAGE_GIF = "image/gif";
    String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    /**
     * Despite the JPG name, this holds image/pjpeg, the progressive-JPEG type; the plain JPEG
     * string is MIME_TYPE_IMAGE_JPEG.
     */
    String MIME_TYPE_IMAGE_JPG = "image/pjpeg";
    String MIME_TYPE_IMAGE_PNG = "image/png";
    String MIME_TYPE_PDF = "application/pdf";
    String MIME_TYPE_PPT = "application/vnd.ms-powerpoint";
    String MIME_TYPE_PPTX = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    String MIME_TYPE_TXT = "text/plain";
    String MIME_TYPE_XLS = "application/vnd.ms-excel";
    String MIME_TYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    /**
     * The three values are ordered fetch 1000 < fastest 3000 < refresh 5000. Keep the fastest
     * interval below the refresh interval when changing either.
     */
    interface TimeRange {

        long LOCATION_FETCH_INTERVAL = 1000;
        long LOCATION_REFRESH_INTERVAL = 5000;
        long LOCATION_FASTEST_INTERVAL = 3000;
    }

    /**
     * Patterns use java.text.SimpleDateFormat letters: hh is the 12-hour clock and needs aa for
     * the AM/PM marker, HH is the 24-hour clock, MMM is the short month name, MMMM the full month
     * name, EEE the short weekday, and text in single quotes is printed literally.
     */
    interface DateFormat {

        /**
         * The quoted 'T' puts a literal letter T between the date and the time, unlike
         * END_USER_DATE_TIME_FORMAT below, which uses a comma.
         */
        String END_USER_DATE_FORMAT = "dd MMM, yyyy'T'hh:mm aa";
        String END_USER_DATE_TIME_FORMAT = "dd MMM, yyyy, hh:mm aa";
        String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        String STANDARD_DATE_FORMAT_12 = "yyyy-MM-dd hh:mm aa";
        /**
         * Both 'T' and 'Z' are quoted literals, so Z is written and expected as a plain letter. No
         * zone offset is produced or parsed; the formatter's own time zone decides the clock
         * fields.
         */
        String STANDARD_DATE_FORMAT_TZ = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        String END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR = "dd MMM, hh:mm aa";
        /**
         * Same pattern as END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR, so the two give identical
         * output.
         */
        String END_USER_DATE_TIME_FORMAT_WITHOUT_YEAR_WITH_MMM = "dd MMM, hh:mm aa";
        /**
         * The embedded \n splits the output over two lines: day, month and year first, then a
         * leading space and the 12-hour time.
         */
        String END_USER_DATE_TIME_FORMAT_FOR_WALLET = "dd MMM yyyy\n hh:mm aa";
        String HISTORY_FORMAT = "dd MMMM yyyy (EEE)";
        /**
         * Uses a two-digit year, so parsing a yy value relies on SimpleDateFormat's century guess.
         */
        String ONLY_DATE = "dd-MMM-yy";
        String CUSTOM_FIELD_DATE = "yyyy/MM/dd";
        String CUSTOM_FIELD_DATE_TIME = "yyyy/MM/dd hh:mm aa";
        String HISTORY_DATE_FORMAT = "yyyy-MM-dd";
        String TIME_FORMAT_12 = "hh:mm aa";
        String TIME_FORMAT_24 = "HH:mm";
    }

    interface Number {

        int NOTIFICATION_RINGTONE = 2000;
        int VIBRATION_TIME = 1000;
    }

    interface Actions {

        int CREATE = 1;
        int READ = 2;
        int UPDATE = 3;
        int DELETE = 4;
        int UPDATE_ALL = 5;
        int DELETE_ALL = 6;
        int READ_UNASSIGNED_TASK = 7;
        int READ_ALL = 8;
        int CHANGE_JOB_STATUS = 9;
        int UPDATE_PROFILE_PIC = 10;
    }

    /**
     * Codes 20 and 21 are not defined, so the values do not form a contiguous range and cannot be
     * used as array indexes.
     */
    interface ActionType {
        int TASK = 1;
        int AGENT = 2;
        int CUSTOMER = 3;
        int MANAGER = 4;
        int MERCHANT = 5;
        int TEAM = 6;
        int FLEET_SCHEDULE = 7;
        int AUTO_ALLOCATION = 8;
        int FLEET_WALLET = 9;
        int ADVANCED_PREFERENCES = 10;
        int TEMPLATE = 11;
        int GEO_FENCE = 12;
        int AGENT_APP = 13;
        int NOTIFICATION = 14;
        int FORM_EDITOR = 15;
        int CUSTOMER_APPS = 16;
        int VIDEO_CALL = 17;
        int DEVELOPERS = 18;
        int STRIPE_HISTORY = 19;
        int EDIT_TASK = 22;
        int CUSTOM_FIELD = 23;
    }

    interface NotificationFlags {
        /*
        Push Notification servers can use flags such as
        1. JOB_ASSIGN
        2. REASSIGN
        3. TASK_REMINDER
        4. JOB_DELETED
        5. BUILD_UPDATE
        6. TASK_UPDATE
        */
        int JOB_ASSIGN = 1;
        int REASSIGN = 2;
        int TASK_REMINDER = 3;
        int JOB_DELETED = 4;
        int BUILD_UPDATE = 5;
        int TASK_UPDATE = 6;
        /**
         * Flags from here on are beyond the list in the comment above. Numbering skips 11 to 13
         * and 17 to 24, so code switching on flags should match these named values, not ranges.
         */
        int FLEET_STATUS_CHANGED = 7;
        int SILENT_REFRESH = 8;
        int WAKEFUL_NOTIFICATION = 9;
        int RESTART_LOCATION_SERVICES = 10;
        int UPDATE_TEAM_SETTINGS = 14;
        int UPDATE_SIGNUP_STATUS = 15;
        int ALERT_MESSAGE = 16;
        int FLAG_SHOW_FREELANCE = 25;
        int FLAG_DELETE_FREELANCE = 26;
    }

    /**
     * Each constant carries one string resource id, and several share it. All four RETRYING_TO_
     * states show R.string.retrying, and SUCCESSFULLY_ADDED reuses R.string.uploaded, so the shown
     * text alone cannot tell these states apart.
     */
    enum ActionEvent {

        NONE(R.string.empty),
        FAILED(R.string.failed_text),
        SUCCESSFUL(R.string.successful_text),
        LOADING(R.string.loading_text),
        UPLOADING(R.string.uploading),
        UPDATING(R.string.changing),
        DELETING(R.string.deleting),
        FAILED_TO_LOAD(R.string.failed_to_load),
        FAILED_TO_UPLOAD(R.string.failed_to_upload),
        FAILED_TO_UPDATE(R.string.failed_to_update),
        FAILED_TO_DELETE(R.string.failed_to_delete),
        RETRYING_TO_LOAD(R.string.retrying),
        RETRYING_TO_UPLOAD(R.string.retrying),
        RETRYING_TO_UPDATE(R.string.retrying),
        RETRYING_TO_DELETE(R.string.retrying),
        SUCCESSFULLY_LOADED(R.string.loaded),
        SUCCESSFULLY_UPLOADED(R.string.uploaded),
        SUCCESSFULLY_UPDATED(R.string.updated),
        SUCCESSFULLY_DELETED(R.string.deleted),
        IDLE(R.string.empty),
        WAITING(R.string.please_wait),
        SUCCESSFULLY_ADDED(R.string.uploaded);

        private final int message;

        ActionEvent(int message) {
            this.message = message;
        }

        /**
         * Takes an Activity, narrower than the Context the other enums here accept, and resolves
         * the stored id through Restring.getString on every call.
         */
        public String getMessage(Activity context) {
            return Restring.getString(context, message);
        }

        /**
         * Pure negation of isProcessing, so LOADING, WAITING, FAILED, NONE and every other state
         * outside that list counts as idle.
         */
        public boolean isIdle() {
            return !isProcessing();
        }

        /**
         * Seven states count as processing: the three in-progress writes (uploading, updating,
         * deleting) and the four retries. LOADING and WAITING are not included, so isProcessing is
         * false for them.
         */
        public boolean isProcessing() {
            return this == UPLOADING || this == UPDATING || this == DELETING
                    || this == RETRYING_TO_LOAD || this == RETRYING_TO_UPLOAD
                    || this == RETRYING_TO_UPDATE || this == RETRYING_TO_DELETE;
        }

    }

    enum StatusDescription {

        /**
         * The -1 here marks a constant whose text comes from setMessage rather than from a
         * resource; getMessage checks for exactly this value.
         */
        CUSTOM(-1),
        NONE(R.string.empty),
        HTTP_ERROR(R.string.http_error),
        CONNECTION_REFUSED(R.string.connection_refused_error),
        SSL_HANDSHAKE_FAILED(R.string.ssl_handshake_error),
        NO_INTERNET(R.string.not_connected_to_internet_text),
        SOCKET_TIMED_OUT(R.string.slow_internet),
        CONNECTION_TIMED_OUT(R.string.connection_timed_out_error),
        NO_HTTP_RESPONSE(R.string.remote_server_could_not_respond),
        PARSING_ERROR(R.string.an_error_was_procured_while_parsing),
        RUNTIME_ERROR(R.string.an_unexpected_error_occurred),
        UNKNOWN_ERROR_OCCURRED(R.string.an_unexpected_error_occurred),
        CONNECTION_RESET_BY_PEER(R.string.connection_reset_error),
        UNEXPECTED_END_OF_STREAM(R.string.unexpected_end_stream);

        private final int resourceId;
        /**
         * Each enum constant is one shared instance, so this mutable field is shared too. A
         * setMessage call changes what every later getMessage caller sees until the next call. It
         * starts as null.
         */
        private String message;

        StatusDescription(int resourceId) {
            this.resourceId = resourceId;
        }

        /**
         * Changes output only for CUSTOM. Other constants store the value, but getMessage never
         * reads it for them.
         */
        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage(Context context) {
            // For CUSTOM it returns the stored string without touching context, which is null if
            // setMessage was never called. Every other constant resolves its resource id, e.g.
            // NO_INTERNET gives R.string.not_connected_to_internet_text.
            return resourceId == -1 ? message : Restring.getString(context, resourceId);
        }

    }

    enum LaunchScreen {
        SPLASH, LOGIN, FORGOT_PASSWORD
    }

    enum AppStatus {
        IN_FOREGROUND, IN_BACKGROUND
    }

    enum StateChange {
        GPS_STATE_CHANGED, NETWORK_STATE_CHANGED
    }

    enum FileType {

        /**
         * The directory name comes first, then a file-name suffix. IMAGE_FILE, AUDIO_FILE and
         * DOCUMENTS have an empty extension, so a name built as base + extension gets no suffix
         * for them.
         */
        LOG_FILE("logs", ".log"), IMAGE_FILE("snapshots", ""),
        GENERAL_FILE("public", ".txt"), PRIVATE_FILE("system", ".sys"),
        AUDIO_FILE("recordings", ""),
        DOCUMENTS("Document", "");

        public final String directory;
        public final String extension;

        FileType(String directory, String extension) {
            this.extension = extension;
            this.directory = directory;
        }

    }

    /**
     * Arguments are taken in the order refreshRate, minRefreshRate, locationUpdateFrequency,
     * requireGps. HIGH_ACCURACY(2, 1, 10, true) therefore has refresh rate 2, minimum 1 and update
     * frequency 10. All four constants pass true for requireGps.
     */
    enum LocationMode {
        FOREGROUND_MODE(60, 1, 60,true), LOW_ACCURACY(20, 1, 60,true),
        MEDIUM_ACCURACY(15, 1, 30,true), HIGH_ACCURACY(2, 1, 10,true);

        private int locationUpdateFrequency;
        private int refreshRate;
        private int minRefreshRate;
        private boolean requireGps;

        LocationMode(int refreshRate, int minRefreshRate, int locationUpdateFrequency, boolean requireGps) {
            this.refreshRate = refreshRate;
            this.minRefreshRate = minRefreshRate;
            this.locationUpdateFrequency = locationUpdateFrequency;
            this.requireGps = requireGps;
        }

        /**
         * Maps a LocationPriority value. LOW (0) gives LOW_ACCURACY, BEST (2) gives HIGH_ACCURACY,
         * and BALANCED (1) or any unknown value gives MEDIUM_ACCURACY. FOREGROUND_MODE is never
         * returned here and has to be picked by name.
         */
        public static LocationMode getLocationMode(int value) {
            switch (value) {
                case LocationPriority.LOW:
                    return LOW_ACCURACY;
                case LocationPriority.BEST:
                    return HIGH_ACCURACY;
                default:
                    return MEDIUM_ACCURACY;
            }
        }

        /**
         * Returns refreshRate, the first constructor argument, e.g. 60 for FOREGROUND_MODE and 15
         * for MEDIUM_ACCURACY.
         */
        public int getLocationRefreshFrequency() {
            return refreshRate;
        }

        public int getMinRefreshRate() {
            return minRefreshRate;
        }

        /**
         * Returns the third constructor argument, e.g. 30 for MEDIUM_ACCURACY.
         */
        public int getLocationUpdateFrequency() {
            return locationUpdateFrequency;
        }


        public boolean requireGps() {
            return requireGps;
        }
    }

    enum LoginMode {

        ACCESS_TOKEN, CREDENTIALS, NONE

    }

    /**
     * Each login state carries exactly one string resource id, resolved through Restring.getString
     * when getMessage is called.
     */
    enum LoginStatus {

        NO_INTERNET(R.string.not_connected_to_internet_text),
        NO_ACCESS_TOKEN(R.string.please_login_via_email_password_text),
        NO_DEVICE_TOKEN(R.string.registering_device_text),
        WAITING_FOR_LOCATIONS(R.string.waiting_for_locations_text),
        GPS_DISABLED(R.string.gps_disabled_text),
        MOCK_LOCATIONS_ENABLED(R.string.fake_locations_text),
        PLAY_SERVICES_UNAVAILABLE(R.string.please_install_google_play_services_text),
        MOBILE_DATA_DISABLED(R.string.mobile_data_disabled_text),
        SUCCESS(R.string.clear_to_login_text),
        FAILED(R.string.failed_to_login_please_retry_text),
        IN_PROGRESS(R.string.logging_in_text);

        private final int resourceId;

        LoginStatus(int resourceId) {
            this.resourceId = resourceId;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, resourceId);
        }

    }

    /**
     * name is the label shown to users, written in the language itself. code is the short code
     * matched by getLanguageByCode.
     */
    enum AppLanguage {

        ARABIC("العربية", "ar"),
        CHINESE("中国（北京话）", "zh"),
        CZECH("čeština", "cs"),
        DANISH("dansk", "da"),
        DUTCH("Nederlands", "nl"),
        ENGLISH("English", "en"),
        FILIPINO("Pilipino", "fil"),
        FRENCH("français", "fr"),
        GEORGIAN("ქართული", "ka"),
        GERMAN("Deutsche", "de"),
        GREEK("ελληνικά", "el"),
        HINDI("हिंदी", "hi"),
        HUNGARAIAN("Magyar", "hu"),
        /**
         * Stored as "in", so a lookup with "id" finds no match and falls back to ENGLISH.
         */
        INDONESIAN("bahasa Indonesia", "in"),
        ITALIAN("italiano", "it"),
        JAPANESE("日本語", "ja"),
        MALAY("Malay", "ms"),
        PERSIAN("فارسی", "fa"),
        POLISH("POLSKIE", "pl"),
        PORTUGUESE("português", "pt"),
        RUSSIAN("русский", "ru"),
        SPANISH("Español", "es"),
        SWAHILI("Kiswahili", "sw"),
        THAI("ไทย", "th"),
        TURKISH("Türk", "tr"),
        VIETNAMESE("Tiếng Việt", "vi"),
        KOREAN("한국어","ko");

        public final String name;
        /**
         * Package-private with no getter, so code outside this package can only reach a language
         * through getLanguageByCode or the constant name.
         */
        final String code;

        AppLanguage(String name, String code) {
            this.code = code;
            this.name = name;
        }

        /**
         * Linear, case-sensitive scan. "en" finds ENGLISH, while "EN", null (equals(null) is
         * false) or any unlisted code also ends at ENGLISH. The method never returns null.
         */
        public static AppLanguage getLanguageByCode(String code) {
            AppLanguage[] languages = values();
            AppLanguage language = null;
            for (AppLanguage item : languages) {
                if (item.code.equals(code)) {
                    language = item;
                    break;
                }
            }
            return language == null ? ENGLISH : language;
        }

    }

    enum VibrationLevel {
        /**
         * LONG carries code 0 and SYSTEM code 1. No lookup by code exists in this enum; only the
         * message getter uses the stored resource.
         */
        LONG(0, R.string.long_text), SYSTEM(1, R.string.system_text);

        final int code;
        private final int resourceId;

        VibrationLevel(int code, int resourceId) {
            this.code = code;
            this.resourceId = resourceId;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, resourceId);
        }
    }

    enum MapStyleApps {
        /**
         * The constructor takes the string resource id first and the numeric code second, so name
         * holds a resource id, not text.
         */
        DAY_VIEW(R.string.day_view, 0), NIGHT_VIEW(R.string.night_view, 1);

        final int code;
        public final int name;

        MapStyleApps(int name, int code) {
            this.code = code;
            this.name = name;
        }

        /**
         * Code 0 gives DAY_VIEW and 1 gives NIGHT_VIEW. Every other code also gives DAY_VIEW, so
         * the method never returns null.
         */
        public static MapStyleApps getMapStyleApp(int code) {
            MapStyleApps[] navigationApps = values();
            MapStyleApps style = null;
            for (MapStyleApps item : navigationApps) {
                if (item.code == code) {
                    style = item;
                    break;
                }
            }
            return style == null ? DAY_VIEW : style;
        }
    }

    enum NavigationApps {
        GOOGLEMAP(R.string.google_map, 0), WAZE(R.string.waze, 1);
        final int code;
        public final int res;

        NavigationApps(int res, int code) {
            this.code = code;
            this.res = res;
        }

        /**
         * Matches the second constructor argument, not res. Codes 0 and 1 hit their constants; any
         * other code falls back to GOOGLEMAP.
         */
        public static NavigationApps getNavigationApp(int code) {
            NavigationApps[] navigationApps = values();
            NavigationApps navigation = null;
            for (NavigationApps item : navigationApps) {
                if (item.code == code) {
                    navigation = item;
                    break;
                }
            }
            return navigation == null ? GOOGLEMAP : navigation;
        }

    }

    enum TaskSortingFilter {
        /**
         * Codes run 0 to 2 in declaration order.
         */
        DEFAULT(0, R.string.default_text), TIME(1, R.string.time_text),
        DISTANCE(2, R.string.distance_text);
        public final int code;
        private final int resourceId;

        TaskSortingFilter(int code, int resourceId) {
            this.code = code;
            this.resourceId = resourceId;
        }

        /**
         * The fallback for an unmatched code is TIME, not DEFAULT. For example, code 7 returns
         * TIME, while code 0 returns DEFAULT only because it matches exactly.
         */
        public static TaskSortingFilter getTaskFilterByCode(int code) {
            TaskSortingFilter[] filters = values();

            TaskSortingFilter filter = null;

            for (TaskSortingFilter item : filters) {
                if (item.code == code) {
                    filter = item;
                    break;
                }
            }
            return filter == null ? TIME : filter;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, resourceId);
        }
    }

    interface GoogleMapsNavigationModes {
        /**
         * Single-letter travel modes, stored in TransportType.navigationMode. The word forms in
         * GoogleMapDirectionModes below are a separate set.
         */
        String DRIVING = "d";
        String BICYCLING = "b";
        String WALKING = "w";
    }

    interface GoogleMapDirectionModes {
        String DRIVING = "driving";
        String BICYCLING = "bicycling";
        String WALKING = "walking";
    }

    interface MapType {

        int JUNGLE_MAPS = 0;
        int HERE_MAPS = 1;
        int GOOGLE_MAPS = 2;
        int MAPBOX = 3;

    }

    interface MapPlanType {

        int STANDARD = 1;
        int PREMIUM = 2;

    }

    enum WalletFilterType {

        /**
         * value repeats across the pairs (1 for WALLET_WALLET and TRANSACTION_DEBIT, 2 for
         * WALLET_CREDIT and TRANSACTION_CREDIT), so a value alone does not identify a constant and
         * lookup goes by key.
         */
        WALLET_WALLET(1, "wallet_wallet"), WALLET_CREDIT(2, "wallet_credit"), TRANSACTION_DEBIT(1, "transaction_debit"),
        TRANSACTION_CREDIT(2, "transaction_credit");

        final int value;
        final String key;

        WalletFilterType(int value, String key) {
            this.value = value;
            this.key = key;
        }

        /**
         * Case-insensitive match on key, so "WALLET_CREDIT" finds WALLET_CREDIT. A null or
         * unmatched key returns null, and callers must check for it.
         */
        public static WalletFilterType getFilterByKey(String key) {
            WalletFilterType[] filters = values();
            for (WalletFilterType item : filters) {
                if (item.key.equalsIgnoreCase(key)) {
                    return item;
                }
            }
            return null;
        }

    }

    interface Wallettype {

        int NONE = 0;
        int WALLET = 1;
        int CREDITS = 2;
    }

    interface TransactionType {

        int NONE = 0;
        int DEBIT = 1;
        int CREDIT = 2;
    }

    interface DistanceType {
        String MILE = "MILE";
        String KM = "KM";
    }

    /**
     * Input values for LocationMode.getLocationMode; only LOW and BEST get their own mapping
     * there.
     */
    interface LocationPriority {

        int LOW = 0;
        int BALANCED = 1;
        int BEST = 2;
    }

    interface RegistrationStatus {

        int VERIFIED = 1;
        int OTP_PENDING = 2;
        int OTP_VERIFIED = 3;
        int VERIFICATION_PENDING = 4;
        int REJECTED = 5;
        int RESUBMIT_VERIFICATION = 6;
        int ACKNOWLEDGMENT_PENDING = 7;
    }

    interface AcknowledgementType {

        int ACKNOWLEDGE = 0;
        int ACCEPT_DECLINE = 1;
        int NONE = 2;
    }

    enum TaskType {

        /**
         * NONE uses -1 as the fallback value. NONE, MOBILE_WORKFORCE and APPOINTMENT all use the
         * transparent color, so only pickup and delivery are tinted.
         */
        NONE(-1, R.string.empty, R.color.transparent), PICK_UP((0), R.string.pickup, R.color.task_pickup),
        DELIVERY(1, R.string.delivery_text, R.color.task_delivery), MOBILE_WORKFORCE(2, R.string.mobile_workforce_text, R.color.transparent), APPOINTMENT(3, R.string.appointment_text, R.color.transparent);

        public final int value;
        public final int resourceId;
        final int colorResourceId;

        TaskType(int value, int resourceId, int colorResourceId) {
            this.value = value;
            this.resourceId = resourceId;
            this.colorResourceId = colorResourceId;
        }

        /**
         * Values 0 to 3 match their constants. Any other value, and -1 itself, returns NONE, so
         * the result is never null.
         */
        public static TaskType getTaskByValue(int value) {
            TaskType[] tasks = TaskType.values();
            TaskType type = null;
            for (TaskType item : tasks) {
                if (item.value == value) {
                    type = item;
                    break;
                }
            }
            return type == null ? NONE : type;
        }
    }

    /**
     * Arguments are taken in the order value, active text, taxi text, passive text, color, marker,
     * selected marker. STARTED therefore has active R.string.start_text, taxi R.string.start_ride
     * and passive R.string.started_text.
     */
    enum TaskStatus {

        UNASSIGNED(6, R.string.unassigned_text, R.string.unassigned_text,
                R.string.unassigned_text, R.color.status_unassigned,
                R.mipmap.marker_assigned, R.mipmap.marker_selected_assigned),

        /**
         * Fallback for unmatched values. It shows empty text, a transparent color and the failed
         * marker icons.
         */
        NONE(-1, R.string.empty, R.string.empty, R.string.empty, R.color.transparent,
                R.mipmap.marker_failed, R.mipmap.marker_selected_failed),

        ASSIGNED(0, R.string.assigned_text, R.string.assigned_text, R.string.assigned_text,
                R.color.status_assigned, R.mipmap.marker_assigned,
                R.mipmap.marker_selected_assigned),

        STARTED(1, R.string.start_text, R.string.start_ride,
                R.string.started_text, R.color.status_started,
                R.mipmap.marker_intransit, R.mipmap.marker_selected_intransit),

        SUCCESSFUL(2, R.string.successful_text, R.string.end_ride,
                R.string.successful_text, R.color.status_successful, R.mipmap.marker_completed,
                R.mipmap.marker_selected_completed),

        FAILED(3, R.string.fail_text, R.string.failed_text, R.string.failed_text,
                R.color.status_failed, R.mipmap.marker_failed,
                R.mipmap.marker_selected_failed),

        ARRIVED(4, R.string.arrive_text, R.string.arrived_text,
                R.string.arrived_text, R.color.status_arrived,
                R.mipmap.marker_arrived, R.mipmap.marker_selected_arrived),

        /**
         * Reuses FAILED's color and markers, so on a map a partial task looks the same as a failed
         * one.
         */
        PARTIAL(5, R.string.partial_text, R.string.partial_text, R.string.partial_text,
                R.color.status_failed, R.mipmap.marker_failed,
                R.mipmap.marker_selected_failed),

        ACCEPTED(7, R.string.accept_text, R.string.accept_text,
                R.string.accepted_text, R.color.status_accepted,
                R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),

        /**
         * Shares value 7 with ACCEPTED. getTaskStatusByValue returns the first declared match, so
         * 7 always gives ACCEPTED, and ACKNOWLEDGED is reached only by naming it directly.
         */
        ACKNOWLEDGED(7, R.string.acknowledge_text, R.string.acknowledge_text,
                R.string.acknowledged_text, R.color.status_accepted,
                R.mipmap.marker_accepted, R.mipmap.marker_selected_accepted),

        DECLINED(8, R.string.decline_text, R.string.decline_text,
                R.string.declined_text, R.color.status_declined,
                R.mipmap.marker_failed, R.mipmap.marker_selected_failed),

        CANCELED(9, R.string.cancel_text, R.string.cancel_ride,
                R.string.canceled_text, R.color.status_canceled,
                R.mipmap.marker_failed, R.mipmap.marker_selected_failed),

        IGNORED(11, R.string.ignored_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined,
                R.mipmap.marker_failed, R.mipmap.marker_selected_failed),

        /**
         * Only the active text differs from IGNORED; the taxi and passive texts, color and markers
         * are the same.
         */
        OK(12, R.string.ok_text, R.string.ignored_text, R.string.ignored_text, R.color.status_declined,
                R.mipmap.marker_failed, R.mipmap.marker_selected_failed);

        public final int value;

        public final int activeResourceId;
        public final int passiveResourceId;
        public final int colorResourceId;
        public final int markerResourceId;
        /**
         * Has no getter here; callers read the field directly.
         */
        public final int taxiResourceId;
        public final int selectedMarkerResourceId;

        TaskStatus(int value, int activeResourceId, int taxiResourceId, int passiveResourceId, int colorResourceId,
                   int markerResourceId, int selectedMarkerResourceId) {
            this.value = value;
            this.activeResourceId = activeResourceId;
            this.taxiResourceId = taxiResourceId;
            this.passiveResourceId = passiveResourceId;
            this.colorResourceId = colorResourceId;
            this.markerResourceId = markerResourceId;
            this.selectedMarkerResourceId = selectedMarkerResourceId;
        }

        /**
         * Scans in declaration order, which matters only for the shared value 7. Value 10, which
         * no constant uses, and any other unmatched value return NONE.
         */
        public static TaskStatus getTaskStatusByValue(int value) {
            TaskStatus[] statuses = TaskStatus.values();
            TaskStatus status = null;
            for (TaskStatus item : statuses) {
                if (item.value == value) {
                    status = item;
                    break;
                }
            }
            return status == null ? NONE : status;
        }

        /**
         * The active text is the action label (e.g. "arrive"), while getPassive gives the state
         * text (e.g. "arrived"). Both resolve through getMessage below.
         */
        public String getActive(Context context) {
            return getMessage(context, activeResourceId);
        }

        public String getPassive(Context context) {
            return getMessage(context, passiveResourceId);
        }

        private String getMessage(Context context, int resourceId) {
            return Restring.getString(context, resourceId);
        }
    }

    enum RelatedTaskType {

        SINGLE(0, R.string.empty), GOTO_PICKUP(1, R.string.go_to_pickup_text),
        GOTO_DELIVERY(2, R.string.go_to_delivery_text), GOTO_RELATED(3, R.string.goto_related_task);
        public final int value;
        public final int resourceId;

        RelatedTaskType(int value, int resourceId) {
            this.value = value;
            this.resourceId = resourceId;
        }

        /**
         * A static method sharing the enum's name, called as RelatedTaskType.RelatedTaskType(v).
         * Values 0 to 3 match directly; anything else returns SINGLE.
         */
        public static RelatedTaskType RelatedTaskType(int value) {
            RelatedTaskType[] types = RelatedTaskType.values();
            RelatedTaskType type = null;
            for (RelatedTaskType item : types) {
                if (item.value == value) {
                    type = item;
                    break;
                }
            }
            return type == null ? SINGLE : type;
        }

        /**
         * Returns the matching resource id, or 0 when no constant matches. Value 0 returns
         * SINGLE's R.string.empty id, not 0, so callers must treat 0 as "no text" and not as
         * SINGLE.
         */
        public static int getTextByValue(int value) {
            RelatedTaskType[] types = RelatedTaskType.values();
            int resourceId = 0;
            for (RelatedTaskType item : types) {
                if (item.value == value) {
                    resourceId = item.resourceId;
                    break;
                }
            }
            return resourceId;
        }

    }

    enum TransportType {


        /**
         * SELECT has no drawable (icon 0) and code 0, and it is the fallback for
         * getTransportTypeByCode.
         */
        SELECT(0, R.string.choose_vehicle_type, 0, 0, Constants.GoogleMapsNavigationModes.DRIVING),
        FOOT(1, R.string.foot_text, R.drawable.walk_large, 5, Constants.GoogleMapsNavigationModes.WALKING),
        BICYCLE(2, R.string.bicycle, R.drawable.cycle_large, 3, Constants.GoogleMapsNavigationModes.BICYCLING),
        SCOOTER(3, R.string.scooter_text, R.drawable.scooter_large, 4, Constants.GoogleMapsNavigationModes.DRIVING),
        BIKE(4, R.string.bike, R.drawable.bike_large, 2, Constants.GoogleMapsNavigationModes.DRIVING),
        CAR(5, R.string.car_text, R.drawable.car_large, 1, Constants.GoogleMapsNavigationModes.DRIVING),
        VAN(6, R.string.van_text, R.drawable.ic_mini_van_black, 8, Constants.GoogleMapsNavigationModes.DRIVING),
        TRUCK(7, R.string.truck, R.drawable.truck_large, 6, Constants.GoogleMapsNavigationModes.DRIVING),
        JETSKY(8, R.string.jetsky_text, R.drawable.ic_jetsky_black, 9, Constants.GoogleMapsNavigationModes.DRIVING);
        public final int textResourceId;
        /**
         * Holds the first constructor argument, 0 to 8, which here equals each constant's ordinal.
         */
        final int positionInList;
        public final int smallIconResourceId;
        /**
         * code is the fourth constructor argument, not the first: CAR has position 5 but code 1,
         * and FOOT has position 1 but code 5.
         */
        public final int code;
        public final String navigationMode;

        TransportType(int positionInList, int textResourceId, int smallIconResourceId, int code,
                      String navigationMode) {
            this.code = code;
            this.positionInList = positionInList;
            this.textResourceId = textResourceId;
            this.smallIconResourceId = smallIconResourceId;
            this.navigationMode = navigationMode;
        }

        public String getMessage(Context context) {
            return Restring.getString(context, textResourceId);
        }

        /**
         * Matches code only. Code 1 gives CAR, 5 gives FOOT, 8 gives VAN, and 0 or the unused code
         * 7 give SELECT.
         */
        public static TransportType getTransportTypeByCode(int code) {
            TransportType[] types = TransportType.values();
            TransportType source = null;
            for (TransportType item : types) {
                if (item.code == code) {
                    source = item;
                    break;
                }
            }
            return source == null ? SELECT : source;
        }

        public static void list() {

        }
    }

    enum FestivalTheme {
        /**
         * The only constant. Its fields point at the default splash logo, the standard bar colors
         * and a transparent overlay.
         */
        NONE(0, R.mipmap.splash_logo, R.color.action_bar_color,
                R.color.action_bar_dull_color, R.color.status_bar_color,
                R.color.transparent);
        int value;
        public int splash_logo;
        int action_bar_color;
        int action_bar_dull_color;
        int status_bar_color;
        public int overlay;

        FestivalTheme(int value, int splash_logo, int action_bar_color,
                      int action_bar_dull_color, int status_bar_color, int overlay) {
            this.value = value;
            this.splash_logo = splash_logo;
            this.action_bar_color = action_bar_color;
            this.action_bar_dull_color = action_bar_dull_color;
            this.status_bar_color = status_bar_color;
            this.overlay = overlay;
        }

        /**
         * Always returns NONE, the one theme this enum defines.
         */
        public static FestivalTheme getTheme() {
            FestivalTheme theme = NONE;
            return theme;
        }
    }

    interface Symbol {

        /**
         * Starts with a space, then an HTML font tag around an asterisk. It shows as a red
         * asterisk only where the text is rendered as HTML; as plain text the tag characters
         * appear.
         */
        String MANDATORY_SYMBOL = " <font color=\"red\">*</font>";
    }

    interface Vertical {

        int TAXI = 1;
    }

    interface ExtraKeys {

        String HOME_REFRESH = "home_refresh_data";
    }

    interface AdditionalKeysType {

        int TRUE = 0;
        int STATUS = 1;
        int FARE = 2;
    }

    /**
     * Status codes are 0, 1, 2, 4 and 5; 3 is not used by any constant.
     */
    enum AvailableStatus {

        AVAILABLE((0), R.drawable.available_background, R.drawable.ic_tick),
        /**
         * The centre image here is a transparent color resource rather than a drawable, as it is
         * for AVAILABLE_SELECTED, while the others use icons.
         */
        UNAVAILABLE(1, R.drawable.unavailable_background,
                R.color.transparent),
        BUSY(2, R.drawable.busy_background, R.drawable.ic_big_lock),
        AVAILABLE_SELECTED(4, R.drawable.available_selected_background,
                R.color.transparent),
        UNAVAILABLE_SELECTED(5,
                R.drawable.unavailable_selected_background,
                R.drawable.ic_tick);

        public final int status;
        public final int background;
        public final int centreImageBackground;

        AvailableStatus(int status, int background, int centreImageBackground) {
            this.status = status;
            this.background = background;
            this.centreImageBackground = centreImageBackground;
        }

        /**
         * Unmatched codes, including 3, return AVAILABLE, so the result is never null.
         */
        public static AvailableStatus getStatusByCode(int code) {
            AvailableStatus[] values = values();
            AvailableStatus status = null;
            for (AvailableStatus item : values) {
                if (item.status == code) {
                    status = item;
                    break;
                }
            }
            return status == null ? AVAILABLE : status;
        }

        /**
         * Reads the field of the given constant, so a null argument throws NullPointerException.
         */
        public static int getStatus(AvailableStatus status) {
            return status.status;
        }

    }

    enum StatusType {

        /**
         * value holds the numeric code as a string, and the second argument repeats the constant's
         * own name.
         */
        ASSIGNED("0", "ASSIGNED"), STARTED("1", "STARTED"),
        ENDED("2", "ENDED"), UNFULFILLED("3", "UNFULFILLED"),
        ARRIVED("4", "ARRIVED"), PARTIAL("5", "PARTIAL"),
        UNASSIGNED("6", "UNASSIGNED"),
        ASSIGNING("7", "ASSIGNING"),
        DECLINE("8", "DECLINE"), CANCEL("9", "CANCEL"),
        DELETED("10", "DELETED"),
        START_END("11", "START_END");
        final String value;
        /**
         * A public field named like the enum type, holding the constant's name text, e.g. "ENDED"
         * for code "2".
         */
        public final String StatusType;

        StatusType(String value, String statusType) {
            this.value = value;
            this.StatusType = statusType;
        }

        /**
         * Uses equalsIgnoreCase on the string code. "10" gives DELETED, while null, "" or "12"
         * fall back to ASSIGNED, so the method never returns null.
         */
        public static StatusType getStatusByValue(String value) {
            StatusType[] values = values();
            StatusType statusType = null;
            for (StatusType item : values) {
                if (item.value.equalsIgnoreCase(value)) {
                    statusType = item;
                    break;
                }

            }
            return statusType == null ? ASSIGNED : statusType;
        }
    }

    interface AddNewTaskLayoutType {

        int PICKUP_DELIVERY = 0;
        int APPOINTMENT = 1;
        int FOS = 2;
        int PICKUP = 3;
        int DELIVERY = 4;
    }

    enum TASK_LINKING_STATUS {
        NONE(0), ONLY_TASK(1), FIRST_TASK(2), LAST_TASK(3);

        public int status;

        TASK_LINKING_STATUS(int status) {
            this.status = status;
        }

        /**
         * Values 0 to 3 match directly; any other value returns NONE.
         */
        public static TASK_LINKING_STATUS getLinkingStatusByValue(int value) {

            TASK_LINKING_STATUS[] statuses = values();
            TASK_LINKING_STATUS linkingStatus = null;
            for (TASK_LINKING_STATUS item : statuses) {
                if (item.status == value) {
                    linkingStatus = item;
                    break;
                }
            }
            return linkingStatus == null ? NONE : linkingStatus;
        }
    }

    interface LogsFile {

        String LOG_LOCATION_SEND = "log_location_send";
        String LOG_FILTERED_LOCATION = "log_filtered_location";
        String LOG_UNFILTERED_LOCATION = "log_unfiltered_loc_details";
        String LOG_INSERT_LOCATION = "log_inserted_location";
        String LOG_API_FAIL = "log_location_api_fail";
        String LOG_BATTERY = "log_battery";

    }

    enum StripeField {
        /**
         * id is a dotted field path, and label a string resource. Business and personal address
         * entries share labels, so ADDRESS_CITY and PERSONAL_ADDRESS_CITY show the same text.
         */
        ADDRESS_CITY("legal_entity.address.city", R.string.city),
        ADDRESS_LINE_1("legal_entity.address.line1", R.string.line_1),
        ADDRESS_LINE_2("legal_entity.address.line2", R.string.line_2),
        ADDRESS_POSTAL_CODE("legal_entity.address.postal_code", R.string.postal_code),
        ADDRESS_STATE("legal_entity.address.state", R.string.state),
        PERSONAL_ADDRESS_CITY("legal_entity.personal_address.city", R.string.city),
        PERSONAL_ADDRESS_LINE_1("legal_entity.personal_address.line1", R.string.line_1),
        PERSONAL_ADDRESS_LINE_2("legal_entity.personal_address.line2", R.string.line_2),
        PERSONAL_ADDRESS_POSTAL_CODE("legal_entity.personal_address.postal_code", R.string.postal_code),
        PERSONAL_ADDRESS_STATE("legal_entity.personal_address.state", R.string.state),
        BUSINESS_NAME("legal_entity.business_name", R.string.business_name),
        BUSSINESS_TAX_ID("legal_entity.business_tax_id", R.string.business_tax_id),
        SSN_LAST_4("legal_entity.ssn_last_4", R.string.enter_last_4_digit_of_ssn),
        PERSONAL_ID_NUMBER("legal_entity.personal_id_number", R.string.personal_id_number),
        DOCUMENT("legal_entity.verification.document", R.string.document),
        EMAIL("legal_entity.email", R.string.email),
        PHONE_NUMBER("legal_entity.phone", R.string.phone),
        ADDITIONAL_DOCUMENT("legal_entity.verification.additional_document", R.string.additional_document),
        COMPANY_PHONE_NUMBER("legal_entity.company_phone", R.string.company_phone_number);
        public final String id;
        public final int label;

        private StripeField(String id, int label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Exact, case-sensitive match on id. An unlisted path or null returns null, and callers
         * must check for it.
         */
        public static StripeField getStripeFieldByValue(String value) {
            StripeField fieldValue = null;
            for (StripeField fields : values()) {
                if (fields.id.equals(value)) {
                    fieldValue = fields;
                    break;
                }
            }
            return fieldValue;
        }
    }

    enum StripeAccountStatus {
        /**
         * id runs 0 to 3 in the order pending, verified, unverified, rejected.
         * STRIPE_ACCOUNT_STATUS below numbers the same names differently (PENDING is 2 there), so
         * a code from one set cannot be fed to the other.
         */
        PENDING(0, R.string.pending, R.color.pending_status),
        VERIFIED(1, R.string.verified, R.color.status_successful),
        UNVERIFIED(2, R.string.unverified, R.color.unverified_status),
        REJECTED(3, R.string.rejected, R.color.rejected_status);

        final int id;
        public final int label;
        public final int colorCode;

        StripeAccountStatus(int id, int label, int colorCode) {
            this.id = id;
            this.label = label;
            this.colorCode = colorCode;
        }

        /**
         * Looks up an account status by id despite its field-style name. An unmatched code returns
         * null.
         */
        public static StripeAccountStatus getStripeFieldByValue(int code) {
            StripeAccountStatus status = null;
            for (StripeAccountStatus item : values()) {
                if (item.id == code) {
                    status = item;
                    break;
                }
            }
            return status;
        }
    }

    interface STRIPE_ACCOUNT_STATUS {
        int REJECTED = 0;
        int VERIFIED = 1;
        int PENDING = 2;
        int UNVERIFIED = 3;
    }

    enum StripeDocumentType {
        /**
         * fileFormats is a display string listing accepted formats separated by commas; no lookup
         * by id is defined here.
         */
        BUSINESS_LOGO("business_logo", R.string.business_logo, "GIF, JPEG, PNG"),
        CUSTOMER_SIGNATURE("customer_signature", R.string.customer_signature, "JPG, PNG"),
        DISPUTE_EVIDENCE("dispute_evidence", R.string.dispute_evidence, "JPEG, PDF, PNG"),
        IDENTITY_DOCUMENT("identity_document", R.string.identity_document, "JPEG, PNG"),
        PCI_DOCUMENT("pci_document", R.string.pci_document, "PDF"),
        TAX_DOCUMENT_USER_UPLOAD("tax_document_user_upload", R.string.tax_document, "CSV, DOCX, JPG, PDF, PNG, XLS, XLSX");

        public final String id;
        public final int label;
        public final String fileFormats;

        private StripeDocumentType(String id, int label, String fileFormats) {
            this.id = id;
            this.label = label;
            this.fileFormats = fileFormats;
        }
    }

    interface BankAccountType {
        String INDIVIDUAL = "individual";
        String COMPANY = "company";
    }

    interface AWSFolder {
        String ACKNOWLEDGEMENT_IMAGES = "acknowledgement_images";
        String TASK_DOCS = "task_docs";
        String TASK_IMAGES = "task_images";
        String TASK_AUDIOS = "task_audios";
        String FACE_COMPARE_ATTEMPTS = "face_compare_attempts";
    }

    interface GoogleApiResultStatus {

        /**
         * Match the status strings returned in Google Maps web service responses; compare them
         * with equals, since the values are case-sensitive.
         */
        String OK = "OK";
        String REQUEST_DENIED = "REQUEST_DENIED";
        String ZERO_RESULTS = "ZERO_RESULTS";

    }

    interface HippoType {

        int OBVALIN_CUSTOMER_APP = 4;
        int YELO_CUSTOMER_APP = 7;

    }

    interface StripeConstants {

        /**
         * Key names used in a Stripe account payload; the compound field paths in StripeField
         * start with LEGAL_ENTITY's value.
         */
        String BANK_DETAILS = "bank_details";
        String FIELDS_NEEDED = "fields_needed";
        String FIRST_NAME = "first_name";
        String LAST_NAME = "last_name";
        String ADDRESS = "address";
        String PERSONAL_ADDRESS = "personal_address";
        String LEGAL_ENTITY = "legal_entity";
        String VERIFICATION = "verification";
        String SSN_LAST_4 = "ssn_last_4";
        String PERSONAL_ID_NUMBER = "personal_id_number";
        String ACCOUNT_NUMBER = "account_number";

    }

    interface TaskDetailsFieldType {

        int APP_OPTIONAL_FIELD = 1;
        int CUSTOM_FIELD = 2;
    }

    interface FaceCompare {

        int THRESHOLD = 90;
    }
}
