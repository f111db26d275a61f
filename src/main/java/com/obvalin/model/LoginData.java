/*
 * Login response payload holding a fleet info list and a popup. Gson's SerializedName maps the
 * JSON keys fleet_info and popup onto these fields. Expose marks them for Gson instances built to
 * require that annotation. The parcel form writes the list first and then the popup, and the
 * constructor reads them in that order.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginData implements Parcelable {

	@SerializedName("fleet_info")
	@Expose
	private List<FleetInfo> fleetInfo = null;

	@SerializedName("popup")
	@Expose
	private Popup popup;

	protected LoginData(Parcel in) {
		fleetInfo = in.createTypedArrayList(FleetInfo.CREATOR);
		// Popup's class loader lets readParcelable rebuild the nested object. A null popup
		// round-trips as null.
		popup = in.readParcelable(Popup.class.getClassLoader());
	}

	public List<FleetInfo> getFleetInfo() {
		return fleetInfo;
	}

	public void setFleetInfo(List<FleetInfo> fleetInfo) {
		this.fleetInfo = fleetInfo;
	}

	public static final Creator<LoginData> CREATOR = new Creator<LoginData>() {
		@Override
		public LoginData createFromParcel(Parcel in) {
			return new LoginData(in);
		}

		@Override
		public LoginData[] newArray(int size) {
			return new LoginData[size];
		}
	};

	public Popup getPopup() {
		return popup;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeTypedList accepts a null list and writes a marker, so createTypedArrayList gives
		// null back.
		dest.writeTypedList(fleetInfo);
		dest.writeParcelable(popup, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
