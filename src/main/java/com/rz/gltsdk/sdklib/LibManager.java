/*
 * Single shared entry point of the library: createLibManagerInstance must run before any other
 * static method, since each one dereferences instance. The constructor builds the managers, and
 * initialize stores the app context and credentials once. startSession schedules a timer that
 * updates the session duration, starts background authentication when needed and records a session
 * event; endSession stops the timer and ends the event session. The two lock objects are shared
 * with EventManager and the async tasks to guard their in-progress flags.
 */
package com.rz.gltsdk.sdklib;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class LibManager
{
    /**
     * Static so that EventManager and ReferrerReceiver can reach the database and preferences;
     * null until initialize runs.
     */
    static Context m_GameAppContext;

    boolean m_IsDevMode = false;

    AuthAsync m_AuthAsync = null;
    ReferrerReceiver m_ReferrerReceiver;
    AuthenticationManager m_AuthenticationManager;
    EventManager m_EventManager;
    RestApi m_RestApi;
    Webview m_Webview;
    TimerTask m_TimerTask;
    Timer m_Timer;

    static LibManager instance;
    Object m_FlushEventsSyncLock;
    Object m_AuthSyncLock;
    /**
     * Debug strings queued by EventManager.startSession and drained by getDebugEvents.
     */
    ArrayList<String> m_DebugSentEvents;

    private LibManager()
    {
        Log.d("LibManager", "LibManager create");

        m_ReferrerReceiver = new ReferrerReceiver();
        m_AuthenticationManager = new AuthenticationManager();
        m_EventManager = new EventManager();
        m_RestApi = new RestApi();
        m_Webview = new Webview();

        m_FlushEventsSyncLock = new Object();
        m_AuthSyncLock = new Object();

        m_DebugSentEvents = new ArrayList<>();
    }

    /**
     * A fresh task is built for each new Timer, because a TimerTask can be scheduled only once.
     */
    void initializeTimerTask()
    {
        m_TimerTask = new TimerTask() {
            @Override
            public void run() {
                LibManager.instance.m_EventManager.handleEventTimer();
            }
        };
    }

    boolean m_IsInitialized = false;

    public static void initialize(Context context, String authId, String authSecret, boolean isDevMode)
    {
        // Only the first call takes effect; later calls keep the first context, credentials and
        // dev mode.
        if (instance.m_IsInitialized)
            return;
        instance.m_IsInitialized = true;

        Log.d("LibManager", "Initialize");

        instance.m_IsDevMode = isDevMode;

        LibManager.m_GameAppContext = context;
        instance.m_AuthenticationManager.initialize(authId, authSecret);
        instance.m_EventManager.initialize();
    }

    public static void startSession()
    {
        // The timer starts before EventManager.startSession. The first tick is 1 s away, by which
        // time m_CurrentSession must be set. A timer left by an earlier startSession is cancelled.
        if (instance.m_Timer != null)
            instance.m_Timer.cancel();
        instance.m_Timer = new Timer();
        instance.initializeTimerTask();
        // Repeats every 5 s after the first tick.
        instance.m_Timer.schedule(instance.m_TimerTask, 1000L, 5000L);

        if (!instance.m_AuthenticationManager.isAuthDone())
        {
            try
            {
                synchronized (instance.m_AuthSyncLock)
                {
                    if (instance.m_AuthAsync != null)
                        instance.m_AuthAsync = new AuthAsync();

                    // Background authentication starts only if no other authentication holds the
                    // shared flag, which is tested and set under m_AuthSyncLock.
                    if (!AuthAsync.m_AuthInProgress)
                    {
                        AuthAsync.m_AuthInProgress = true;
                        instance.m_AuthAsync = new AuthAsync();
                        instance.m_AuthAsync.execute();
                    }
                }
            }
            catch (Exception e) {}
        }

        instance.m_EventManager.startSession();

        if (!instance.m_AuthenticationManager.isPlayerTracked())
            instance.m_Webview.createWebview();
    }

    public static void endSession()
    {
        // Acts only when a timer exists, so a call with no preceding startSession, or a second
        // call in a row, does nothing.
        if (instance.m_Timer != null)
        {
            instance.m_Timer.cancel();
            instance.m_Timer = null;
            instance.m_EventManager.endSession();
        }
    }

    public static void sendEvent(String stringValue)
    {
        // Stored as a CUSTOM event and sent with the next flush.
        instance.m_EventManager.addEvent(EventManager.CUSTOM, stringValue);
    }

    public static String getAttribution()
    {
        return instance.m_AuthenticationManager.getAttribution();
    }

    static String getDebugData()
    {
        StringBuilder sbResult = new StringBuilder();

        // Any exception stops the report, and the lines built so far are returned.
        try
        {
            sbResult.append("Authenticated : " + instance.m_AuthenticationManager.isAuthDone());
            sbResult.append("\nNew user sent : " + instance.m_AuthenticationManager.isNewUserDone());
            sbResult.append("\nPlayer tracking is on : " + instance.m_AuthenticationManager.isPlayerTracked());
            sbResult.append("\nFirst session created : " + instance.m_AuthenticationManager.isFirstSessionDone());
            sbResult.append("\nReferrer received : " + instance.m_AuthenticationManager.isReferrerHandled());
            sbResult.append("\nMessages waiting : " + instance.m_EventManager.getEventCountInDb());

            sbResult.append("\nReferrer string : " + instance.m_ReferrerReceiver.getDebugReferrer());
        }
        catch (Exception e) {}

        return sbResult.toString();
    }

    static String getDebugEvents()
    {
        StringBuilder sbResult = new StringBuilder();

        // Draining the list means each call returns only the entries added since the last call,
        // one per line, or an empty string when there are none.
        while (instance.m_DebugSentEvents.size() > 0)
        {
            sbResult.append(instance.m_DebugSentEvents.remove(0));
            sbResult.append("\n");
        }

        return sbResult.toString();
    }

    public static void createLibManagerInstance()
    {
        if (instance == null)
        {
            instance = new LibManager();
        }
    }
}
