/*
 * Catch-all data holder in which one shape carries whichever fields a given reply fills, such as
 * token, fleet info, teams, tags, languages, signup items, payout countries and transfers; fields
 * that are not filled stay null or zero. Nearly everything is read-only, and only tags and status
 * can be set.
 */
package com.obvalin.model;

import com.obvalin.model.kycdetails.StripeCountry;
import com.obvalin.model.kycdetails.Transfer;
import com.obvalin.model.multilingual.Language;

import java.util.ArrayList;

public class UniversalPojo {

    private String access_token, insertedID;
    private FleetInfo fleet_info;
    private String fleetImage;
    private int status;
    private ArrayList<String> teams;
    private ArrayList<String> tags;
    private String ref_image;
    private String ref_doc;
    private String email;
    private int registration_status;
    private ArrayList<Language> languages;
    private int fleet_calendar__edit_status;
    private int fleet_calendar__view_status;

    private ArrayList<CustomField> signup_template_items;
    private ArrayList<StripeCountry> countries;
    private ArrayList<Transfer> transfer_history;
    private int total_count;
    /**
     * Kept as a long but handed out as text by getJob_id.
     */
    private long job_id;
    private int remove_job;


    public String getJob_id() {
        // Concatenation turns the long into decimal text, so an unset id gives "0" and never null.
        return job_id + "";
    }

    public int getFleet_calendar__edit_status() {
        return fleet_calendar__edit_status;
    }

    public int getFleet_calendar__view_status() {
        return fleet_calendar__view_status;
    }

    public String getInsertedID() {
        return insertedID;
    }

    public String getAccessToken() {
        return access_token;
    }

    public String getFleetImage() {
        return this.fleetImage;
    }

    /**
     * Returns ref_image, not fleetImage; the two are separate fields.
     */
    public String getImageUrl() {
        return ref_image;
    }

    public int getRegistration_status() {
        return registration_status;
    }

    public FleetInfo getFleet_info() {
        return fleet_info;
    }

    public ArrayList<String> getTeams() {
        return teams;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public String getRef_doc() {
        return ref_doc;
    }

    public String getSupportEmail() {
        return email;
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    /**
     * Getter names differ from the fields: countries and transfer_history back these two.
     */
    public ArrayList<StripeCountry> getStripeCountry() {
        return countries;
    }

    public ArrayList<Transfer> getStripeTransfers() {
        return transfer_history;
    }

    public int getTotalCount() {
        return total_count;
    }

    public int getStatus() {
        return status;
    }

    public boolean isJobRemoved() {
        // True only for exactly 1; 0 or any other value means not removed.
        return remove_job == 1;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
