/*
 * Maps Event objects to and from the events table of EventDatabase. Inserts let the table pick the
 * uid, while updates and deletes find the row by uid. So only an Event read back through getAll or
 * getLatest carries a uid that matches a row. Each query loads every matching row into a list at
 * once.
 */
package com.rz.gltsdk.sdklib;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class EventDao
{
    private EventDatabase m_Database;

    EventDao(EventDatabase database)
    {
        m_Database = database;
    }

    /**
     * The Event's uid is ignored, and the new row's id is not returned to the caller.
     */
    public void insertEvent(Event event)
    {
        ContentValues values = new ContentValues();
        values.put("generated_at", event.getGeneratedAt());
        values.put("event_name", event.getEventName());
        values.put("event_string_value", event.getEventStringValue());
        values.put("event_float_value", event.getEventFloatValue());
        m_Database.getWritableDatabase().insert("events", null, values);
    }

    /**
     * A uid with no row updates nothing and raises no error.
     */
    public void updateEventFloatValue(int uid, double value)
    {
        ContentValues values = new ContentValues();
        values.put("event_float_value", value);
        m_Database.getWritableDatabase().update("events", values, "uid = ?", new String[]{ Integer.toString(uid) });
    }

    // Oldest first.
    public List<Event> getAll()
    {
        return query(null, null, "uid ASC");
    }

    // Newest first.
    public List<Event> getLatest()
    {
        return query(null, null, "uid DESC");
    }

    // Newest first, rows of that name only.
    public List<Event> getLatest(String eventName)
    {
        return query("event_name = ?", new String[]{ eventName }, "uid DESC");
    }

    public void delete(Event event)
    {
        // An Event never read back has uid 0, which no AUTOINCREMENT row gets, so nothing is
        // deleted.
        m_Database.getWritableDatabase().delete("events", "uid = ?", new String[]{ Integer.toString(event.getUid()) });
    }

    /**
     * A null selection with null arguments selects every row; since AUTOINCREMENT uids only grow,
     * ordering by uid is insertion order.
     */
    private List<Event> query(String selection, String[] selectionArgs, String orderBy)
    {
        List<Event> events = new ArrayList<>();
        Cursor cursor = m_Database.getReadableDatabase().query("events", null, selection, selectionArgs, null, null, orderBy);

        try
        {
            while (cursor.moveToNext())
            {
                Event event = new Event();
                event.setUid(cursor.getInt(cursor.getColumnIndexOrThrow("uid")));
                event.setGeneratedAt(cursor.getLong(cursor.getColumnIndexOrThrow("generated_at")));
                event.setEventName(cursor.getString(cursor.getColumnIndexOrThrow("event_name")));
                event.setEventStringValue(cursor.getString(cursor.getColumnIndexOrThrow("event_string_value")));
                event.setEventFloatValue(cursor.getDouble(cursor.getColumnIndexOrThrow("event_float_value")));
                events.add(event);
            }
        }
        finally
        {
            // Closed in finally so the cursor is freed even when a column lookup throws.
            cursor.close();
        }

        return events;
    }
}
