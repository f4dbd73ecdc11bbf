package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the support library's Preference (preference-v7 is served in no version): a row
 * with the android:title and android:summary of its XML element, stored under android:key in the
 * default SharedPreferences.
 */
public class Preference
{
    final Context context;
    final String key;
    final CharSequence title;
    private CharSequence summary;
    private TextView summaryView;

    Preference(Context context, AttributeSet attrs)
    {
        this.context = context;
        CharSequence keyText = getText(context, attrs, android.R.attr.key);
        key = keyText == null ? null : keyText.toString();
        title = getText(context, attrs, android.R.attr.title);
        summary = getText(context, attrs, android.R.attr.summary);
    }

    public void setSummary(CharSequence summary)
    {
        this.summary = summary;
        if (summaryView != null) {
            summaryView.setText(summary);
        }
    }

    SharedPreferences getSharedPreferences()
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The row of this preference: title and summary; a click calls onClick. */
    View createView(ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        ((TextView) view.findViewById(android.R.id.text1)).setText(title);
        summaryView = (TextView) view.findViewById(android.R.id.text2);
        summaryView.setText(summary);
        view.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Preference.this.onClick();
            }
        });
        return view;
    }

    void onClick()
    {
    }

    static CharSequence getText(Context context, AttributeSet attrs, int attr)
    {
        TypedArray values = context.obtainStyledAttributes(attrs, new int[] {attr});
        CharSequence text = values.getText(0);
        values.recycle();
        return text;
    }
}
