package com.callara;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Shows the preferences and keeps each list preference's summary equal to its chosen entry.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // Needs the preference manager that super.onCreate creates, so calling this earlier fails
        // fast.
        if (this.a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }
        PreferenceScreen preferenceScreen = this.a.a(d_3, b());
        PreferenceManager preferenceManager = this.a;
        boolean screenChanged = false;
        if (preferenceScreen != preferenceManager.c)
        {
            // The old screen gets l() before it is replaced.
            if (preferenceManager.c != null)
            {
                preferenceManager.c.l();
            }

            preferenceManager.c = preferenceScreen;
            screenChanged = true;
        }
        if (screenChanged && preferenceScreen != null)
        {
            this.b = true;
            // Posts message 1 at most once, so repeated screen changes do not queue duplicate
            // messages.
            if (this.c && !this.e.hasMessages(1))
            {
                this.e.obtainMessage(1).sendToTarget();
            }
        }

        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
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

        // Set on every resume because changes made while paused were not heard by the listener.
        CharSequence oSummary = playModePreference.f().toString();
        playModePreference.a((CharSequence) oSummary);

        // Registered in onResume and removed in onPause, so summaries are only updated while the
        // screen is visible.
        SharedPreferences oPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (oPreferences != null)
        {
            oPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference connectionPref = a(key);
        // Only list preferences get their summary refreshed; other keys are ignored.
        if (connectionPref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.a(listPref.f());
        }
    }
}
