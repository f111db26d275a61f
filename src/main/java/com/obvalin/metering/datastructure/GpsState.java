/*
 * Lists four GPS states, each carrying a fixed integer code from 0 to 3 that getOrdinal returns.
 */
package com.obvalin.metering.datastructure;

public enum GpsState {
    ZERO_TWO(0),
    TWO_LESS_FOUR(1),
    GREATER_FOUR(2),
    GREATER_SIX(3);

    private int ordinal;

    GpsState(int ordinal) {
        this.ordinal = ordinal;
    }

    public int getOrdinal() {
        return ordinal;
    }
}
