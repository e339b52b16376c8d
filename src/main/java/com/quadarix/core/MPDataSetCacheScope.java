package com.quadarix.core;

/**
 * Which of a solution's files a data set's sync downloads.
 */
public enum MPDataSetCacheScope {
    BASIC,
    DETAILED,
    FULL;

    boolean takes(String file) {
        switch (this) {
            case BASIC:
                return file.equals(UrlBuilder.VENUES);
            case DETAILED:
                return file.equals(UrlBuilder.VENUES) || file.equals(UrlBuilder.ROUTE_LAYERS);
            default:
                return true;
        }
    }
}
