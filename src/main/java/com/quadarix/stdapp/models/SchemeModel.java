/*
 * An immutable holder for the solution id named in a deep link, filled from the link's first path
 * segment.
 */
package com.quadarix.stdapp.models;

/**
 * What a deep link carries.
 */
public class SchemeModel {

    private final String solutionId;

    public SchemeModel( String solutionId ) {
        this.solutionId = solutionId;
    }

    public String getSolutionId() {
        return solutionId;
    }
}
