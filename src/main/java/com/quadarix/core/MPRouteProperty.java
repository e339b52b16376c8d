/*
 * Wraps one double set at construction, with no setter to change it.
 */
package com.quadarix.core;

/**
 * A distance (metres).
 */
public class MPRouteProperty {
    private double value;

    public MPRouteProperty(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
