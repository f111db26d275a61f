package com.obvalin.model;

/**
 * One entry of the cancel/fail reason list, with its radio-button state.
 */
public class CancelReason {

    private String reason;
    private boolean isChecked;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }
}
