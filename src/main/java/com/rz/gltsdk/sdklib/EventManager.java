/*
 * Records analytics events in a local database and sends them to a remote endpoint. startSession
 * stores a session event whose duration the timer-driven handleEventTimer keeps updating, and
 * endSession writes the final duration and starts a FlushEventsAsync task. flushEvents reads every
 * stored event and posts each through sendEvent, deleting a row only once it is sent. Each posted
 * body joins the fixed user and device fields built by SetEventPayload with the event's own
 * fields, so initialize must run before any send.
 */
package com.rz.gltsdk.sdklib;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

public class EventManager
{
    private Event m_CurrentSession;
    /**
     * Opening part of the JSON body, left without its closing brace so sendEvent can append the
     * per-event fields; null until SetEventPayload runs.
     */
    private String m_EventPayload;

    /**
     * Volatile because the timer thread reads it in handleEventTimer while startSession and
     * endSession set it from the caller's thread.
     */
    volatile boolean m_SessionEnding = false;
    /**
     * Holds the list last loaded by flushEvents; each flush replaces it.
     */
    List<Event> m_Events = null;
    /**
     * Task started by the most recent endSession; null until the first one.
     */
    private FlushEventsAsync m_FlushEventsAsync;

    public static final String FIRST_SESSION = "FIRST_SESSION";
    public static final String NEW_SESSION = "NEW_SESSION";

    public static final String CUSTOM = "CUSTOM";

    EventManager()
    {
    }

    public void initialize()
    {
        // Opens the database first, then fixes the payload prefix from the authentication values
        // current at this point.
        EventDatabase.getDatabase(LibManager.m_GameAppContext);
        SetEventPayload();
    }

    /**
     * The result starts with '{' and ends after the closing quote of source_platform, with no '}',
     * so that sendEvent can continue the same object; calling it again rebuilds the prefix from
     * the current authentication values.
     */
    public void SetEventPayload()
    {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("{ \"user_id\":\"");
        stringBuilder.append(LibManager.instance.m_AuthenticationManager.getPlayerId());
        stringBuilder.append("\", \"device_os\":\"android\"");
        stringBuilder.append(", \"device_os_version\":\"").append(Build.VERSION.RELEASE);
        stringBuilder.append("\", \"device_type\":\"").append(Build.DEVICE);
        stringBuilder.append("\", \"game_id\":\"").append(LibManager.instance.m_AuthenticationManager.getGameId());
        stringBuilder.append("\", \"device_id\":\"").append(LibManager.instance.m_AuthenticationManager.getDeviceId());
        stringBuilder.append("\", \"event_label\":\"").append(LibManager.instance.m_AuthenticationManager.getRoundCampaignName());
        stringBuilder.append("\", \"source\":\"").append(LibManager.instance.m_AuthenticationManager.getSourceGameName());
        stringBuilder.append("\", \"source_ad_type\":\"").append(LibManager.instance.m_AuthenticationManager.getAdType());
        stringBuilder.append("\", \"source_platform\":\"").append(LibManager.instance.m_AuthenticationManager.getSourcePlatform()).append("\"");

        m_EventPayload = stringBuilder.toString();
    }

    /**
     * Stores one event stamped with the current epoch time in milliseconds; nothing is sent here,
     * and the row waits for the next flushEvents.
     */
    public void addEvent(String eventName, String stringValue)
    {
        Event event = new Event();
        event.setGeneratedAt(new Date().getTime());
        event.setEventName(eventName);
        event.setEventStringValue(stringValue);

        EventDatabase eventDatabase = EventDatabase.getDatabase(LibManager.m_GameAppContext);
        eventDatabase.eventDao().insertEvent(event);
    }

