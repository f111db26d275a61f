package com.obvalin.model.subtask;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One cell of a Table custom field. Only id, head, val and loc travel in JSON; the rest is
 * screen state.
 */
public class Body implements Parcelable {

    @Expose
    @SerializedName("id")
    private String id;

    /**
     * Label of the column this cell belongs to.
     */
    @Expose
    @SerializedName("head")
    private String head;

    /**
     * A string, a number (status cells: 0 pending, 1 completed, 2 cancelled) or, for location
     * cells, either a JSON string or an object {add, lat, lng}.
     */
    @Expose
    @SerializedName("val")
    private Object val;

    /**
     * Address text of a location cell.
     */
    @Expose
    @SerializedName("loc")
    private String loc;

    private transient String updatedValue;
    private transient boolean editable;
    private transient int position;

    public Body() {
    }

    protected Body(Parcel in) {
        id = in.readString();
        head = in.readString();
        val = new Gson().fromJson(in.readString(), Object.class);
        loc = in.readString();
        updatedValue = in.readString();
        editable = in.readByte() != 0;
        position = in.readInt();
    }

    public static final Creator<Body> CREATOR = new Creator<Body>() {
        @Override
        public Body createFromParcel(Parcel in) {
            return new Body(in);
        }

        @Override
        public Body[] newArray(int size) {
            return new Body[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getHead() {
        return head == null ? "" : head;
    }

    public Object getVal() {
        return val;
    }

    /**
     * The value as text: "" for none, whole numbers without a decimal part ("1", not "1.0"),
     * and objects (a location {add, lat, lng}) as their JSON.
     *
     * @param type the column type the caller renders for; the text does not depend on it
     */
    public String getVal(String type) {
        if (val == null) {
            return "";
        }
        if (val instanceof String) {
            return (String) val;
        }
        if (val instanceof Number) {
            double number = ((Number) val).doubleValue();
            if (!Double.isInfinite(number) && number == Math.rint(number)) {
                return String.valueOf((long) number);
            }
            return String.valueOf(number);
        }
        if (val instanceof Boolean) {
            return val.toString();
        }
        return new Gson().toJson(val);
    }

    public void setVal(String val) {
        this.val = val;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public String getUpdatedValue() {
        return updatedValue;
    }

    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(head);
        dest.writeString(new Gson().toJson(val));
        dest.writeString(loc);
        dest.writeString(updatedValue);
        dest.writeByte((byte) (editable ? 1 : 0));
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
