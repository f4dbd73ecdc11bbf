/*
 * Settings screen that hosts PodcastPreferencesFragment below a toolbar used as the action bar,
 * with Up closing the screen. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE choice
 * from the default shared preferences, which the fragment's preference items write to, falling
 * back to STREAM.
 */
package com.callara;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    public static PlayerType getDefaultPlayMode(final Context oContext)
    {
        PlayerType oDefaultPlayMode = PlayerType.STREAM;
        SharedPreferences oPrefs = PreferenceManager.getDefaultSharedPreferences(oContext);
        if (oPrefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException if the stored string is not a
            // PlayerType name; STREAM is used only when the key is absent.
            oDefaultPlayMode = Enum.valueOf(PlayerType.class, oPrefs.getString("DEFAULT_PLAY_MODE",
                    PlayerType.STREAM.name()));
        }

        return oDefaultPlayMode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace leaves only one preferences fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional in the layout; without it getSupportActionBar below returns
        // whatever the theme supplies, possibly null, and the setup is then skipped.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);

        }

        ActionBar oActionBar = getSupportActionBar();
        if (oActionBar != null)
        {
            // Configure the action bar
            oActionBar.setDisplayShowHomeEnabled(true);

            oActionBar.setHomeButtonEnabled(false);
            oActionBar.setDisplayShowCustomEnabled(false);
            // The Up arrow's tap arrives as android.R.id.home in onOptionsItemSelected.
            oActionBar.setDisplayHomeAsUpEnabled(true);
            oActionBar.setDisplayShowTitleEnabled(true);
            oActionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            // Up finishes this activity rather than opening a parent, returning to whatever
            // started it.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // AdLoader is notified each time this screen stops.
        AdLoader.onActivityStopped(this);
    }
}
