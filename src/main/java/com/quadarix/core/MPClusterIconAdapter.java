package com.quadarix.core;

/**
 * Makes the icons of clustered locations.
 */
public interface MPClusterIconAdapter {
}
