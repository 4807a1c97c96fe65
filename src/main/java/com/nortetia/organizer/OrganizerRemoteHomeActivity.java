/*
 * Home grid for a remote phone's organizer: it titles itself with the previously synced phone's
 * name on create and on every resume. It loads data explicitly at creation, since the parent skips
 * its resume refresh for this class, and replaces the parent's back handling.
 */
package com.nortetia.organizer;

import android.os.Bundle;

public class OrganizerRemoteHomeActivity extends OrganizerHomeActivity {

    private static final String TAG = "OrganizerRemoteHomeActivity";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActivityTitleName(SyncManager.client().getPreviousSyncPhoneInfo().name);
        loadData(LoadDataReason.INIT);
    }
    
    @Override
    protected void onResume() {
        setActivityTitleName(SyncManager.client().getPreviousSyncPhoneInfo().name);
        super.onResume();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    // if is synced, ask to go to local mode, else return to local organizer.
    @Override
    public void onBackPressed() {
        if (SyncManager.i().getMode() == SyncManager.MODE.SYNCED_MODE) {
            triggerGotoLocalDialog();
        } else {
            goBackToLocalOrgainzer(false);
        }
    }

}
