/*
 * Kinds of camera notification: move starts by cause, ongoing moves, cancellation and idle.
 */
package com.quadarix.core.models;

public enum MPCameraEvent {
    MOVE_STARTED_GESTURE,
    MOVE_STARTED_API_ANIMATION,
    MOVE_STARTED_DEVELOPER_ANIMATION,
    ON_MOVE,
    MOVE_CANCELLED,
    IDLE
}
