/*
 * Holds the task list filter state (a sort mode, status lists for the home and history views,
 * selected templates and a search keyword) and passes it through a Parcel. The Parcel constructor
 * reads int, home statuses, templates, history statuses and then keyword, matching writeToParcel;
 * both must change together. The status getters never return null. The empty list they create for
 * an unset field is not stored in this object.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.obvalin.utility.Utils;

import java.util.ArrayList;

public class Filters implements Parcelable {

	private int taskSorting;
	private ArrayList<String> homeTaskStatusList;
	private ArrayList<String> historyTaskStatusList;
	private ArrayList<Template> templateList;
	private String keyword;

	public Filters() {
	}

	protected Filters(Parcel in) {
		taskSorting = in.readInt();
		homeTaskStatusList = in.createStringArrayList();
		// Templates sit between the two status lists in the parcel, following the write order
		// rather than the field declaration order.
		templateList = in.createTypedArrayList(Template.CREATOR);
		historyTaskStatusList = in.createStringArrayList();
		keyword = in.readString();
	}

	public static final Creator<Filters> CREATOR = new Creator<Filters>() {
		@Override
		public Filters createFromParcel(Parcel in) {
			return new Filters(in);
		}

		@Override
		public Filters[] newArray(int size) {
			return new Filters[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(taskSorting);
		dest.writeStringList(homeTaskStatusList);
		dest.writeTypedList(templateList);
		dest.writeStringList(historyTaskStatusList);
		dest.writeString(keyword);
	}

	public int getTaskSorting() {
		return taskSorting;
	}

	public void setTaskSorting(int taskSorting) {
		this.taskSorting = taskSorting;
	}

	public ArrayList<String> getHomeTaskStatusList() {
		// When unset, each call returns a new empty list, so changes to it are lost unless passed
		// back through setHomeTaskStatusList.
		return homeTaskStatusList == null ? new ArrayList<String>() : homeTaskStatusList;
	}

	public void setHomeTaskStatusList(ArrayList<String> homeTaskStatusList) {
		this.homeTaskStatusList = homeTaskStatusList;
	}

	public ArrayList<String> getHistoryTaskStatusList() {
		// Same rule as the home list: a new empty list for null, not kept in the field.
		return historyTaskStatusList == null ? new ArrayList<String>() : historyTaskStatusList;
	}

	public void setHistoryTaskStatusList(ArrayList<String> historyTaskStatusList) {
		this.historyTaskStatusList = historyTaskStatusList;
	}

	public ArrayList<Template> getTemplateList() {
		return templateList;
	}

	public void setTemplateList(ArrayList<Template> templateList) {
		this.templateList = templateList;
	}

	public String getKeyword() {
		// Normalising on read leaves the stored keyword exactly as set. Callers comparing against
		// it should use trimmed, lowercased text.
		return Utils.assign(keyword).trim().toLowerCase();
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
}
