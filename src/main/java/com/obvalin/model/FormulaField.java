/*
 * Parcelable formula field with a display name, key, int type, expression, replaced expression and
 * sum string. Only the display name and sum have getters.
 */
package com.obvalin.model;

import android.os.Parcel;
import android.os.Parcelable;

public class FormulaField implements Parcelable {

	private String display_name;
	private String key;
	private String expression;
	private String replacedExp;
	private String sum;
	private int type;

	/**
	 * Reads name, key, type and then the three strings. type sits between key and expression here
	 * and in writeToParcel, not in declaration order.
	 */
	private FormulaField(Parcel in) {
		display_name = in.readString();
		key = in.readString();
		type = in.readInt();
		expression = in.readString();
		replacedExp = in.readString();
		sum = in.readString();
	}

	public static final Creator<FormulaField> CREATOR = new Creator<FormulaField>() {
		@Override
		public FormulaField createFromParcel(Parcel in) {
			return new FormulaField(in);
		}

		@Override
		public FormulaField[] newArray(int size) {
			return new FormulaField[size];
		}
	};

	public String getDisplay_name() {
		return display_name;
	}

	public String getSum() {
		return sum;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(display_name);
		dest.writeString(key);
		dest.writeInt(type);
		dest.writeString(expression);
		dest.writeString(replacedExp);
		dest.writeString(sum);
	}
}
