/*
 * Keeps the app's settings as static getter and setter pairs over one private SharedPreferences
 * file, reopened by name on each call through the given context, so every context of the app sees
 * the same values. Setters commit with apply(): the next get sees the new value at once, while the
 * write to disk happens asynchronously.
 */
package com.quadarix.stdapp.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's saved choices. A string that was never set reads as null.
 */
public class SharedPrefsHelper {

    /**
     * The file name; changing it makes every setting read as its default.
     */
    private static final String PREFS_NAME = "stdapp";
    /**
     * QuadaRixActivity treats "mapbox" as Mapbox and any other value, including null, as Google
     * Maps.
     */
    private static final String MAP_PROVIDER = "map_provider";
    /**
     * QuadaRixActivity upper-cases these modes with Locale.ROOT and passes them to
     * MPSelectionMode.valueOf. A stored value must therefore be an enum name in any letter case,
     * e.g. "manual" becomes MANUAL; any other text makes valueOf throw IllegalArgumentException.
     */
    private static final String BUILDING_SELECTION_MODE = "building_selection_mode";
    private static final String FLOOR_SELECTION_MODE = "floor_selection_mode";
    private static final String TEST_MODE = "test_mode";
    private static final String SOLUTION_KEY_ALIAS = "solution_key_alias";

    /**
     * MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs( Context context ) {
        return context.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
    }

    public static String getMapProvider( Context context ) {
        return prefs( context ).getString( MAP_PROVIDER, null );
    }

    public static void setMapProvider( Context context, String provider ) {
        // Passing null removes the key, so the next get returns null again.
        prefs( context ).edit().putString( MAP_PROVIDER, provider ).apply();
    }

    public static String getBuildingSelectionMode( Context context ) {
        return prefs( context ).getString( BUILDING_SELECTION_MODE, null );
    }

    public static void setBuildingSelectionMode( Context context, String mode ) {
        prefs( context ).edit().putString( BUILDING_SELECTION_MODE, mode ).apply();
    }

    public static String getFloorSelectionMode( Context context ) {
        return prefs( context ).getString( FLOOR_SELECTION_MODE, null );
    }

    public static void setFloorSelectionMode( Context context, String mode ) {
        prefs( context ).edit().putString( FLOOR_SELECTION_MODE, mode ).apply();
    }

    /**
     * Returns false until setTestMode has stored a value.
     */
    public static boolean getTestMode( Context context ) {
        return prefs( context ).getBoolean( TEST_MODE, false );
    }

    public static void setTestMode( Context context, boolean testMode ) {
        prefs( context ).edit().putBoolean( TEST_MODE, testMode ).apply();
    }

    public static String getSolutionKeyAlias( Context context ) {
        return prefs( context ).getString( SOLUTION_KEY_ALIAS, null );
    }

    public static void setSolutionKeyAlias( Context context, String key ) {
        prefs( context ).edit().putString( SOLUTION_KEY_ALIAS, key ).apply();
    }

    /**
     * Has the same effect as setSolutionKeyAlias with null.
     */
    public static void clearSolutionKeyAlias( Context context ) {
        prefs( context ).edit().remove( SOLUTION_KEY_ALIAS ).apply();
    }
}
