package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

class MPVenueCollection {
    private final List<MPVenue> venues;

    MPVenueCollection(List<MPVenue> venues) {
        this.venues = new ArrayList<>(venues);
    }

    List<MPVenue> getVenues() {
        return venues;
    }

    /**
     * A venue of the other collection replaces the one with its id here, or is added.
     */
    void merge(MPVenueCollection other) {
        for (MPVenue venue : other.venues) {
            int i = 0;
            while (i < venues.size() && !venues.get(i).getId().equals(venue.getId())) {
                i++;
            }
            if (i < venues.size()) {
                venues.set(i, venue);
            } else {
                venues.add(venue);
            }
        }
    }
}
