package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for the support library's PreferenceManager (preference-v7 is served in no version),
 * with only what the app calls: the default SharedPreferences come from android.preference, and
 * a preferences XML with Preference and ListPreference elements is read into a PreferenceScreen.
 */
public class PreferenceManager
{
    private final Context context;

    PreferenceManager(Context context)
    {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context)
    {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    PreferenceScreen inflateFromResource(int resId)
    {
        PreferenceScreen screen = new PreferenceScreen();
        XmlResourceParser parser = context.getResources().getXml(resId);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || parser.getName().equals("PreferenceScreen")) {
                    continue;
                }
                if (parser.getName().equals("ListPreference")) {
                    screen.preferences.add(new ListPreference(context, attrs));
                }
                else if (parser.getName().equals("Preference")) {
                    screen.preferences.add(new Preference(context, attrs));
                }
                else {
                    throw new InflateException("Unsupported preference element " + parser.getName());
                }
            }
        }
        catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        }
        finally {
            parser.close();
        }
        return screen;
    }
}
