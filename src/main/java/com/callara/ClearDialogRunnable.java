package com.callara;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be obtained.
 * <p/>
 */
final class ClearDialogRunnable implements Runnable {

    /**
     * The parent activity.
     */
    final Podcast38347 owner;

    /**
     * Captures the activity that shows the failure message.
     */
    ClearDialogRunnable(Podcast38347 aCallaRa) {

        // The activity both hosts dialog 3 and serves as the Toast's Context, so run() belongs on
        // its main thread.
        owner = aCallaRa;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {

        // Dismiss the progress dialog.
        owner.removeDialog(3);

        // The message is shown only after the progress dialog is removed, so the two do not appear
        // together.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
