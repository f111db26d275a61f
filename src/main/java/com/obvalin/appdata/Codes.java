/*
 * Groups the integer constants the app passes around: permission request codes, image source
 * choices, purpose codes, error codes, activity request codes, a notification type and snackbar
 * kinds. StatusCode maps numeric statuses to named constants, and get searches them in declaration
 * order.
 */
package com.obvalin.appdata;

public interface Codes {

    /**
     * Each value in this group is distinct from the others in the group.
     */
    interface Permission {
        int LOCATION = 1;
        int CAMERA = 2;
        int READ_FILE = 3;
        int OPEN_GALLERY = 4;
        int SAVE_BITMAP = 5;
        int READ_PHONE_STATE = 6;
        int READ_AUDIO_FILE = 7;
        int READ_WRITE_STORAGE = 9;
        int REQUEST_PERMISSION_DOWNLOAD_FILE = 10;
        int STRIPE_PERMISSION = 11;
        int BACKGROUND_LOCATION = 12;
        int REQUEST_PERMISSION_CODE_VIDEO_CALL = 72;
    }

    /**
     * These sit in the 300s, apart from every other numbered group here.
     */
    interface ImageSelection {
        int CAPTURE_FROM_CAMERA = 301;
        int PICK_FROM_GALLERY = 302;
    }

    interface Purpose{
        int CHECK_PASSWORD=605;
        int ASK_USER_CHECK_EMAIL = 606;
        int FORCE_UPDATE = 604;
        int ASK_UPDATE = 603;
    }

    interface Error{
        int NO_FLEET_INFO = 801;
        int JSON_PARSING = 802;
        int NO_ACCESS_TOKEN = 803;
    }

    /**
     * Mostly in the 500s, with a few outside that range. Values are not listed in ascending order.
     */
    interface Request {
        int LOCATION_ACCESS_REQUEST = 502;
        int OPEN_DEVELOPER_SETTINGS = 503;
         int OPEN_TASK_ACTIVITY = 507;
        int OPEN_SETTINGS_ACTIVITY = 508;
        int OPEN_NOTIFICATION_ACTIVITY = 510;
        int OPEN_CAMERA_CUSTOM_FIELD_IMAGE = 512;
        int OPEN_GALLERY_CUSTOM_FIELD_IMAGE = 513;
        int OPEN_CAMERA_ADD_IMAGE = 514;
        int OPEN_GALLERY_ADD_IMAGE = 515;
        int OPEN_ADD_TASK_ACTIVITY = 519;
        int OPEN_CHECKLIST_ACTIVITY = 517;
        int OPEN_GET_ADDRESS_ACTIVITY = 520;
        int OPEN_SUBTASK_ACTIVITY = 521;
        int UNEXPECTED_END_OF_STREAM = 900;
        int OPEN_SCANNER_CUSTOMFIELD_BARCODE = 525;
        int OPEN_SCANNER_ADD_BARCODE = 523;
        int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 527;
        int OPEN_AVAILABILITY_ACTIVITY = 529;
        int OPEN_EDIT_AVAILABILITY_ACTIVITY = 528;
        int OPEN_PROFILE_ACTIVITY = 530;
        int OPEN_RELATED_TASK_ACTIVITY = 531;
        int OPEN_INVOICE_ACTIVITY = 533;
        int OPEN_EARNING_ACTIVITY = 534;
        int OPEN_EARNINGS_DETAILS_ACTIVITY = 535;
        int OPEN_PRICING_DETAILS_ACTIVITY = 536;
        int OPEN_SEARCH_TEMPLATE_ACTIVITY = 537;
        int OPEN_EDIT_IMAGE_ACTIVITY = 538;
        int OPEN_WEBVIEW_ACTIVITY = 539;
        int OPEN_NEW_TASK_ACTIVITY = 540;
        int OPEN_EDIT_IMAGE_ACTIVITY_CUSTOM_FIELD = 541;
        int OPEN_DOCUMENT_PICKER = 546;
        int OPEN_DOCUMENT_CAMERA_PICKER = 547;
        int OPEN_KYC_ACTIVITY = 548;
        int PLACE_AUTOCOMPLETE_REQUEST_CODE = 550;
        int OPEN_EDIT_TASK_ACTIVITY = 551;
        int OPEN_TAXI_ACTIVITY = 552;
        int OPEN_FREELANCER_ACTIVITY = 553;
        int VERIFY_BARCODE_REQUEST = 554;
        int VERIFY_BARCODE_AT_DELIVERY_AUTOMATICALLY = 555;
        int VERIFY_BARCODE_AT_DELIVERY_MANUALLY = 556;
        int OPEN_ADDITIONAL_DOCUMENT_PICKER = 557;
        int OPENED_HISTORY_ACTIVITY = 557;
        int OPEN_CAPACITY_MANAGEMENT = 558;
        int REQ_CODE_PLAY_SERVICES_RESOLUTION = 16061;
    }

    interface NotificationType {
        int METERING_NOTIFICATION = 1450;
    }

    interface SnackBarType {
        int ERROR = 0;
        int SUCCESS = 1;
        int MESSAGE = 2;
    }

    enum StatusCode {
        /**
         * NONE is a real constant and also the fallback of get, so get(0) and get(999) both return
         * NONE.
         */
        NONE(0),
        ACTION_COMPLETE(200),
        SHOW_ERROR_MESSAGE(201),
        STRIPE_ERROR_MESSAGE(202),
        /**
         * INVALID_ACCESS_TOKEN and SESSION_EXPIRE both carry 101. Because get stops at the first
         * match in declaration order, get(101) always returns INVALID_ACCESS_TOKEN.
         */
        INVALID_ACCESS_TOKEN(101),
        PICK_UP_INCOMPLETE(410),
        BILLING_PLAN_EXPIRED(401),
        PARAMETER_MISSING(100),
        TASK_DELETED(501),
        AVAIBALITY_STATUS_CHANGED(210),
        REQUEST_ERROR(400),
        EXECUTION_ERROR(404),
        NETWORK_ERROR(411),
        PARSING_ERROR(413),
        SESSION_EXPIRE(101);
        /**
         * The numeric code this constant stands for, which more than one constant can share.
         */
        private final int statusCode;

        StatusCode(int statusCode) {
            this.statusCode = statusCode;
        }

        // Returns the first constant with the given code, NONE if there is none
        public static StatusCode get(int statusCode) {

            StatusCode curStatusCode = NONE;

            // A linear scan over values(), which returns a new array on each call.
            for (StatusCode codeInstance : StatusCode.values()) {
                if (codeInstance.getStatusCode() == statusCode) {
                    curStatusCode = codeInstance;
                    break;
                }
            }
            return curStatusCode;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }

}
