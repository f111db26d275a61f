/*
 * Declares the server endpoints as Retrofit calls, and RestClient.getApiInterface supplies an
 * implementation. Each method returns a Call that does nothing until the caller runs it, as
 * NotificationReceiver does with enqueue on changeJobStatus. Three request shapes appear: form
 * posts that send a @FieldMap map as the body, multipart posts whose @PartMap entries each become
 * one part, and GET requests whose @QueryMap entries are appended to the query string. A Call can
 * be run only once, so running the same request again needs clone.
 */
package com.obvalin.retrofit2;

import com.obvalin.model.CapacityResponse;
import com.obvalin.utility.apis.BaseModel;
import com.obvalin.utility.placeapi.AutoComplete;
import com.obvalin.utility.placeapi.PlaceDetails;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;

public interface ApiInterface {

    /**
     * A path that begins with "/" keeps only the base URL's host and drops its path. With a base
     * path of /app/, this request goes to /fleet_login, not /app/fleet_login.
     */
    @FormUrlEncoded
    @POST("/fleet_access_token_login")
    Call<CommonResponse> fleetAccessTokenLogin(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet_login")
    Call<CommonResponse> fleetLogin(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet_signup")
    Call<CommonResponse> fleetSignUp(@FieldMap Map<String, String> keyValueMap);

    /**
     * Unlike the others, this path has no leading slash, so it is resolved under the base URL's
     * path. With a base path of /app/ it becomes /app/api/v2/fleet_signup.
     */
    @Multipart
    @POST("api/v2/fleet_signup")
    Call<CommonResponse> fleetSignUpMultiPart(@PartMap HashMap<String, RequestBody> data);

    /**
     * There are two job-status endpoints: this one under /fleet/, and changeJobStatus below at the
     * root path. NotificationReceiver uses the root one.
     */
    @FormUrlEncoded
    @POST("/fleet/change_job_status")
    Call<CommonResponse> agentChangeJobStatus(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/change_job_status")
    Call<CommonResponse> changeJobStatus(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/change_fleet_status")
    Call<CommonResponse> changeFleetStatus(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet_logout")
    Call<CommonResponse> fleetLogout(@FieldMap Map<String, String> keyValueMap);

    /**
     * Each map key names one part, and each RequestBody carries its own content type, so text
     * fields and file bodies can go in one request. editProfile below posts to this same path as a
     * plain form.
     */
    @Multipart
    @POST("/edit_profile_information2")
    Call<CommonResponse> uploadProfilePic(@PartMap HashMap<String, RequestBody> data);

    @FormUrlEncoded
    @POST("/get_new_tasks")
    Call<CommonResponse> getNewTasks(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/view_tasks")
    Call<CommonResponse> viewTasksForMonth(@FieldMap Map<String, String> keyValueMap);


    @FormUrlEncoded
    @POST("/scan_tasks")
    Call<CommonResponse> scanTasks(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/update_fleet_location")
    Call<CommonResponse> updateFleetLocation(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/view_tasks_for_date")
    Call<CommonResponse> viewTaskForDate(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/view_task_via_id")
    Call<CommonResponse> viewTaskViaId(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_templates")
    Call<CommonResponse> getTemplates(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet_change_password")
    Call<CommonResponse> changePassword(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/update_tb_custom_field")
    Call<CommonResponse> updateTableFields(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/add_ratings")
    Call<CommonResponse> uploadUserRating(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet_forgot_password_from_email")
    Call<CommonResponse> fleetForgotPassword(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_fleet_history")
    Call<CommonResponse> getPathForDate(@FieldMap Map<String, String> keyValueMap);

    /**
     * Same path as uploadProfilePic, but form-encoded, so only string fields can be sent.
     */
    @FormUrlEncoded
    @POST("/edit_profile_information2")
    Call<CommonResponse> editProfile(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/update_offline_data")
    Call<CommonResponse> updateOfflineData(@FieldMap Map<String, String> keyValueMap);

    @Multipart
    @POST("/update_task_detail")
    Call<CommonResponse> updateTaskDetail(@PartMap HashMap<String, RequestBody> data);

    @FormUrlEncoded
    @POST("/submit_fleet_right")
    Call<CommonResponse> submitFleetRight(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/verify_task_otp")
    Call<CommonResponse> verifyTaskOtp(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/report_punch_in_issue")
    Call<CommonResponse> reportPunchInIssue(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/delete_task_detail")
    Call<CommonResponse> deleteTaskDetail(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet_create_multiple_tasks")
    Call<CommonResponse> createTask(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fetch_fleet_weekly_job_report")
    Call<CommonResponse> getWeeklyJobReport(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fetch_fleet_job_report")
    Call<CommonResponse> fetchJobReport(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/set_day_availablilty")
    Call<CommonResponse> setDayAvailability(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_week_availablilty")
    Call<CommonResponse> getWeekAvailability(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/update_fleet_consent")
    Call<CommonResponse> updateFleetConsent(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/compare_face_image")
    Call<CommonResponse> compareFaceImage(@FieldMap HashMap<String, String> keyValueMap);

    /**
     * Returns CapacityResponse instead of CommonResponse, so the configured converter parses the
     * body into that type.
     */
    @FormUrlEncoded
    @POST("/get_fleet_capacity")
    Call<CapacityResponse> getFleetCapacity(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_related_tasks_fleet")
    Call<CommonResponse> getRelatedTask(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/resend_signup_otp")
    Call<CommonResponse> resendOTP(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/verify_fleet_signup_otp")
    Call<CommonResponse> verifyOTP(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/view_signup_fleet")
    Call<CommonResponse> viewSignupFleet(@FieldMap Map<String, String> keyValueMap);


    @FormUrlEncoded
    @POST("/get_freelancer_jobs")
    Call<CommonResponse> getFreelancerJobForDate(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/decline_freelancer_job")
    Call<CommonResponse> declineFreelancerJob(@FieldMap Map<String, String> keyValueMap);


    @FormUrlEncoded
    @POST("/submit_signup_template")
    Call<CommonResponse> submitSignUpTemplate(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/register_stripe_account")
    Call<CommonResponse> registerStripeAccount(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/delete_stripe_account")
    Call<CommonResponse> deleteStripeAccount(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_stripe_details_fleet")
    Call<CommonResponse> getStripeDetailsFleet(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_support_email")
    Call<CommonResponse> getSupportEmail(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/stripe_connect/read_transfer_history_fleet")
    Call<CommonResponse> readTransferHistoryFleet(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/update_stripe_details_fleet")
    Call<CommonResponse> updateStripeDetailsFleet(@FieldMap Map<String, String> keyValueMap);

    /**
     * Of the six paths containing "stripe", only this one is multipart; the other five are form
     * posts.
     */
    @Multipart
    @POST("/update_stripe_docs_fleet")
    Call<CommonResponse> updateStripeDocsFleet(@PartMap HashMap<String, RequestBody> data);

    @FormUrlEncoded
    @POST("/fleet/export_task_pdf")
    Call<CommonResponse> exportJobPdf(@FieldMap Map<String, String> keyValueMap);

    @GET("/jungle/get_app_translations")
    Call<CommonResponse> getTranslations(@QueryMap Map<String, String> keyValueMap);

    @GET("/jungle/get_languages")
    Call<CommonResponse> getAllLanguages(@QueryMap Map<String, String> keyValueMap);

    @Multipart
    @POST("/add_task_details")
    Call<CommonResponse> addTaskDetails(@PartMap HashMap<String, RequestBody> data);

    @Multipart
    @POST("/update_custom_fields")
    Call<CommonResponse> updateCustomFields(@PartMap HashMap<String, RequestBody> data);

    /**
     * Values in this Map<String, Object> are turned into strings by Retrofit's string conversion,
     * which defaults to toString, before being added to the query.
     */
    @GET("/directions")
    Call<BaseModel> getJungleMapsDirectionApi(@QueryMap Map<String, Object> map);

    /**
     * This and the two place lookups after it parse into PlaceDetails, AutoComplete and BaseModel
     * rather than CommonResponse. Callers therefore read those model types directly.
     */
    @GET("/geocode")
    Call<PlaceDetails> getPlaceDetailsFromPlaceID(@QueryMap Map<String, String> keyValueMap);

    @GET("/search")
    Call<AutoComplete> getAddressFromJunglePlaceApi(@QueryMap Map<String, String> keyValueMap);

    @GET("/search_reverse")
    Call<BaseModel> getJungleMapsSearchReverse(@QueryMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/fleet/update_on_duty_location")
    Call<CommonResponse> updateOnDutyLocation(@FieldMap Map<String, String> keyValueMap);

    /**
     * Like getJungleMapsDirectionApi, this takes Object values, and each one is converted to its
     * string form before form encoding.
     */
    @FormUrlEncoded
    @POST("/fleet/edit_task")
    Call<CommonResponse> editTask(@FieldMap Map<String, Object> keyValueMap);

    @FormUrlEncoded
    @POST("/insert_checkr_fleet")
    Call<CommonResponse> insertCheckerFleet(@FieldMap Map<String, String> keyValueMap);

    // Get document URL
    @Multipart
    @POST("/upload_docs")
    Call<CommonResponse> getDocumentUrl(@PartMap HashMap<String, RequestBody> data);

    /**
     * Multipart like getDocumentUrl above: each map key names one part, so a caller adds one entry
     * for every part it wants to upload.
     */
    @Multipart
    @POST("/upload_reference_images")
    Call<CommonResponse> getImageUrl(@PartMap HashMap<String, RequestBody> data);

    @FormUrlEncoded
    @POST("/acknowledge_signup_verification")
    Call<CommonResponse> acknowledgeSignupVerification(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/add_face_compare_attempts")
    Call<CommonResponse> addFaceCompareAttempts(@FieldMap Map<String, String> keyValueMap);

    /**
     * Sits under /fleet/ like agentChangeJobStatus, exportJobPdf and editTask. Its leading slash
     * means it too resolves against the host root.
     */
    @FormUrlEncoded
    @POST("/fleet/agentWallet")
    Call<CommonResponse> getAgentWalletData(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/masking")
    Call<CommonResponse> makeMaskCall(@FieldMap Map<String, String> keyValueMap);

    /**
     * Multipart, so text fields and any file bodies travel in one request, and each RequestBody
     * sets its own part's content type.
     */
    @Multipart
    @POST("/punch_in_out")
    Call<CommonResponse> punchInOut(@PartMap HashMap<String, RequestBody> data);

    @FormUrlEncoded
    @POST("/get_teams_tags_onsignup")
    Call<CommonResponse> getTeamTagsOnSignup(@FieldMap Map<String, String> keyValueMap);

    @FormUrlEncoded
    @POST("/get_attendance_history")
    Call<CommonResponse> getAttendanceHistory(@FieldMap Map<String, String> keyValueMap);

    /**
     * Like the other form posts, its map must hold no null keys or values, and its Call must be
     * run by the caller, once.
     */
    @FormUrlEncoded
    @POST("/get_extras")
    Call<CommonResponse> getExtras(@FieldMap Map<String, String> keyValueMap);

}
