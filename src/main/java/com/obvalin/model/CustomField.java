/*
 * Models one dynamic form field that Gson fills from JSON. It is also parcelable for passing
 * between Android components, and at runtime it is bound to a UI Listener that renders it and
 * reports its processing status. The Object-typed input, data, fleet_data and appCheck fields may
 * hold plain strings or parsed JSON structures; parseValue turns them back into strings,
 * re-serializing JSON for the Table, BarcodeVerification and Checklist types. isInComplete
 * combines the listener status, the pending updatedValue edit, the visible, mandatory and
 * read-only flags, and a per-type check of the stored JSON to decide whether the field still
 * blocks completion. listener and updatedValue are transient, so Gson skips them, and
 * writeToParcel does not write them either.
 */
package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.TableData;
import com.obvalin.model.verifybarcode.Datum;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.List;

public class CustomField implements Parcelable {
    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
    private String label;
    private String display_name;
    private String value;
    private String required;
    /**
     * Chooses the branch in isInComplete and the string mode in parseValue. It must be non-null
     * before getInput, getData, getFleet_data or isInComplete run, because both the switch and
     * equalsIgnoreCase dereference it.
     */
    private String data_type;
    /**
     * isBeforeStart is true only when Utils.toInt yields exactly 1 for this text.
     */
    private String before_start;

    public String getRequired() {
        return required;
    }

    /**
     * Typed as Object so Gson can store either a string or a nested JSON value; getInput reads it
     * back as text through parseValue.
     */
    private Object input;

    public String getTemplate_id() {
        return template_id;
    }

    private Object data;

    private String template_id;


