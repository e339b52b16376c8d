package com.quadarix.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Settings of a directions query: travel mode ("walking", "bicycling", "driving", "transit"), ways to avoid
 * ("tolls", "highways", "ferries") and a departure or an arrival time.
 */
public class MPDirectionsConfig {
    private String travelMode = "walking";
    private List<String> avoidWayTypes = new ArrayList<>();
    private Date departure;
    private Date arrival;

    public String getTravelMode() {
        return travelMode;
    }

    public void setTravelMode(String travelMode) {
        this.travelMode = travelMode;
    }

    public List<String> getAvoidWayTypes() {
        return avoidWayTypes;
    }

    public void setAvoidWayTypes(List<String> avoidWayTypes) {
        this.avoidWayTypes = avoidWayTypes;
    }

    public Date getDeparture() {
        return departure;
    }

    public void setDeparture(Date departure) {
        this.departure = departure;
    }

    public Date getArrival() {
        return arrival;
    }

    public void setArrival(Date arrival) {
        this.arrival = arrival;
    }
}
