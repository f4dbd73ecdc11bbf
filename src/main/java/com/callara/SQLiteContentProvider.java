/*
 * Abstract ContentProvider base keeping a per-thread flag for whether a transaction is open.
 */
package com.callara;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
