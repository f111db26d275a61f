/*
 * Holds task counts for one date and carries them between Android components as a Parcelable. The
 * CREATOR rebuilds each instance through the Parcel constructor, which must read the date string
 * and three ints in exactly the order writeToParcel writes them. The getters return the counts as
 * text for display.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class DateTasks implements Parcelable {

	private String date;
	private int incomplete_tasks;
	private int total_tasks;
	private int completed_tasks;
	public static final Creator<DateTasks> CREATOR = new Creator<DateTasks>() {
		@Override
		public DateTasks createFromParcel(Parcel in) {
			return new DateTasks(in);
		}

		@Override
		public DateTasks[] newArray(int size) {
			return new DateTasks[size];
		}
	};

	/**
	 * Read order mirrors writeToParcel: date, incomplete, total, completed. Changing one side
	 * without the other shifts every later value.
	 */
	DateTasks(Parcel in) {
		date = in.readString();
		incomplete_tasks = in.readInt();
		total_tasks = in.readInt();
		completed_tasks = in.readInt();
	}

	public DateTasks() {

	}

	public String getDate() {
		return date;
	}

	public String getIncomplete_tasks() {
		// Appending "" turns the int into its decimal text, so 3 becomes "3".
		return incomplete_tasks + "";
	}

	public String getTotal_tasks() {
		return completed_tasks + "";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(date);
		dest.writeInt(incomplete_tasks);
		dest.writeInt(total_tasks);
		dest.writeInt(completed_tasks);
	}

	@Override
	public String toString() {
		// With date "Mon", 3 incomplete and 5 total, this gives "Mon: 3(5)".
		return date + ": " + incomplete_tasks + "("
				+ total_tasks + ")";
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
