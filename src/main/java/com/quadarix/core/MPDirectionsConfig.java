package com.quadarix.core;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Settings of a directions query: travel mode ("walking", "bicycling", "driving", "transit"), ways to avoid
 * ("tolls", "highways", "ferries"), a departure or an arrival time, a traffic model ("best_guess", "pessimistic",
 * "optimistic"), a transit routing preference ("less_walking", "fewer_transfers"), transit modes ("bus", "subway",
 * "train", "tram", "rail") and units ("metric", "imperial").
 */
public class MPDirectionsConfig {
    private String travelMode = "walking";
    private List<String> avoidWayTypes = new ArrayList<>();
    private Date departure;
    private Date arrival;
    private String trafficModel;
    private String transitRoutingPreference;
    private List<String> transitModes = new ArrayList<>();
    private String units = "metric";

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

    public String getTrafficModel() {
        return trafficModel;
    }

    public void setTrafficModel(String trafficModel) {
        this.trafficModel = trafficModel;
    }

    public String getTransitRoutingPreference() {
        return transitRoutingPreference;
    }

    public void setTransitRoutingPreference(String transitRoutingPreference) {
        this.transitRoutingPreference = transitRoutingPreference;
    }

    public List<String> getTransitModes() {
        return transitModes;
    }

    public void setTransitModes(List<String> transitModes) {
        this.transitModes = transitModes;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
