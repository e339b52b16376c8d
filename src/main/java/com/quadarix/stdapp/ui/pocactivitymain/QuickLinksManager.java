/*
 * Loads the bundled quick-link list from a JSON asset, parses it with Gson into an array, and maps
 * each entry's icon file name to a drawable resource id. The constructor runs the load once with
 * no listener, so getQuickLinksList has a result right after construction. A later
 * loadQuickLinksData call replaces the stored array and then notifies its listener. Any read or
 * parse failure leaves the stored array null.
 */
package com.quadarix.stdapp.ui.pocactivitymain;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.quadarix.core.MPReadyListener;
import com.quadarix.stdapp.R;
import com.quadarix.stdapp.models.PoCQuickLink;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class QuickLinksManager {

    /**
     * The trailing separator lets a file name be appended directly, giving
     * quicklinks/poc_quicklinks.json.
     */
    static final String ASSETS_QUICK_LINKS_FOLDER = "quicklinks" + File.separator;

    private final POCMainActivity mContext ;

    public QuickLinksManager( POCMainActivity context ){
        mContext = context ;
        loadQuickLinksData( null )  ;
    }

    /**
     * Last loaded result; null when the asset is missing, empty or not valid JSON.
     */
    PoCQuickLink[] quickLinksList ;

    void loadQuickLinksData(MPReadyListener listener ) {

        PoCQuickLink[] quickLinksList = getQuickLinksListFromEmbeddedFile(  ASSETS_QUICK_LINKS_FOLDER+"poc_quicklinks.json");

        this.quickLinksList  = quickLinksList  ;

        if( quickLinksList != null ){

            for (PoCQuickLink quickLink:quickLinksList) {

                // Map the icon file name from the JSON to a bundled drawable resource
                switch (quickLink.icon) {
                    case "ic_poc_featured_white_house_small.xml":
                        quickLink.iconResId = R.drawable.ic_poc_featured_white_house_small ;
                        break;
                    case "ic_poc_featured_google_next_small.xml":
                        quickLink.iconResId = R.drawable.ic_poc_featured_google_next_small ;
                        break;
                    case "ic_poc_featured_golden_state_warriors_small.xml":
                        quickLink.iconResId = R.drawable.ic_poc_featured_golden_state_warriors_small ;
                        break;
                    case "ic_mapspeople_offices.xml":
                        quickLink.iconResId = R.drawable.ic_mapspeople_offices ;
                        break;
                    // Unknown icon names get 0, which is never a valid resource id.
                    default:
                        quickLink.iconResId = 0 ;
                        break;
                }

                // Icons come only from resources here, so any bitmap value is cleared.
                quickLink.iconBitmap = null ;
            }
        }

        // Called even when loading failed, so the listener must check getQuickLinksList for null.
        if (listener != null) {
            listener.onResult();
        }


    }

    PoCQuickLink[] getQuickLinksList(){ return quickLinksList ;}

    /**
     * Reads the asset into a buffer sized by available(), decodes it with the default charset and
     * parses it as a JSON array; returns null on a zero-length file, a read error or malformed
     * JSON.
     */
    PoCQuickLink[] getQuickLinksListFromEmbeddedFile( final String fileName ){

        byte[] fileBytes = null;
        try {
            InputStream is = mContext.getAssets().open( fileName );
            int      size   = is.available();
            fileBytes       = new byte[size];
            // One read call fills the buffer; a size below 1 or end of stream returns null before
            // parsing.
            if( size < 1 ||  is.read( fileBytes ) < 0 )
                return null ;
            is.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            fileBytes = null;
        }

        if( fileBytes == null || fileBytes.length < 1 ){
            return null ;
        }

        try {
            Gson gson = new Gson();
            return gson.fromJson( new String( fileBytes ), new TypeToken<PoCQuickLink[]>() {
            }.getType() );
        }
        catch ( JsonIOException | JsonSyntaxException e) {
            return null ;
        }
    }
}