    /**
     * In the Table and Checklist checks this wins over data whenever it is non-empty; in the
     * barcode check it wins whenever it is valid JSON.
     */
    private Object fleet_data;
    /**
     * The exact texts "Read Only" and "0" make the field read-only, and a value that converts to 2
     * hides it (see isShow).
     */
    private String app_side;
    private String updatedTimestamp;
    private int attribute;
    /**
     * When true, it forces read-only regardless of app_side.
     */
    private boolean isReadableFromProfile;

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        return dropdown;
    }

    private ArrayList<CustomFieldDropDownItem> dropdown;

    private ArrayList<Caption> caption;

    private Object appCheck;

    @SerializedName("child_items")
    private ArrayList<ChildItem> childItemList;

    private String parentLabel;
    private String childLabel;

    private ArrayList<ImageListItem> imageListItems;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Not parceled, so a copy rebuilt from a Parcel has no listener until setListener is called
     * again; until then getView and getStatus return null and render does nothing.
     */
    private transient Listener listener;

    /**
     * Holds the user's pending edit. It is lost when the object is parceled or serialized by Gson.
     */
    private transient String updatedValue;

    /**
     * If the field is mandatory and this is true, an empty updatedValue alone makes isInComplete
     * return true.
     */
    private boolean needsUpdate;
    private boolean needsSync;

    public void setExpiry_date(String expiry_date) {
        this.expiry_date = expiry_date;
    }

    private String expiry_date;


    public interface Listener {
        View getItemView();

        View render(CustomField customField);

        void reflect(CustomField customField);

        Constants.ActionEvent getStatus();

        Object getView();

    }

    public CustomField() {
    }

    /**
     * Each read mirrors one write in writeToParcel, in the same order: booleans travel as single
     * bytes, and the Object fields use readValue with this class's loader so nested Parcelable
     * values can be resolved.
     */
    protected CustomField(Parcel in) {
        label = in.readString();
        display_name = in.readString();
        value = in.readString();
        required = in.readString();
        data_type = in.readString();
        app_side = in.readString();
        template_id = in.readString();
        updatedTimestamp = in.readString();
        attribute = in.readInt();
        isReadableFromProfile = in.readByte() != 0;
        dropdown = in.createTypedArrayList(CustomFieldDropDownItem.CREATOR);
        caption = in.createTypedArrayList(Caption.CREATOR);
        needsUpdate = in.readByte() != 0;
        needsSync = in.readByte() != 0;
        before_start = in.readString();
        input = in.readValue(getClass().getClassLoader());
        data = in.readValue(getClass().getClassLoader());
        fleet_data = in.readValue(getClass().getClassLoader());
        appCheck = in.readValue(getClass().getClassLoader());
        expiry_date = in.readString();
        childItemList = in.createTypedArrayList(ChildItem.CREATOR);
        parentLabel = in.readString();
        childLabel = in.readString();
        imageListItems = in.createTypedArrayList(ImageListItem.CREATOR);
    }

    /**
     * This sequence is the wire format the Parcel constructor expects, so any new field must be
     * inserted at the same position in both methods. writeValue accepts only types Parcel knows,
     * such as String, Map, List or Parcelable, which constrains what the Object fields may hold.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(display_name);
        dest.writeString(value);
        dest.writeString(required);
        dest.writeString(data_type);
        dest.writeString(app_side);
        dest.writeString(template_id);
        dest.writeString(updatedTimestamp);
        dest.writeInt(attribute);
        dest.writeByte((byte) (isReadableFromProfile ? 1 : 0));
        dest.writeTypedList(dropdown);
        dest.writeTypedList(caption);
        dest.writeByte((byte) (needsUpdate ? 1 : 0));
        dest.writeByte((byte) (needsSync ? 1 : 0));
        dest.writeString(before_start);
        dest.writeValue(input);
        dest.writeValue(data);
        dest.writeValue(fleet_data);
        dest.writeValue(appCheck);
        dest.writeString(expiry_date);
        dest.writeTypedList(childItemList);
        dest.writeString(parentLabel);
        dest.writeString(childLabel);
        dest.writeTypedList(imageListItems);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Listener getListener() {
        return listener;
    }


    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }


    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }


    public String getExpiry_date() {
        return expiry_date;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }


    public String getLabel() {
        return Utils.assign(label);
    }

    /**
     * Prefers a non-empty display_name and otherwise falls back to the label passed through
     * Utils.assign.
     */
    public String getDisplayName() {
        if (display_name != null && !display_name.isEmpty()) {
            return display_name;
        }
        return Utils.assign(label);
    }

    /**
     * Uses a three-level fallback: display_name, then the label with underscores turned into
     * spaces (for example "fuel_level" becomes "fuel level"), and finally the localized
     * custom_field_text resource fetched through Restring.
     */
    public String getLabelName(Context context) {
        if (!Utils.isEmpty(display_name)) {
            return display_name;
        } else if (!Utils.isEmpty(label)) {
            return label.replace('_', ' ');
        }
        return Restring.getString(context, R.string.custom_field_text);
    }


    public void setRequired(String required) {
        this.required = required;
    }

    public String getData_type() {
        return data_type;
    }

    public void setData(String data) {
        this.data = data;
    }


    public boolean isBeforeStart() {
        return Utils.toInt(before_start) == 1;
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    public String getValue() {
        return value;
    }


    /**
     * The comparison is exact and case-sensitive, so "read only" does not match. A field with
     * app_side "0" is read-only yet still shown, because isShow hides only value 2.
     */
    public boolean isReadOnly() {
        String line = Utils.assign(app_side);
        return line.equals("Read Only") || line.equals("0") || isReadableFromProfile;
    }

    public String getTemplateName() {
        return template_id;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    public boolean isShow() {
        return Utils.toInt(app_side) != 2;
    }

    /**
     * The next three methods delegate to the listener; without a listener they return null or do
     * nothing.
     */
    public Object getView() {
        if (listener != null)
            return listener.getView();
        return null;
    }


    public void render(CustomField customField) {
        if (listener != null)
            listener.render(customField);
    }

    public Constants.ActionEvent getStatus() {
        if (listener != null)
            return listener.getStatus();
        return null;
    }

    /**
     * Returns true if the listener reports processing, or if a mandatory field marked needsUpdate
     * has an empty updatedValue. Otherwise the data_type branch decides.
     */
    public boolean isInComplete() {
        Constants.ActionEvent status = getStatus();
        if (status != null) {
            if (status.isProcessing()) {
                return true;
            }
        }
        if (isMandatory()) {
            if (needsUpdate) {
                if (Utils.assign(updatedValue).isEmpty()) {
                    return true;
                }
            }
        }
        // These three flags gate every type. A hidden, optional or read-only field never counts as
        // incomplete: the BarcodeVerification branch breaks to the final false, and the other
        // branches include the flags in their result.
        boolean show = isShow(), isMandatory = isMandatory(), isNotReadOnly = !isReadOnly();
        switch (data_type) {
            case "BarcodeVerification":
                String value;
                boolean checkBarCodeSucceeded;
                // Uses fleet_data if it is valid JSON, then data; if neither is, the value is
                // empty, which counts as verified.
                if (Utils.isJSONValid(getFleet_data())) {
                    value = getFleet_data();
                } else if (Utils.isJSONValid(getData())) {
                    value = getData();
                } else {
                    value = "";
                }
                // No barcodes, whether empty text or "[]", counts as success, so a mandatory
                // barcode field with no entries does not block completion.
                if (Utils.isEmpty(value) || value.equalsIgnoreCase("[]")) {
                    checkBarCodeSucceeded = true;
                } else {
                    // Every entry needs isVerified above zero. For flags 1, 1, 0 the loop stops at
                    // the third entry and marks the check as failed.
                    List<Datum> addedBarcodeList = new Gson().fromJson(value, new TypeToken<List<Datum>>() {
                    }.getType());
                    checkBarCodeSucceeded = !Utils.isEmpty(addedBarcodeList);
                    for (int i = 0; i < addedBarcodeList.size(); i++) {
                        if (addedBarcodeList.get(i).getIsVerified() <= 0) {
                            checkBarCodeSucceeded = false;
                            break;
                        }
                    }
                }
                // Only a visible, mandatory, editable barcode field can be reported incomplete
                // here; all other barcode fields fall through to the final false.
                if ((show) && (isMandatory) && (isNotReadOnly)) {
                    return !checkBarCodeSucceeded;
                }
                break;
            case "Table":
                // Starts true, so a parse failure that throws before any empty cell is found
                // leaves the table counted as entered.
                boolean isFullyEntered = true;
                try {
                    TableData tableDataObj;
                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        tableDataObj = new Gson().fromJson(getFleet_data(), TableData.class);
                    } else {
                        tableDataObj = new Gson().fromJson(getData(), TableData.class);
                    }
                    List<com.obvalin.model.subtask.Head> headList = tableDataObj.getHead();
                    List<List<Body>> bodyList = tableDataObj.getBody();
                    // Walks columns, then rows, and cell i of each row belongs to head i. Status
                    // columns with app_side 1 fail on "0" or an empty cell; other columns are
                    // checked only when mandatory and editable, and fail on an empty cell.
                    for (int i = 0; i < headList.size(); i++) {
                        com.obvalin.model.subtask.Head headListItem = headList.get(i);
                        boolean isTableCellEditable = headListItem.isMandatory() && headListItem.isEditable();
                        for (int y = 0; y < bodyList.size(); y++) {
                            List<Body> bodyListItem = bodyList.get(y);
                            if (headListItem.getApp_side() == Utils.toInt("1") && headListItem.getType().equalsIgnoreCase("status")) {
                                // This break leaves only the row loop and the outer column loop
                                // keeps going, but nothing sets the flag back to true, so the
                                // result stays incomplete.
                                if (bodyListItem.get(i).getVal("").equalsIgnoreCase("0") || bodyListItem.get(i).getVal("").equalsIgnoreCase("")) {
                                    isFullyEntered = false;
                                    break;
                                }
                            } else {
                                if (isTableCellEditable) {
                                    if (bodyListItem.get(i).getVal("").isEmpty()) {
                                        isFullyEntered = false;
                                    }
                                }
                            }
                            if (!isFullyEntered) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return (show) && (isMandatory) && (isNotReadOnly) && !isFullyEntered;

            case "Checklist":
                // A checklist counts as filled once any single item is checked, and the loop stops
                // at the first one; for checks false, true, false it stops at the second. An empty
                // list or a parse failure leaves it false, so a mandatory editable checklist stays
                // incomplete.
                boolean isFullChecked = false;
                try {
                    ArrayList<CustomFieldCheckListItem> checkListItems;
                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        checkListItems = new Gson().fromJson(getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                        }.getType());
                    } else {
                        // An empty source makes Gson return null. The loop then throws, the catch
                        // handles it, and the checklist counts as unchecked.
                        checkListItems = new Gson().fromJson(data != null ? data.toString() : "", new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                        }.getType());
                    }
                    for (CustomFieldCheckListItem checkListItem : checkListItems) {
                        isFullChecked = checkListItem.getCheck();
                        if (isFullChecked) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return (show) && (isMandatory) && (isNotReadOnly) && !isFullChecked;

            // Incomplete only when data, fleet_data and updatedValue are all empty; any one of
            // them being non-empty satisfies the field. Because getFleet_data maps "[]" to "" for
            // these types, a fleet_data of "[]" counts as empty.
            default:
                boolean isEmpty = Utils.assign(data != null ? data.toString() : "").isEmpty();
                boolean isNull = Utils.assign(getFleet_data()).isEmpty();
                boolean isEmptyStr = Utils.assign(updatedValue).isEmpty();
                return (show) && (isMandatory) && (isNotReadOnly) && (isEmpty) && (isNull) && (isEmptyStr);
        }
        return false;
    }

    @Override
    public String toString() {
        return "label: " + label + ", value: " + value + ", required: " + required + ", data_type: " + data_type + ", data: " + data
                + ", fleet_data: " + fleet_data + ", app_side: " + app_side + ", dropdown: " + (dropdown == null ? null : dropdown.toString()) + ", updatedValue: " + updatedValue
                + ", needsUpdate: " + needsUpdate;
    }


    public ArrayList<ChildItem> getChildItemList() {
        return childItemList;
    }

    public ArrayList<ImageListItem> getImageListItems() {
        return imageListItems;
    }

    /**
     * Gives the numeric form of app_side via Utils.toInt; getApp_sideString returns the raw text.
     */
    public int getApp_side() {
        return Utils.toInt(app_side);
    }

    public String getApp_sideString() {
        return app_side;
    }

    public void setApp_side(String app_side) {
        this.app_side = app_side;
    }

    public ArrayList<Caption> getCaption() {
        return caption;
    }

    public int getAttribute() {
        return attribute;
    }

    public boolean isReadableFromProfile() {
        return isReadableFromProfile;
    }

    public void setReadableFromProfile(boolean readableFromProfile) {
        isReadableFromProfile = readableFromProfile;
    }

    /**
     * getInput, getFleet_data and getData all return text through parseValue, so their results
     * depend on data_type.
     */
    public String getInput() {
        return parseValue(input);
    }

    public void setInput(Object input) {
        this.input = input;
    }

    public String getFleet_data() {
        return parseValue(fleet_data);
    }

    public String getData() {
        return parseValue(data);
    }

    public Object getAppCheck() {
        return appCheck;
    }

    public String getParentLabel() {
        return parentLabel;
    }

    public void setParentLabel(String parentLabel) {
        this.parentLabel = parentLabel;
    }

    public String getChildLabel() {
        return childLabel;
    }

    public void setChildLabel(String childLabel) {
        this.childLabel = childLabel;
    }

    public void setImageListItems(ArrayList<ImageListItem> imageListItems) {
        this.imageListItems = imageListItems;
    }

    /**
     * For Table, BarcodeVerification and Checklist, strings pass through unchanged and other
     * non-null values are re-serialized to JSON with Gson, so a parsed list comes back as JSON
     * text. For other types, the exact string "[]" becomes empty and everything else goes through
     * toString. Null gives an empty string in both cases.
     */
    private String parseValue(Object value) {
        if (getData_type().equalsIgnoreCase("Table") || getData_type().equalsIgnoreCase("BarcodeVerification") || getData_type().equalsIgnoreCase("Checklist")) {
            if (value instanceof String) {
                return value.toString();
            } else {
                Gson gson = new Gson();
                return value != null ? gson.toJson(value) : "";
            }
        } else {
            // equals("[]") matches only a String holding exactly those two characters, not an
            // empty parsed list.
            if (value != null && value.equals("[]")) {
                value = "";
            }
            return value != null ? value.toString() : "";
        }
    }
}
