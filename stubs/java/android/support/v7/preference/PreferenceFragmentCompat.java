package android.support.v7.preference;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * Stand-in for the support library's PreferenceFragmentCompat (preference-v7 is served in no
 * version): a support Fragment that calls onCreatePreferences from onCreate and shows a row per
 * preference of the screen added from XML.
 */
public abstract class PreferenceFragmentCompat extends Fragment
{
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceScreen;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences(savedInstanceState, null);
    }

    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    public PreferenceManager getPreferenceManager()
    {
        return preferenceManager;
    }

    public void addPreferencesFromResource(int preferencesResId)
    {
        preferenceScreen = preferenceManager.inflateFromResource(preferencesResId);
    }

    public Preference findPreference(CharSequence key)
    {
        return preferenceScreen == null ? null : preferenceScreen.findPreference(key);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        if (preferenceScreen != null) {
            for (Preference preference : preferenceScreen.preferences) {
                rows.addView(preference.createView(rows));
            }
        }
        ScrollView view = new ScrollView(getActivity());
        view.addView(rows);
        return view;
    }
}
