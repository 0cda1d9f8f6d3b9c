/*
 * Runs flushEvents on the AsyncTask background thread, then clears the static
 * m_EventFlushInProgress flag under LibManager.instance.m_FlushEventsSyncLock.
 */
package com.rz.gltsdk.sdklib;

import android.os.AsyncTask;

public class FlushEventsAsync extends AsyncTask<Void, Void, Void>
{
    static boolean m_EventFlushInProgress = false;

    @Override
    protected Void doInBackground(Void... params)
    {
        LibManager.instance.m_EventManager.flushEvents();

        synchronized (LibManager.instance.m_FlushEventsSyncLock)
        {
            m_EventFlushInProgress = false;
        }

        return null;
    }
}
