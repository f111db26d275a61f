/*
 * Describes one input field of a form: a key, a default value, an int labelRes, a required flag
 * and the value entered. It also holds an optional listener from which getView fetches the field's
 * view object. It is a plain holder and is not Parcelable.
 */
package com.obvalin.model.kycdetails;

public class StripeCustomField {

    private int labelRes;
    private String defaultValue;
    private String value;
    private String key;
    /**
     * Only the four-argument constructor sets this flag. The empty constructor leaves it false,
     * and there is no setter.
     */
    private boolean isRequired;
    private StripeCustomFieldListener listener;

    // to get the view from the user of this class
    public interface StripeCustomFieldListener {
        Object getView();
    }

    public StripeCustomField() {
    }

    public StripeCustomField(String key, String defaultValue, int labelRes, boolean isRequired) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.labelRes = labelRes;
        this.isRequired = isRequired;
    }

    public void setLabelRes(int labelRes) {
        this.labelRes = labelRes;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getLabelRes() {
        return labelRes;
    }

    public boolean isRequired() {
        return isRequired;
    }

    public StripeCustomFieldListener getListener() {
        return listener;
    }

    public void setListener(StripeCustomFieldListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null when no listener is set. Otherwise it returns whatever the listener gives back,
     * typed only as Object.
     */
    public Object getView() {
        if (listener != null) {
            return listener.getView();
        } else {
            return null;
        }
    }
}