    /**
     * Runs on the timer thread every 5 s after startSession, so m_CurrentSession must already be
     * set. The duration is in seconds: a start of 1,000,000 ms and a current time of 1,012,500 ms
     * give 12.5, which is written to the session's row by uid.
     */
    public void handleEventTimer()
    {
        // Once endSession has begun, later ticks leave the final duration untouched.
        if (m_SessionEnding)
            return;

        long currentTime = new Date().getTime();
        EventDatabase eventDatabase = EventDatabase.getDatabase(LibManager.m_GameAppContext);

        m_CurrentSession.setEventFloatValue((currentTime - m_CurrentSession.getGeneratedAt()) / 1000.0);
        eventDatabase.eventDao().updateEventFloatValue(m_CurrentSession.getUid(), m_CurrentSession.getEventFloatValue());
    }

    public int getEventCountInDb()
    {
        EventDatabase eventDatabase = EventDatabase.getDatabase(LibManager.m_GameAppContext);
        // Counts by loading every row.
        return eventDatabase.eventDao().getAll().size();
    }

    public void startSession()
    {
        m_SessionEnding = false;

        EventDatabase eventDatabase = EventDatabase.getDatabase(LibManager.m_GameAppContext);

        m_CurrentSession = new Event();
        m_CurrentSession.setGeneratedAt(new Date().getTime());

        // The very first session is tagged FIRST_SESSION, and the flag is set right after the
        // insert, so every later call tags NEW_SESSION.
        if (!LibManager.instance.m_AuthenticationManager.isFirstSessionDone())
        {
            m_CurrentSession.setEventName(FIRST_SESSION);
            eventDatabase.eventDao().insertEvent(m_CurrentSession);
            LibManager.instance.m_AuthenticationManager.setFirstSessionDone();
        }
        else
        {
            m_CurrentSession.setEventName(NEW_SESSION);
            eventDatabase.eventDao().insertEvent(m_CurrentSession);
        }

        // Replaced by the newest stored row, taken as the one just inserted, so the held object
        // carries the uid that handleEventTimer updates.
        m_CurrentSession = eventDatabase.eventDao().getLatest().get(0);

        LibManager.instance.m_DebugSentEvents.add(m_CurrentSession.getEventDebugString());
    }

    public void endSession()
    {
        // Set first, so a timer tick that runs during this method skips its update.
        m_SessionEnding = true;
        EventDatabase eventDatabase = EventDatabase.getDatabase(LibManager.m_GameAppContext);

        List<Event> firstSessions = eventDatabase.eventDao().getLatest(FIRST_SESSION);
        List<Event> newSessions = eventDatabase.eventDao().getLatest(NEW_SESSION);

        Event sessionToClose = null;

        // The latest NEW_SESSION row wins, and the latest FIRST_SESSION row is used only when no
        // NEW_SESSION row exists; if neither exists, nothing is updated.
        if (newSessions.size() > 0)
            sessionToClose = newSessions.get(0);
        else
        if (firstSessions.size() > 0)
            sessionToClose = firstSessions.get(0);

        if (sessionToClose != null)
        {
            long currentTime = new Date().getTime();
            // The duration is measured from m_CurrentSession's start time and given in seconds.
            eventDatabase.eventDao().updateEventFloatValue(sessionToClose.getUid(), (currentTime - m_CurrentSession.getGeneratedAt()) / 1000.0);
        }

        // With the server connection deactivated, events stay stored and no flush starts.
        if (LibManager.instance.m_AuthenticationManager.m_ServerConnectionDeactivated)
            return;

        // Once a task exists, a new one starts only when the shared static flag shows no flush
        // running; the flag is tested and set under m_FlushEventsSyncLock so that two callers
        // can't both start one. On the first call, a task starts without that check.
        if (m_FlushEventsAsync != null)
        {
            synchronized (LibManager.instance.m_FlushEventsSyncLock)
            {
                if (!FlushEventsAsync.m_EventFlushInProgress)
                {
                    FlushEventsAsync.m_EventFlushInProgress = true;
                    m_FlushEventsAsync = new FlushEventsAsync();
                    m_FlushEventsAsync.execute();
                }
            }
        }
        else
        {
            m_FlushEventsAsync = new FlushEventsAsync();
            m_FlushEventsAsync.execute();
        }
    }

