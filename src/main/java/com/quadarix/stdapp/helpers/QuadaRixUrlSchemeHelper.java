package com.quadarix.stdapp.helpers;

import android.net.Uri;

import com.quadarix.stdapp.models.SchemeModel;

import java.util.List;

/**
 * Reads the app's deep links: quadarix://solution/&lt;solution key&gt; (the manifest's intent filter).
 */
public class QuadaRixUrlSchemeHelper {

    static final String SCHEME = "quadarix";
    static final String HOST = "solution";

    /**
     * @return the link's solution key, or null when the URI is not such a link or names no key
     */
    public static SchemeModel urlSchemeParser( Uri uri ) {

        List<String> segments = uri.getPathSegments();

        if ( !SCHEME.equals( uri.getScheme() ) || !HOST.equals( uri.getHost() ) || segments.isEmpty() )
            return null;

        return new SchemeModel( segments.get( 0 ) );
    }
}
