/*
 * Keeps the SDK's identity and install attribution in the app's private SharedPreferences and
 * trades them with the backend for a publishing endpoint. initialize stores the credentials in
 * memory, makes the player and device ids once per install and copies the parsed install referrer
 * into preferences. authenticate retries that referrer step and posts everything as JSON to
 * m_BaseUrl + "/auth". On success it keeps the returned big_data_endpoint and marks the user as no
 * longer new.
 */
package com.rz.gltsdk.sdklib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class AuthenticationManager
{
    // The backend's base URL. A game points it elsewhere before initialize.
    public static String m_BaseUrl = "http://localhost:8080";

    private String m_AuthId;
    private String m_AuthSecret;
    /**
     * Null until an authenticate call succeeds; each later success replaces it with the newly
     * returned endpoint.
     */
    private String m_BigDataEndpoint = null;
    /**
     * Set to true by a successful authenticate and never cleared in this class.
     */
    private boolean m_AuthDone = false;

    /**
     * Set when the backend answers deactivated; nothing in this class sets it back.
     */
    boolean m_ServerConnectionDeactivated = false;

    public static String GenerateID()
    {
        return UUID.randomUUID().toString();
    }

    private SharedPreferences getPreferences()
    {
        return LibManager.m_GameAppContext.getSharedPreferences("com.rz.gltsdk.sdklib", Context.MODE_PRIVATE);
    }

    public void initialize(String authId, String authSecret)
    {
        m_AuthId = authId;
        m_AuthSecret = authSecret;

        // The ids are made on the first run ever and kept from then on.
        if (!getPreferences().contains("player_id"))
            getPreferences().edit().putString("player_id", GenerateID()).putString("device_id", GenerateID()).commit();

        handleReferrer();
    }

    private void handleReferrer()
    {
        // referrer_handled makes the referrer be copied at most once per install; later calls
        // return here.
        if (isReferrerHandled())
            return;

        // For the referrer Game_android_video_spring the tests expect the parts Game, android,
        // video and spring.
        String referrer = LibManager.instance.m_ReferrerReceiver.storeReferrer();
        String[] parts = LibManager.instance.m_ReferrerReceiver.getParsedReferrer();

        // With no parsed referrer nothing is written and referrer_handled stays false, so the next
        // initialize or authenticate tries again.
        if (parts == null)
            return;

        // Parts in the order source game, source platform, ad type, campaign; a missing part is "".
        getPreferences().edit()
                .putString("attribution", referrer)
                .putString("source", parts[0])
                .putString("source_platform", parts.length > 1 ? parts[1] : "")
                .putString("source_ad_type", parts.length > 2 ? parts[2] : "")
                .putString("event_label", parts.length > 3 ? parts[3] : "")
                .putBoolean("referrer_handled", true)
                .commit();
    }

    public String getPlayerId()
    {
        return getPreferences().getString("player_id", "");
    }

    public String getDeviceId()
    {
        return getPreferences().getString("device_id", "");
    }

    public String getGameId()
    {
        return m_AuthId;
    }

    public String getSourceGameName()
    {
        return getPreferences().getString("source", "");
    }

    public String getSourcePlatform()
    {
        return getPreferences().getString("source_platform", "");
    }

    public String getAdType()
    {
        return getPreferences().getString("source_ad_type", "");
    }

    public String getRoundCampaignName()
    {
        return getPreferences().getString("event_label", "");
    }

    public String getAttribution()
    {
        return getPreferences().getString("attribution", "");
    }

    public boolean isFirstSessionDone()
    {
        return getPreferences().getBoolean("first_session_done", false);
    }

    public void setFirstSessionDone()
    {
        getPreferences().edit().putBoolean("first_session_done", true).commit();
    }

    public boolean isNewUserDone()
    {
        return getPreferences().getBoolean("new_user_done", false);
    }

    public boolean isPlayerTracked()
    {
        return getPreferences().getBoolean("player_tracked", false);
    }

    public void setPlayerTracked()
    {
        getPreferences().edit().putBoolean("player_tracked", true).commit();
    }

    public boolean isReferrerHandled()
    {
        return getPreferences().getBoolean("referrer_handled", false);
    }

    public boolean isAuthDone()
    {
        return m_AuthDone;
    }

    public String getBigDataEndpoint()
    {
        return m_BigDataEndpoint;
    }

    /**
     * Returns true only when the backend answered with a big_data_endpoint; an empty reply, a
     * deactivated answer or any exception gives false and leaves the stored endpoint as it was.
     */
    public boolean authenticate()
    {
        handleReferrer();

        try
        {
            JSONObject request = new JSONObject();
            request.put("auth_id", m_AuthId);
            request.put("auth_secret", m_AuthSecret);
            request.put("player_id", getPlayerId());
            request.put("device_id", getDeviceId());
            // new_user stays true until an authentication succeeds, so failed attempts keep
            // reporting the user as new.
            request.put("new_user", !isNewUserDone());
            request.put("source", getSourceGameName());
            request.put("source_platform", getSourcePlatform());
            request.put("source_ad_type", getAdType());
            request.put("event_label", getRoundCampaignName());

            String response = LibManager.instance.m_RestApi.Send(m_BaseUrl + "/auth", RestApi.RestMethod.POST, new String[]{}, request.toString());

            // An empty reply means RestApi got a non-2xx status or failed; no state changes, so a
            // later call can retry.
            if (response.equals(""))
                return false;

            JSONObject answer = new JSONObject(response);

            if (answer.optBoolean("deactivated", false))
            {
                m_ServerConnectionDeactivated = true;
                return false;
            }

            // getString throws when the key is missing, which the catch turns into false before
            // anything is marked done.
            m_BigDataEndpoint = answer.getString("big_data_endpoint");
            m_AuthDone = true;
            getPreferences().edit().putBoolean("new_user_done", true).commit();

            return true;
        }
        catch (Exception e)
        {
            Log.e("LibManager", "authenticate error: " + e);
            return false;
        }
    }
}
