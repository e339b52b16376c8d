package com.quadarix.stdapp.ui.pocactivitymain;

import com.quadarix.core.MPDataSetCache;

/**
 * Manage data Set dialog listener interface, listening to cache synchronization.
 */
public interface ManageDataSetDialogListener {

    /**
     * Triggered once <code>dataSetCache</code> has finished synchronization
     *
     * @param dataSetCache The synced MPDataSetCache object.
     */
    void onDataSetSyncDone(MPDataSetCache dataSetCache);

}
