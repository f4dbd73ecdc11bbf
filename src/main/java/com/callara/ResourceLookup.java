package com.callara;

import android.content.Context;

import java.util.Arrays;

/**
 * Finds a screen's index in R.array.activity_000_classes and the title of the screen at an index.
 * -1 means not listed.
 */
public final class ResourceLookup
{
    private ResourceLookup()
    {
    }

    /** Index of the given context's own class. */
    public static int getId(Context context)
    {
        return getId(context, context.getClass().getName());
    }

    /** Index of the fully qualified class name. */
    public static int getId(Context context, String className)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // indexOf compares with equals, so a name must match exactly. The first match wins, and -1
        // means the name is not listed.
        return Arrays.asList(classNames).indexOf(className);
    }

    /**
     * Title string ClassName_activity_title of the class at the index, or the app name when the
     * index is not listed or the class has no title.
     */
    public static String getName(Context context, int id)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (id >= 0 && id < classNames.length) {
            // "com.callara.FooActivity" gives "FooActivity". With no dot, lastIndexOf gives -1, so
            // the whole name is kept.
            String name = classNames[id].substring(classNames[id].lastIndexOf('.') + 1);
            int titleId = context.getResources().getIdentifier(name + "_activity_title", "string", context.getPackageName());
            // getIdentifier returns 0 when no string of that name exists.
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return context.getString(R.string.app_name);
    }
}
