package com.quadarix.stdapp.helpers;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class QuadaRixUtils {

    /**
     * @return true when Google Play services are available; otherwise shows their error dialog and returns false
     */
    public static boolean CheckGooglePlayServices( Activity activity ) {

        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int result = availability.isGooglePlayServicesAvailable( activity );

        if ( result != ConnectionResult.SUCCESS ) {
            availability.getErrorDialog( activity, result, 0 ).show();
            return false;
        }

        return true;
    }
}
