package android.support.v7.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * Stand-in for the support library's ListPreference (preference-v7 is served in no version): a
 * click offers android:entries in a dialog and stores the matching android:entryValues item;
 * android:defaultValue holds until a value is stored.
 */
public class ListPreference extends Preference
{
    private final CharSequence[] entries;
    private final CharSequence[] entryValues;
    private final String defaultValue;

    ListPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        entries = getTextArray(context, attrs, android.R.attr.entries);
        entryValues = getTextArray(context, attrs, android.R.attr.entryValues);
        CharSequence defaultText = getText(context, attrs, android.R.attr.defaultValue);
        defaultValue = defaultText == null ? null : defaultText.toString();
    }

    /** The entry of the stored value, or null when the value is none of entryValues. */
    public CharSequence getEntry()
    {
        int index = getValueIndex();
        return index < 0 ? null : entries[index];
    }

    private int getValueIndex()
    {
        return Arrays.asList(entryValues).indexOf(getSharedPreferences().getString(key, defaultValue));
    }

    @Override
    void onClick()
    {
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(entries, getValueIndex(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    getSharedPreferences().edit().putString(key, entryValues[which].toString()).apply();
                    dialog.dismiss();
                }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }

    private static CharSequence[] getTextArray(Context context, AttributeSet attrs, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {attr});
        CharSequence[] texts = values.getTextArray(0);
        values.recycle();
        return texts;
    }
}
