package android.support.v7.preference;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the support library's PreferenceScreen (preference-v7 is served in no version):
 * the preferences of one preferences XML, in order.
 */
public final class PreferenceScreen
{
    final List<Preference> preferences = new ArrayList<Preference>();

    PreferenceScreen()
    {
    }

    Preference findPreference(CharSequence key)
    {
        for (Preference preference : preferences) {
            if (key.equals(preference.key)) {
                return preference;
            }
        }
        return null;
    }
}
