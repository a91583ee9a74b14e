package com.inter.firesdklib.download.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * An open helper that keeps its one writable handle for the subclasses' queries.
 */
public abstract class BaseDatabase extends SQLiteOpenHelper {

    protected SQLiteDatabase mSqLiteDatabase;

    public BaseDatabase(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Synchronized, so concurrent callers share one handle. A handle that has been closed is
     * replaced by a newly opened one.
     */
    public synchronized SQLiteDatabase getDataBase() {
        if (mSqLiteDatabase == null || !mSqLiteDatabase.isOpen()) {
            mSqLiteDatabase = getWritableDatabase();
        }
        return mSqLiteDatabase;
    }
}
