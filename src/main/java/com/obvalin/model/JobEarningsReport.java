/*
 * Earnings summary for a job that travels in a Parcel. It holds job and customer formula field
 * lists, preformatted strings for the distance, duration and field totals, a rating-comment flag
 * and a float rating. Both lists are rebuilt through FormulaField.CREATOR, so each element goes
 * through its own parcel constructor. Reading follows writeToParcel: two lists, four strings, an
 * int and a float.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class JobEarningsReport implements Parcelable{

	private ArrayList<FormulaField> formula_fields;
	private ArrayList<FormulaField> customer_formula_fields;
	private String total_distance;
	private String total_duration;
	private String total_fields;
	private String customer_total_fields;
	private int is_rating_comment_enabled;
	private float rating;

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<JobEarningsReport> CREATOR = new Creator<JobEarningsReport>() {
		@Override
		public JobEarningsReport createFromParcel(Parcel in) {
			return new JobEarningsReport(in);
		}

		@Override
		public JobEarningsReport[] newArray(int size) {
			return new JobEarningsReport[size];
		}
	};

	protected JobEarningsReport(Parcel in) {
		// Gives null when a null list was written, which is why the has* checks below test for
		// null.
		formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
		customer_formula_fields = in.createTypedArrayList(FormulaField.CREATOR);
		total_distance = in.readString();
		total_duration = in.readString();
		total_fields = in.readString();
		customer_total_fields = in.readString();
		is_rating_comment_enabled = in.readInt();
		// is_rating_comment_enabled and rating are parcelled but have no getter in this class.
		rating = in.readFloat();
	}

	public ArrayList<FormulaField> getFormula_fields() {
		return formula_fields;
	}

	public boolean hasFormulaFields(){
		// Gives false for both null and empty, so checking this first avoids iterating a null
		// result from getFormula_fields.
		return formula_fields != null && !formula_fields.isEmpty();
	}

	public boolean hasCustomerFormulaFields(){
		// Same null-or-empty rule for the customer list.
		return customer_formula_fields != null && !customer_formula_fields.isEmpty();
	}

	public ArrayList<FormulaField> getCustomer_formula_fields() {
		return customer_formula_fields;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeTypedList(formula_fields);
		dest.writeTypedList(customer_formula_fields);
		dest.writeString(total_distance);
		dest.writeString(total_duration);
		dest.writeString(total_fields);
		dest.writeString(customer_total_fields);
		dest.writeInt(is_rating_comment_enabled);
		dest.writeFloat(rating);
	}

	public String getTotal_distance() {
		return total_distance;
	}

	public String getTotal_duration() {
		return total_duration;
	}

	public String getTotal_fields() {
		return total_fields;
	}
}
