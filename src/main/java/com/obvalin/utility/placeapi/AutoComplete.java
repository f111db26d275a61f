/*
 * Autocomplete reply from the place search endpoint. getPredictions returns the "data" list, or
 * null when the reply omits it.
 */
package com.obvalin.utility.placeapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.obvalin.retrofit2.BaseResponse;

import java.util.ArrayList;

public class AutoComplete extends BaseResponse {
	@Expose
	@SerializedName("data")
	private ArrayList<Predictions> data;

	public ArrayList<Predictions> getPredictions() {
		return data;
	}

}