    /**
     * Sends stored events in the order getAll returns them and deletes each one as soon as it is
     * sent. The first failure stops the loop, so that event and all after it stay for a later
     * flush; an exception has the same effect.
     */
    public void flushEvents()
    {
        EventDatabase eventDatabase = EventDatabase.getDatabase(LibManager.m_GameAppContext);
        m_Events = eventDatabase.eventDao().getAll();

        try
        {
            for (Event event : m_Events)
            {
                if (sendEvent(event))
                {
                    Log.d("LibManager", "event sent: " + event.getEventName());
                    eventDatabase.eventDao().delete(event);
                }
                else
                {
                    Log.e("LibManager", "flushEvents send fail");
                    break;
                }
            }
        }
        catch(Exception e)
        {
            Log.e("LibManager", "flushEvents error: " + e);
        }
    }

    /**
     * Returns true only when the endpoint answers with a non-empty string; any exception yields
     * false, and the event stays stored.
     */
    private boolean sendEvent(Event event) {
        try
        {
            StringBuilder payloadBuilder = new StringBuilder();

            // Continues the object opened in m_EventPayload; the closing "} appended below
            // completes it.
            payloadBuilder.append(m_EventPayload);

            if (LibManager.instance.m_IsDevMode)
                payloadBuilder.append(", \"env\":\"dev\"");

            payloadBuilder.append(", \"insertId\":\"").append(AuthenticationManager.GenerateID());
            payloadBuilder.append("\", \"event_name\":\"").append(event.getEventName());
            payloadBuilder.append("\", \"float_value\":\"").append(Double.toString(event.getEventFloatValue()));
            // Only string_value is escaped and quoted, by JSONObject.quote; a null value is sent
            // as the text null.
            payloadBuilder.append("\", \"string_value\":").append(JSONObject.quote(String.valueOf(event.getEventStringValue())));
            payloadBuilder.append(", \"generated_at\":\"").append(Long.toString(event.getGeneratedAt()));
            payloadBuilder.append("\"}");

            // The JSON is encoded as UTF-8, then as Base64 with no line breaks, and wrapped as the
            // data of the single entry in a messages array.
            byte[] data = payloadBuilder.toString().getBytes("UTF-8");
            StringBuilder sb = new StringBuilder();
            sb.append("{ \"messages\":[{\"data\":\"");
            sb.append(Base64.encodeToString(data, Base64.NO_WRAP));
            sb.append("\"}]}");

            String payload = sb.toString();
            String endpoint = LibManager.instance.m_AuthenticationManager.getBigDataEndpoint();

            // With no endpoint yet, the send fails and the event stays stored.
            if (endpoint == null)
                return false;

            RestApi.RestMethod restMethod = RestApi.RestMethod.POST;
            String[] additionalHeaders = new String[]{};

            String retVal = LibManager.instance.m_RestApi.Send(endpoint, restMethod, additionalHeaders, payload);

            // An empty response counts as a failure and leads to at most one retry after
            // authenticating again.
            if (!retVal.equals(""))
                return true;

            boolean authRetry = false;

            // Claims the shared auth flag under m_AuthSyncLock; if another authentication already
            // holds it, no retry is made and the send fails.
            synchronized (LibManager.instance.m_AuthSyncLock)
            {
                if (!AuthAsync.m_AuthInProgress)
                {
                    AuthAsync.m_AuthInProgress = true;
                    authRetry = true;
                }
            }

            if (authRetry)
            {
                // Authenticates on this thread; the flag is cleared once authenticate returns.
                boolean success = LibManager.instance.m_AuthenticationManager.authenticate();

                synchronized (LibManager.instance.m_AuthSyncLock)
                {
                    AuthAsync.m_AuthInProgress = false;
                }

                if (!success)
                    return false;

                // The endpoint is read again after authentication, before the single retry.
                endpoint = LibManager.instance.m_AuthenticationManager.getBigDataEndpoint();

                if (endpoint == null)
                    return false;

                retVal = LibManager.instance.m_RestApi.Send(endpoint, restMethod, additionalHeaders, payload);

                if (!retVal.equals(""))
                    return true;
            }
        }
        catch(Exception e)
        {
            return false;
        }

        return false;
    }
}
