package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Constants.TaskStatus;
import com.obvalin.appdata.Constants.TaskType;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import com.obvalin.structure.ResponsiveList;

/**
 * A task assigned to the agent (pickup, delivery, appointment or field-workforce visit), as the
 * server sends it. Times are local "yyyy-MM-dd HH:mm:ss". toString() is the task's Gson JSON,
 * which the offline store keeps and reads back, and the task is parcelled as that same JSON.
 * The transient fields are list-layout state that HomeActivity and RealmOperations compute.
 */
public class Task implements Parcelable {

    public static final Creator<Task> CREATOR = new Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel in) {
            return new Gson().fromJson(in.readString(), Task.class);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };

    private static final String STANDARD_FORMAT = Constants.DateFormat.STANDARD_DATE_FORMAT;
    private static final int VERTICAL_TAXI = 1;
    private static final int CREATED_BY_AGENT = 2;

    private long job_id;
    private String fleet_id;
    private String order_id;
    private String job_status;
    private String job_type;
    private String vertical;
    private String job_description;
    private String tags;
    private String barcode;
    private String otp;
    private String job_capacity;
    private int created_by;

    private String customer_username;
    private String customer_email;
    private String customer_phone;
    private String job_address;
    private String job_latitude;
    private String job_longitude;
    private String job_delivery_datetime;

    private String job_pickup_name;
    private String job_pickup_phone;
    private String job_pickup_address;
    private String job_pickup_latitude;
    private String job_pickup_longitude;
    private String job_pickup_datetime;
    private String name;

    private String has_pickup;
    private String has_delivery;
    private long pickup_job_id;
    private String pickup_delivery_relationship;
    private int related_job_count;
    private int related_job_type;
    private ArrayList<Integer> related_job_indexes;
    private String route_id;
    private int more_task_count;
    private int delivery_disable;

    private int successful_radius;
    private int barcode_verified;
    private int otp_pending;
    private int hide_cancel_option;
    private int hide_failed_option;
    private int has_sliders;
    private int has_masking;

    private float customer_rating;
    private String driver_job_total;
    private String customer_job_total;

    private Fields fields;
    private ResponsiveList<TaskHistory> task_history;

    private transient int linkedStatus;
    private transient int routeNumber;
    private transient int parentRouteNumber;
    private transient boolean isLastRouteTask;
    private transient boolean isFilterEnabled;

    public Task() {
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Takes over the server state of an updated copy of this task, keeping the list-layout state.
     */
    public void absorb(Task updated) {
        if (updated == null) {
            return;
        }
        job_id = updated.job_id;
        fleet_id = updated.fleet_id;
        order_id = updated.order_id;
        job_status = updated.job_status;
        job_type = updated.job_type;
        vertical = updated.vertical;
        job_description = updated.job_description;
        tags = updated.tags;
        barcode = updated.barcode;
        otp = updated.otp;
        job_capacity = updated.job_capacity;
        created_by = updated.created_by;
        customer_username = updated.customer_username;
        customer_email = updated.customer_email;
        customer_phone = updated.customer_phone;
        job_address = updated.job_address;
        job_latitude = updated.job_latitude;
        job_longitude = updated.job_longitude;
        job_delivery_datetime = updated.job_delivery_datetime;
        job_pickup_name = updated.job_pickup_name;
        job_pickup_phone = updated.job_pickup_phone;
        job_pickup_address = updated.job_pickup_address;
        job_pickup_latitude = updated.job_pickup_latitude;
        job_pickup_longitude = updated.job_pickup_longitude;
        job_pickup_datetime = updated.job_pickup_datetime;
        name = updated.name;
        has_pickup = updated.has_pickup;
        has_delivery = updated.has_delivery;
        pickup_job_id = updated.pickup_job_id;
        pickup_delivery_relationship = updated.pickup_delivery_relationship;
        related_job_count = updated.related_job_count;
        related_job_type = updated.related_job_type;
        route_id = updated.route_id;
        more_task_count = updated.more_task_count;
        delivery_disable = updated.delivery_disable;
        successful_radius = updated.successful_radius;
        barcode_verified = updated.barcode_verified;
        otp_pending = updated.otp_pending;
        hide_cancel_option = updated.hide_cancel_option;
        hide_failed_option = updated.hide_failed_option;
        has_sliders = updated.has_sliders;
        has_masking = updated.has_masking;
        customer_rating = updated.customer_rating;
        driver_job_total = updated.driver_job_total;
        customer_job_total = updated.customer_job_total;
        fields = updated.fields;
        task_history = updated.task_history;
    }

    //<editor-fold desc="Identity and contact">

    public String getJob_id() {
        return String.valueOf(job_id);
    }

    public String getFleet_id() {
        return fleet_id;
    }

    public String getOrder_id() {
        return Utils.assign(order_id);
    }

    public String getJob_description() {
        return Utils.assign(job_description);
    }

    public String getTags() {
        return tags;
    }

    public String getBarcode() {
        return barcode;
    }

    public String getOtp() {
        return otp;
    }

    public String getJob_capacity() {
        return job_capacity;
    }

    /**
     * Who created the task; 4 and 7 are customer-side channels with their own chat.
     */
    public int getCreated_by() {
        return created_by;
    }

    /**
     * A task the agent did not create himself.
     */
    public boolean isAdminTask() {
        return created_by != CREATED_BY_AGENT;
    }

    public String getCustomer_email() {
        return customer_email;
    }

    /**
     * The contact of the task: the pickup contact for a pickup, the customer otherwise.
     */
    public String getCustomerName() {
        String contact;
        switch (getTaskType()) {
            case PICK_UP:
                contact = job_pickup_name;
                break;
            case NONE:
                contact = null;
                break;
            default:
                contact = customer_username;
                break;
        }
        return Utils.assign(Utils.isEmpty(contact) ? name : contact);
    }

    public String getPhoneNumber() {
        return Utils.assign(getTaskType() == TaskType.PICK_UP ? job_pickup_phone : customer_phone);
    }

    public String getJobAddress() {
        return Utils.assign(getTaskType() == TaskType.PICK_UP ? job_pickup_address : job_address);
    }

    public LatLng getLatLng() {
        boolean pickup = getTaskType() == TaskType.PICK_UP;
        double lat = Utils.toDouble(pickup ? job_pickup_latitude : job_latitude);
        double lng = Utils.toDouble(pickup ? job_pickup_longitude : job_longitude);
        if (lat == 0 && lng == 0) {
            return null;
        }
        return new LatLng(lat, lng);
    }

    public void setLatLng(LatLng latLng) {
        String lat = latLng == null ? null : String.valueOf(latLng.latitude);
        String lng = latLng == null ? null : String.valueOf(latLng.longitude);
        if (getTaskType() == TaskType.PICK_UP) {
            job_pickup_latitude = lat;
            job_pickup_longitude = lng;
        } else {
            job_latitude = lat;
            job_longitude = lng;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Type and status">

    public TaskType getTaskType() {
        return TaskType.getTaskByValue(Utils.toInt(job_type));
    }

    public int getJobType() {
        return Utils.toInt(job_type);
    }

    public int getVertical() {
        return Utils.toInt(vertical, 0);
    }

    public boolean isTaxiTask() {
        return getVertical() == VERTICAL_TAXI;
    }

    public String getTaskTypeText(Context context) {
        return Restring.getString(context, isTaxiTask() ? R.string.taxi : getTaskType().resourceId);
    }

    public String getJobStatus() {
        return job_status;
    }

    public void setJob_status(String job_status) {
        this.job_status = job_status;
    }

    public TaskStatus getTaskStatus() {
        return TaskStatus.getTaskStatusByValue(Utils.toInt(job_status));
    }

    public int getTaskStatusDescription() {
        return getTaskStatus().passiveResourceId;
    }

    public int getMarkerIcon() {
        return getTaskStatus().markerResourceId;
    }

    public int getSelectedMarkerIcon() {
        return getTaskStatus().selectedMarkerResourceId;
    }

    public boolean isInProgress() {
        TaskStatus status = getTaskStatus();
        return status == TaskStatus.STARTED || status == TaskStatus.ARRIVED;
    }

    public boolean isCompleted() {
        switch (getTaskStatus()) {
            case SUCCESSFUL:
            case FAILED:
            case CANCELED:
            case DECLINED:
                return true;
            default:
                return false;
        }
    }

    public boolean isSuccessful() {
        return getTaskStatus() == TaskStatus.SUCCESSFUL;
    }

    /**
     * Notes, images, barcodes and the signature can be added: the agent has arrived, or has
     * started a task that has no arrive step.
     */
    public boolean isEditable() {
        TaskStatus status = getTaskStatus();
        return status == TaskStatus.ARRIVED || (status == TaskStatus.STARTED && !hasArriveOption());
    }

    /**
     * A custom field can be changed on the edit screen, or while the task is editable, or before
     * the start when the field is meant to be filled before starting; never after completion or
     * when the field is read-only.
     */
    public boolean isEditable(CustomField customField, boolean isEditTask) {
        if (customField == null || customField.isReadOnly()) {
            return false;
        }
        if (isEditTask) {
            return true;
        }
        return !isCompleted() && (isEditable() || customField.isBeforeStart());
    }

    /**
     * The "required" mark of a custom field shows while the field is mandatory, can be filled in
     * now and is not filled yet.
     */
    public boolean isShowRequired(CustomField customField, boolean isEditTask) {
        return customField != null && customField.getData_type() != null && customField.isMandatory()
                && isEditable(customField, isEditTask) && customField.isInComplete();
    }

    /**
     * Value of the "accept" optional field, a {@link Constants.AcknowledgementType}; NONE when the
     * task has no accept step.
     */
    public int getAcceptOptionalFieldValue() {
        AppOptionalField acceptField = getAppOptionalField("accept");
        if (acceptField == null) {
            return Constants.AcknowledgementType.NONE;
        }
        return Utils.toInt(acceptField.getValue(), Constants.AcknowledgementType.NONE);
    }

    public TaskStatus getNextPositiveStatus() {
        switch (getTaskStatus()) {
            case ASSIGNED:
                switch (getAcceptOptionalFieldValue()) {
                    case Constants.AcknowledgementType.ACKNOWLEDGE:
                        return TaskStatus.ACKNOWLEDGED;
                    case Constants.AcknowledgementType.ACCEPT_DECLINE:
                        return TaskStatus.ACCEPTED;
                    default:
                        return TaskStatus.STARTED;
                }
            case ACCEPTED:
            case ACKNOWLEDGED:
                return TaskStatus.STARTED;
            case STARTED:
                return hasArriveOption() ? TaskStatus.ARRIVED : TaskStatus.SUCCESSFUL;
            case ARRIVED:
                return TaskStatus.SUCCESSFUL;
            default:
                return TaskStatus.NONE;
        }
    }

    /**
     * Decline an offered task that asks for accept/decline, fail a task being worked on, and
     * cancel it otherwise.
     */
    public TaskStatus getNextNegativeStatus() {
        switch (getTaskStatus()) {
            case ASSIGNED:
                return getAcceptOptionalFieldValue() == Constants.AcknowledgementType.ACCEPT_DECLINE
                        ? TaskStatus.DECLINED : TaskStatus.CANCELED;
            case ACCEPTED:
            case ACKNOWLEDGED:
                return TaskStatus.CANCELED;
            case STARTED:
                return isEditable() ? TaskStatus.FAILED : TaskStatus.CANCELED;
            case ARRIVED:
                return TaskStatus.FAILED;
            default:
                return TaskStatus.NONE;
        }
    }

    public boolean isNextStatusIsStart() {
        return getNextPositiveStatus() == TaskStatus.STARTED;
    }

    public boolean isHideCancelOption() {
        return hide_cancel_option == 1;
    }

    public boolean isHideFailedOption() {
        return hide_failed_option == 1;
    }

    /**
     * Whether the negative action (decline, cancel or fail) is offered, by the same rules the
     * details screen uses to show it.
     */
    public boolean isNegativeButtonEnable() {
        if (getNextNegativeStatus() == TaskStatus.NONE || isCompleted()) {
            return false;
        }
        if (getTaskStatus() == TaskStatus.ASSIGNED) {
            return getAcceptOptionalFieldValue() == Constants.AcknowledgementType.ACCEPT_DECLINE
                    || (isNextStatusIsStart() && !isHideCancelOption());
        }
        return isEditable() ? !isHideFailedOption() : !isHideCancelOption();
    }

    public boolean hasSliders() {
        return has_sliders == 1;
    }

    public boolean hasMasking() {
        return has_masking == 1;
    }

    public int getSuccessFulRadius() {
        return successful_radius;
    }

    public boolean isBarcodeVerified() {
        return barcode_verified == 1;
    }

    public void setBarcodeVerified(int barcodeVerified) {
        this.barcode_verified = barcodeVerified;
    }

    /**
     * The customer OTP still has to be checked before the status change the fleet asks it for.
     */
    public boolean isOtpNotVerified() {
        return otp_pending == 1;
    }

    /**
     * @param otpPending 1 while the OTP is still to be verified, 0 once it is
     */
    public void setOtpVerified(int otpPending) {
        this.otp_pending = otpPending;
    }

    //</editor-fold>

    //<editor-fold desc="Times">

    public String getJobPickupDatetime() {
        return job_pickup_datetime;
    }

    public void setJobPickupDatetime(String jobPickupDatetime) {
        this.job_pickup_datetime = jobPickupDatetime;
    }

    public String getJobDeliverDatetime() {
        return job_delivery_datetime;
    }

    public void setJobDeliveryDatetime(String jobDeliveryDatetime) {
        this.job_delivery_datetime = jobDeliveryDatetime;
    }

    /**
     * The date-time the task is due at: the delivery time for a delivery, the pickup/start time
     * otherwise, each falling back to the other when missing.
     */
    private String getDueDatetime() {
        String first = getTaskType() == TaskType.DELIVERY ? job_delivery_datetime : job_pickup_datetime;
        String second = getTaskType() == TaskType.DELIVERY ? job_pickup_datetime : job_delivery_datetime;
        return Utils.isEmpty(first) ? Utils.assign(second) : first;
    }

    /**
     * Start as "yyyy-MM-dd HH:mm:ss": the pickup/start time, else the delivery time, else now.
     */
    public String getStartDateTime(Context context) {
        if (!Utils.isEmpty(job_pickup_datetime)) {
            return job_pickup_datetime;
        }
        if (!Utils.isEmpty(job_delivery_datetime)) {
            return job_delivery_datetime;
        }
        return DateUtils.getInstance().getTodaysDate(STANDARD_FORMAT);
    }

    /**
     * End as "yyyy-MM-dd HH:mm:ss": the delivery/end time, else the pickup time, else now.
     */
    public String getEndDateTime(Context context) {
        if (!Utils.isEmpty(job_delivery_datetime)) {
            return job_delivery_datetime;
        }
        if (!Utils.isEmpty(job_pickup_datetime)) {
            return job_pickup_datetime;
        }
        return DateUtils.getInstance().getTodaysDate(STANDARD_FORMAT);
    }

    private String formatTime(String datetime, Context context) {
        if (Utils.isEmpty(datetime)) {
            return "";
        }
        return DateUtils.getInstance().parseDateAs(datetime, STANDARD_FORMAT, Dependencies.getTimeFormat(context),
                Dependencies.getLocale(context));
    }

    /**
     * Pickup/start time in the fleet's time format, "" when there is none.
     */
    public String getStartTime(Context context) {
        return formatTime(job_pickup_datetime, context);
    }

    /**
     * Delivery/end time in the fleet's time format, "" when there is none.
     */
    public String getEndTime(Context context) {
        return formatTime(job_delivery_datetime, context);
    }

    /**
     * The time shown on the task card: the pickup time of a pickup, the delivery time of a
     * delivery, "start - end" of an appointment or a field-workforce task.
     */
    public String getTimeOfTask(Context context) {
        switch (getTaskType()) {
            case PICK_UP:
                return getStartTime(context);
            case DELIVERY:
                return getEndTime(context);
            case APPOINTMENT:
            case MOBILE_WORKFORCE:
                return getStartTime(context) + " - " + getEndTime(context);
            default:
                return formatTime(getDueDatetime(), context);
        }
    }

    /**
     * Due date-time in the fleet's date and time format with English names, as the sorters parse
     * it; "" when the task has no time.
     */
    public String getTimeOfTaskForSorting(Context context) {
        String datetime = getDueDatetime();
        if (datetime.isEmpty()) {
            return "";
        }
        return DateUtils.getInstance().parseDateAs(datetime, STANDARD_FORMAT, Dependencies.getDateAndTimeFormat(context),
                Locale.ENGLISH);
    }

    /**
     * The day the task is due on as "yyyy-MM-dd" (the date offline tasks are stored under).
     */
    public String getDateAsString() {
        String datetime = getDueDatetime();
        Date date = parseStandard(datetime);
        if (date == null) {
            return datetime.split(" ")[0];
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
    }

    /**
     * Midnight at the start of the day the task is due on, or of today when it has no time.
     */
    public Date getOnlyDateOfTask(Context context) {
        Date date = parseStandard(getDueDatetime());
        Calendar calendar = Calendar.getInstance();
        if (date != null) {
            calendar.setTime(date);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    private static Date parseStandard(String datetime) {
        if (Utils.isEmpty(datetime)) {
            return null;
        }
        try {
            return new SimpleDateFormat(STANDARD_FORMAT, Locale.ENGLISH).parse(datetime);
        } catch (Exception e) {
            return null;
        }
    }

    //</editor-fold>

    //<editor-fold desc="Related tasks and routes">

    public boolean hasPickup() {
        return Utils.toInt(has_pickup, 0) == 1;
    }

    public boolean hasDelivery() {
        return Utils.toInt(has_delivery, 0) == 1;
    }

    public String getPickupJobId() {
        return String.valueOf(pickup_job_id);
    }

    public String getPickupDeliveryRelationship() {
        return Utils.assign(pickup_delivery_relationship);
    }

    public int getRelated_job_count() {
        return related_job_count;
    }

    /**
     * A {@link Constants.RelatedTaskType} value.
     */
    public int getRelated_job_type() {
        return related_job_type;
    }

    public int getRelatedTaskText() {
        return Constants.RelatedTaskType.getTextByValue(related_job_type);
    }

    /**
     * Positions of the route's tasks; a first index of 0 starts a new route.
     */
    public ArrayList<Integer> getRelated_job_indexes() {
        return related_job_indexes;
    }

    public void setRelated_job_indexes(ArrayList<Integer> related_job_indexes) {
        this.related_job_indexes = related_job_indexes;
    }

    public String getRoute_id() {
        return Utils.assign(route_id);
    }

    public boolean isRoutedTask() {
        return !Utils.isEmpty(Utils.assign(route_id)) && !"0".equals(route_id);
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public int getParentRouteNumber() {
        return parentRouteNumber;
    }

    public void setParentRouteNumber(int parentRouteNumber) {
        this.parentRouteNumber = parentRouteNumber;
    }

    public boolean getIsLastRouteTask() {
        return isLastRouteTask;
    }

    public void setIsLastRouteTask(int isLastRouteTask) {
        this.isLastRouteTask = isLastRouteTask == 1;
    }

    public boolean getIsFilterEnabled() {
        return isFilterEnabled;
    }

    public void setIsFilterEnabled(int isFilterEnabled) {
        this.isFilterEnabled = isFilterEnabled == 1;
    }

    public int getLinkedStatus() {
        return linkedStatus;
    }

    public void setLinkedLineStatus(int linkedStatus) {
        this.linkedStatus = linkedStatus;
    }

    /**
     * Number of tasks of the same group that fall on other dates.
     */
    public int getMoreTaskCount() {
        return more_task_count;
    }

    /**
     * A delivery that must wait for the pickups of its group.
     */
    public boolean isDeliveryDisable() {
        return delivery_disable == 1;
    }

    //</editor-fold>

    //<editor-fold desc="Fields, history and earnings">

    public Fields getFields() {
        return fields;
    }

    public boolean hasCustomFields() {
        return fields != null && fields.getCustom_field() != null && !fields.getCustom_field().isEmpty();
    }

    public boolean hasReferenceImages() {
        return fields != null && fields.getRef_images() != null && !fields.getRef_images().isEmpty();
    }

    public ResponsiveList<TaskHistory> getTask_history() {
        if (task_history == null) {
            task_history = new ResponsiveList<>();
        }
        return task_history;
    }

    public AppOptionalField getAppOptionalField(String label) {
        if (label == null || fields == null || fields.getApp_optional_fields() == null) {
            return null;
        }
        for (AppOptionalField appOptionalField : fields.getApp_optional_fields()) {
            if (label.equals(appOptionalField.getLabel())) {
                return appOptionalField;
            }
        }
        return null;
    }

    /**
     * The optional field is present and switched on for this task.
     */
    public boolean hasAppOptionalField(String label) {
        AppOptionalField field = getAppOptionalField(label);
        return field != null && field.isShow();
    }

    public boolean hasArriveOption() {
        return hasAppOptionalField("arrived");
    }

    public boolean hasNotes() {
        return hasAppOptionalField("notes");
    }

    public boolean hasImages() {
        return hasAppOptionalField("images");
    }

    public boolean hasImagesCaption() {
        return hasAppOptionalField("images_caption");
    }

    public boolean hasBarcode() {
        return hasAppOptionalField("barcode");
    }

    public boolean hasSignature() {
        return hasAppOptionalField("signature");
    }

    /**
     * The workspace bills through invoices, or an invoice already came with the task.
     */
    public boolean hasInvoice(Context context) {
        if (fields != null && fields.getExtras() != null && fields.getExtras().hasInvoice()) {
            return true;
        }
        FleetInfo fleetInfo = AppManager.getInstance().getFleetInfo(context);
        return fleetInfo != null && fleetInfo.getInvoicingModuleStatus() == 1;
    }

    public boolean isRatingAndCommentEnable() {
        return fields != null && fields.get_is_rating_comment_enabled() == 1;
    }

    public float getCustomer_rating() {
        return customer_rating;
    }

    public void setCustomerRating(float customerRating) {
        this.customer_rating = customerRating;
    }

    public String getDriverJobTotal() {
        return driver_job_total;
    }

    public void setDriver_job_total(String driverJobTotal) {
        this.driver_job_total = driverJobTotal;
    }

    public String getCustomerJobTotal() {
        return customer_job_total;
    }

    //</editor-fold>
}
