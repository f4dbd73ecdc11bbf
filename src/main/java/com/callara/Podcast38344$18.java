package com.callara;

import android.widget.Toast;

/*
 * Tells the user that no track info could be obtained.
 */
final class Podcast38344$18 implements Runnable {
    /**
     * Needs only the activity, because no fields are updated.
     */
    Podcast38344$18(Podcast38344 podcast) {
        this.podcast = podcast;
    } // Podcast38344$18


    /**
     * Only the waiting dialog is removed; the track info dialog and the stored fields stay as they
     * were.
     */
    @Override
    public final void run() {
        // Remove the dialog shown while fetching
        podcast.removeDialog(3);

        // Just toast & don't attempt to update display
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    } // run


    private final Podcast38344 podcast;

} // Podcast38344$18
