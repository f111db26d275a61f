/*
 * Read-only holder for a signup template's name, its custom field items and two integer flags,
 * with no setters.
 */
package com.obvalin.model;

import java.util.ArrayList;

public class SignupTemplateData {

    private ArrayList<CustomField> signup_template_items;
    private int is_editable;
    private int is_team_enabled;
    private String signup_template_name;

    public ArrayList<CustomField> getSignup_template_items() {
        return signup_template_items;
    }

    /**
     * Only the exact value 1 counts as editable; 0, 2 or any other number gives false.
     */
    public boolean isEditable() {
        return is_editable == 1;
    }

    public int isTeamEnabled() {
        return is_team_enabled;
    }

    public String getSignup_template_name() {
        return signup_template_name;
    }
}
