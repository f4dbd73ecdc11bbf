package com.callara;

import android.widget.Toast;

/*
 * Tells the user that no track info could be obtained.
 */
final class Podcast38343$18 implements Runnable {
    /**
     * Needs only the activity, because no fields are updated.
     */
    Podcast38343$18(Podcast38343 podcast) {
        this.podcast = podcast;
    } // Podcast38343$18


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


    private final Podcast38343 podcast;

} // Podcast38343$18
