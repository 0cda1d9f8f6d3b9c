/*
 * Process-wide SQLiteOpenHelper for events.db at schema version 1, holding the one EventDao that
 * every caller shares. getDatabase makes it on the first call and afterwards returns that
 * instance, whatever context is passed. onCreate builds the events table when the file is first
 * created, and onUpgrade does nothing.
 */
package com.rz.gltsdk.sdklib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDatabase extends SQLiteOpenHelper
{
    static EventDatabase instance;
    private EventDao m_EventDao;

    private EventDatabase(Context context)
    {
        super(context, "events.db", null, 1);
        m_EventDao = new EventDao(this);
    }

    public static synchronized EventDatabase getDatabase(Context context)
    {
        if (instance == null)
            instance = new EventDatabase(context);

        return instance;
    }

    public EventDao eventDao()
    {
        return m_EventDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE events (uid INTEGER PRIMARY KEY AUTOINCREMENT, generated_at INTEGER, event_name TEXT, event_string_value TEXT, event_float_value REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }
}
