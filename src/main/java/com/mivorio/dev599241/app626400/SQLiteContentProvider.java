/*
 * Abstract ContentProvider base holding one Boolean value per calling thread.
 */
package com.mivorio.dev599241.app626400;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
