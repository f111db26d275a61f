package com.obvalin.retrofit2;

import com.google.gson.Gson;

/**
 * Turns a reply's data into a model. Not generic itself, so that callers holding a raw {@link APIError}
 * still get the model's type back.
 */
public abstract class DataConverter {

    abstract Object dataObject();

    /**
     * @return data received according to its {@link Class} form
     */
    public <M> M toResponseModel(Class<M> modelClass) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(dataObject()), modelClass);
    }
}
