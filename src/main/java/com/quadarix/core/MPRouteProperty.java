package com.quadarix.core;

/**
 * A distance (metres) or duration (seconds) with its text.
 */
public class MPRouteProperty {
    private String text;
    private double value;

    public MPRouteProperty(String text, double value) {
        this.text = text;
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
