/*
 * Holds a map from Integer keys to RuleDefinition objects behind a plain getter and setter; the
 * map is null until set.
 */
package com.obvalin.model.userdata;

import java.util.HashMap;

public class RuleDefinationLocal {
    private HashMap<Integer, RuleDefinition> mapActionType;

    public HashMap<Integer, RuleDefinition> getMapActionType() {
        return mapActionType;
    }

    public void setMapActionType(HashMap<Integer, RuleDefinition> mapActionType) {
        this.mapActionType = mapActionType;
    }
}
