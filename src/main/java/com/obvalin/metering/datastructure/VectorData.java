/*
 * Immutable two-component vector of doubles; every operation returns a new instance and leaves
 * both operands unchanged.
 */
package com.obvalin.metering.datastructure;

public class VectorData {

    private final double x;
    private final double y;

    public VectorData(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public VectorData add(VectorData vectorData) {
        return new VectorData(x + vectorData.x, y + vectorData.y);
    }

    public VectorData sub(VectorData vectorData) {
        return new VectorData(x - vectorData.x, y - vectorData.y);
    }

    /**
     * Multiplies component by component, not a dot product: (2,3) times (4,5) gives (8,15).
     */
    public VectorData mul(VectorData vectorData) {
        return new VectorData(x * vectorData.x, y * vectorData.y);
    }

    public double getMagnitude() {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Divides both components by val; a val of zero follows double arithmetic and gives infinities
     * or NaN instead of throwing.
     */
    public VectorData devideBy(double val) {
        return new VectorData(x / val, y / val);
    }

}
