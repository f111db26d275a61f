/*
 * Groups a job's custom fields, optional app fields, reference image URLs, extras and two int
 * flags for parcel transfer. The Parcel constructor reads the two typed lists, the string list,
 * the nested Extras and then the two ints in the order writeToParcel writes them. Any new field
 * must go in at the same position on both sides. The list getters return the stored lists
 * directly.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Fields implements Parcelable {

	private ArrayList<AppOptionalField> app_optional_fields;
	private Extras extras;

	public static final Creator<Fields> CREATOR = new Creator<Fields>() {
		@Override
		public Fields createFromParcel(Parcel in) {
			return new Fields(in);
		}

		@Override
		public Fields[] newArray(int size) {
			return new Fields[size];
		}
	};

	public ArrayList<String> getRef_images() {
		return ref_images;
	}

	public ArrayList<AppOptionalField> getApp_optional_fields() {
		return app_optional_fields;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public ArrayList<CustomField> custom_field;
	private ArrayList<String> ref_images;
	private int is_rating_comment_enabled;
	private int verify_barcode_at_delivery;

	Fields(Parcel in) {
		// createTypedArrayList gives null when a null list was written, so getCustom_field and the
		// other list getters can return null.
		custom_field = in.createTypedArrayList(CustomField.CREATOR);
		app_optional_fields = in.createTypedArrayList(AppOptionalField.CREATOR);
		ref_images = in.createStringArrayList();
		// Extras' class loader is needed for readParcelable to rebuild the nested object. A null
		// extras comes back as null, which hasExtras reports.
		extras = in.readParcelable(Extras.class.getClassLoader());
		is_rating_comment_enabled = in.readInt();
		verify_barcode_at_delivery = in.readInt();
	}

	public ArrayList<CustomField> getCustom_field() {
		return custom_field;
	}

	public boolean getVerify_barcode_at_delivery(){
		// Only the exact value 1 gives true; 0, 2 and negative values all read as false.
		return verify_barcode_at_delivery == 1;
	}

	public Extras getExtras() {
		return extras;
	}

	public void setExtras(Extras extras){
		this.extras = extras;
	}

	public boolean hasExtras(){
		return extras != null;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(custom_field);
		dest.writeTypedList(app_optional_fields);
		dest.writeStringList(ref_images);
		dest.writeParcelable(extras, flags);
		dest.writeInt(is_rating_comment_enabled);
		dest.writeInt(verify_barcode_at_delivery);
	}

	public int get_is_rating_comment_enabled() {
		return is_rating_comment_enabled;
	}
}
