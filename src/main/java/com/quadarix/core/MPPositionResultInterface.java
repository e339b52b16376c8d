package com.quadarix.core;

/**
 * A position fix: where, how accurate (metres) and, when known, the heading (degrees).
 */
public interface MPPositionResultInterface {
    MPPoint getPoint();

    float getAccuracy();

    boolean hasBearing();

    float getBearing();
}
