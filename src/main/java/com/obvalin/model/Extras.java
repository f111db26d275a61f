/*
 * Carries invoice HTML, a payment-complete int and a nested JobAdditionalInfo through a Parcel.
 * The constructor reads the string, the int and then the nested Parcelable, in the order
 * writeToParcel writes them. It passes JobAdditionalInfo's class loader so the nested object can
 * be found and rebuilt.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Extras implements Parcelable {

	private String invoice_html;
	private int paymentComplete;
	private JobAdditionalInfo job_additional_info;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<Extras> CREATOR = new Creator<Extras>() {
		@Override
		public Extras createFromParcel(Parcel in) {
			return new Extras(in);
		}

		@Override
		public Extras[] newArray(int size) {
			return new Extras[size];
		}
	};

	protected Extras(Parcel in) {
		invoice_html = in.readString();
		paymentComplete = in.readInt();
		job_additional_info = in.readParcelable(JobAdditionalInfo.class.getClassLoader());
	}

	public String getInvoice_html() {
		return invoice_html;
	}

	public void setInvoice(String invoice_html) {
		this.invoice_html = invoice_html;
	}

	public boolean hasInvoice(){
		// Gives false for null or "", but whitespace-only HTML still counts as an invoice.
		return invoice_html != null && !invoice_html.isEmpty();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(invoice_html);
		dest.writeInt(paymentComplete);
		// writeParcelable records the nested object's class, so a null job_additional_info is
		// written as null and read back as null.
		dest.writeParcelable(job_additional_info, flags);
	}

	public JobAdditionalInfo getJobAdditionalInfo() {
		return job_additional_info;
	}

	public void setJobAdditionalInfo(JobAdditionalInfo job_additional_info) {
		this.job_additional_info = job_additional_info;
	}


}
