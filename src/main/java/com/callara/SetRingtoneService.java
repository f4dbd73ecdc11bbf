package com.callara;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification or alarm sound. The file (a bundled asset, a file on
 * the device, or the downloaded copy of a remote track) is copied to the public folder for that
 * kind of sound, registered with the media store and made the default. The result is broadcast
 * as RINGTONE_SET or ERROR and shown to the user as a toast.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super ("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent (Intent intent)
    {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra ("com.callara.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra ("com.callara.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra ("com.callara.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        if (item == null) {
            report (false, getString (R.string.error_could_not_get_selected_item));
            return;
        }
        String title = (item.title != null && item.title.length() > 0) ? item.title : getString (R.string.track_has_no_title);
        String typeName = getString (getSoundTypeName (type));
        try {
            String name = Uri.parse (item.uri).getLastPathSegment();
            String mimeType = URLConnection.guessContentTypeFromName (name);
            ContentValues values = new ContentValues();
            values.put (MediaStore.MediaColumns.TITLE, title);
            values.put (MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
            values.put (MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put (MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put (MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put (MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri sound;
            InputStream in = openSource (item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The media store makes the file in the public folder, and the track is written into it.
                    values.put (MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put (MediaStore.MediaColumns.RELATIVE_PATH, getSoundDirectory (type));
                    sound = getContentResolver().insert (table, values);
                    if (sound == null) {
                        throw new IOException ("The media store did not take " + name);
                    }
                    copy (in, getContentResolver().openOutputStream (sound));
                }
                else {
                    File folderFile = Environment.getExternalStoragePublicDirectory (getSoundDirectory (type));
                    folderFile.mkdirs();
                    File target = new File (folderFile, name);
                    String path = target.getAbsolutePath();
                    values.put (MediaStore.MediaColumns.DATA, path);
                    // A sound set before from the same file is replaced, not listed twice. Its row
                    // goes first, since the media store deletes the file with it.
                    getContentResolver().delete (table, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
                    copy (in, new FileOutputStream (target));
                    sound = getContentResolver().insert (table, values);
                    if (sound == null) {
                        throw new IOException ("The media store did not take " + path);
                    }
                }
            }
            finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri (this, type, sound);
            report (true, getString (R.string.sound_set, title, typeName));
        }
        catch (IOException | RuntimeException e) {
            report (false, getString (R.string.unable_to_set_sound, title, typeName));
        }
    }

    /**
     * Bundled tracks are read from the assets, under the playlist's audio folder when one is set.
     * Remote tracks are read from their downloaded copy, and anything else as a file on the device.
     */
    private InputStream openSource (AudioItem item, String folder) throws IOException
    {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && folder.length() > 0) {
                path = folder + "/" + path;
            }
            return getAssets().open (path);
        }
        if (item.isRemote()) {
            AudioCacheMap cache = AudioCacheService.getCacheMap ("audio_cache.dat");
            if (cache == null || !cache.isDownloaded (item.uri)) {
                throw new IOException ("Not downloaded: " + item.uri);
            }
            return new FileInputStream (cache.getFilePath (item.uri));
        }
        Uri uri = Uri.parse (item.uri);
        return new FileInputStream (uri.getPath() != null ? uri.getPath() : item.uri);
    }

    private static void copy (InputStream in, OutputStream out) throws IOException
    {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read (buffer)) > 0) {
                out.write (buffer, 0, count);
            }
        }
        finally {
            out.close();
        }
    }

    private static String getSoundDirectory (int type)
    {
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            return Environment.DIRECTORY_ALARMS;
        case RingtoneManager.TYPE_NOTIFICATION:
            return Environment.DIRECTORY_NOTIFICATIONS;
        default:
            return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getSoundTypeName (int type)
    {
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            return R.string.alarm_sound;
        case RingtoneManager.TYPE_NOTIFICATION:
            return R.string.notification_sound;
        default:
            return R.string.ringtone;
        }
    }

    // The screens' receivers ignore both broadcasts, so the user learns the result from the toast.
    private void report (boolean success, final String message)
    {
        Intent result = new Intent (success ? "com.callara.SetRingtoneService.RINGTONE_SET"
                                            : "com.callara.SetRingtoneService.ERROR");
        result.addCategory (Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance (this).sendBroadcast (result);
        new Handler (Looper.getMainLooper()).post (new Runnable() {
            public void run() {
                Toast.makeText (getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
