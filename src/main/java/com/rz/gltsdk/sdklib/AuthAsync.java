/*
 * Runs authenticate on the AsyncTask background thread, then clears the static m_AuthInProgress
 * flag under LibManager.instance.m_AuthSyncLock, whether or not authentication succeeded.
 */
package com.rz.gltsdk.sdklib;

import android.os.AsyncTask;

public class AuthAsync extends AsyncTask<Void, Void, Void>
{
    static boolean m_AuthInProgress = false;

    @Override
    protected Void doInBackground(Void... params)
    {
        LibManager.instance.m_AuthenticationManager.authenticate();

        synchronized (LibManager.instance.m_AuthSyncLock)
        {
            m_AuthInProgress = false;
        }

        return null;
    }
}
