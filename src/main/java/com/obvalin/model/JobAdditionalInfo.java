/*
 * Wraps a single long customer id for parcel transfer. The Parcel constructor and writeToParcel
 * each handle only that long, and the setter lets callers replace it after the object is rebuilt.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class JobAdditionalInfo implements Parcelable {

	public static final Creator<JobAdditionalInfo> CREATOR = new Creator<JobAdditionalInfo>() {
		@Override
		public JobAdditionalInfo createFromParcel(Parcel in) {
			return new JobAdditionalInfo(in);
		}

		@Override
		public JobAdditionalInfo[] newArray(int size) {
			return new JobAdditionalInfo[size];
		}
	};
	private long yelo_customer_id;

	JobAdditionalInfo(Parcel in) {
		// Must stay in step with writeLong. A new field has to be added at the same position in
		// both methods.
		yelo_customer_id = in.readLong();
	}

	public long getYeloCustomerId() {
		return yelo_customer_id;
	}

	public void setYeloCustomerId(long yeloCustomerId) {
		this.yelo_customer_id = yeloCustomerId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(yelo_customer_id);
	}
}
