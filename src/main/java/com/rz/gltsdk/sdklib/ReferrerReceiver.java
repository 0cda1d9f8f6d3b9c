/*
 * Captures the install referrer broadcast and keeps it in the "referrer" preferences. onReceive
 * stores the decoded value under the receiving context, and storeReferrer copies it into the game
 * app context's preferences, which getDebugReferrer and getParsedReferrer read. The receiving
 * context is kept in a static field, so an instance created in code, such as LibManager's, sees
 * the context set when the system delivered the broadcast to its own instance.
 */
package com.rz.gltsdk.sdklib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.net.URLDecoder;

public class ReferrerReceiver extends BroadcastReceiver
{
    private static Context m_ReceiverContext;

    /**
     * Returns "" and copies nothing if no broadcast has arrived in this process; otherwise it
     * copies the stored value, possibly "", and returns it.
     */
    public String storeReferrer()
    {
        if (m_ReceiverContext == null)
            return "";

        SharedPreferences prefs = m_ReceiverContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);

        if (prefs == null)
            return "";

        String referrer = prefs.getString("referrer", "");
        Log.d("LibManager", "Referrer received : " + referrer);

        SharedPreferences prefsGame = LibManager.m_GameAppContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefsGame.edit();
        editor.putString("referrer", referrer).commit();

        return referrer;
    }

    public String getDebugReferrer()
    {
        SharedPreferences prefsGame = LibManager.m_GameAppContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);

        if (prefsGame == null)
            return "";

        return prefsGame.getString("referrer", "");
    }

    /**
     * Returns null when no broadcast has arrived in this process or the copied value is empty;
     * otherwise it returns the parts split on '_', so "a_b_c" gives three parts.
     */
    public String[] getParsedReferrer()
    {
        if (m_ReceiverContext == null)
            return null;

        SharedPreferences prefsGame = LibManager.m_GameAppContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);

        if (prefsGame == null)
            return null;

        String referrer = prefsGame.getString("referrer", "");

        if (referrer.equals(""))
            return null;

        return referrer.split("_");
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        m_ReceiverContext = context;

        if (intent != null)
        {
            try
            {
                // A missing action throws NullPointerException, which the outer catch swallows, as
                // it does any other failure.
                if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))
                {
                    String referrer = intent.getStringExtra("referrer");

                    if (referrer != null)
                    {
                        // Decoded before storing, so every reader sees the decoded form. A malformed
                        // escape can't be decoded: that referrer is stored as it came.
                        try
                        {
                            referrer = URLDecoder.decode(referrer, "UTF-8");
                        }
                        catch (IllegalArgumentException e)
                        {
                            Log.e("LibManager", "Referrer not decoded: " + e);
                        }
                        SharedPreferences prefs = m_ReceiverContext.getSharedPreferences("referrer", Context.MODE_PRIVATE);
                        prefs.edit().putString("referrer", referrer).commit();
                    }
                }
            }
            catch(Exception e)
            {

            }
        }
    }
}
