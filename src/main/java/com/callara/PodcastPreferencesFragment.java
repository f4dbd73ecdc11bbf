/*
 * Preference list built from R.xml.preferences that keeps the DEFAULT_PLAY_MODE list showing its
 * chosen entry as its summary. The summary is set once in onResume, then kept current by a
 * shared-preference listener that is registered in onResume and removed in onPause, so changes are
 * tracked only while the fragment is resumed.
 */
package com.callara;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        if (getPreferenceManager() == null)
        {
            // PreferenceFragmentCompat's own onCreate sets up the manager before calling this
            // method.
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        addPreferencesFromResource(R.xml.preferences);

        // The XML must define a ListPreference with this key, because onResume uses it without a
        // null check.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences oPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (oPreferences != null)
        {
            oPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // getEntry gives the display label for the stored value, so the label rather than the raw
        // value becomes the summary.
        CharSequence oSummary = playModePreference.getEntry().toString();
        playModePreference.setSummary(oSummary);

        SharedPreferences oPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (oPreferences != null)
        {
            oPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Any changed key that is not a ListPreference on this screen, including keys not shown
        // here, is ignored.
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
        }
    }
}
