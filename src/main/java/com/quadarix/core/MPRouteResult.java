/*
 * Holds a parsed Directions answer with its status, routes and error message. Gson fills the
 * fields by name, and the SerializedName maps error_message.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A Google Directions API answer.
 */
public class MPRouteResult {
    private String status;
    private List<MPRoute> routes;
    @SerializedName("error_message")
    private String errorMessage;

    public String getStatus() {
        return status;
    }

    public List<MPRoute> getRoutes() {
        return routes;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
