package com.quadarix.core;

/**
 * A custom floor selector that replaces the internal one.
 */
public interface MPFloorSelectorInterface {
}
