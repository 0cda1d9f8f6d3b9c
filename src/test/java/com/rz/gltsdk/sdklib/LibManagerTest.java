/*
 * Robolectric tests of LibManager's public calls against an in-process BackendStub that accepts
 * auth id game with secret secret. Every test starts from cleared statics and a fresh stub on a
 * free loopback port. tearDown cancels the session timer, waits for queued AsyncTasks, closes the
 * database and stops the server, in that order, so no background work outlives the test. Tests
 * observe background authentication and flushes through waitForTasks, and the stored events
 * through rows().
 */
package com.rz.gltsdk.sdklib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.FutureTask;

import stubs.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class LibManagerTest
{
    private BackendStub m_Stub;

    @Before
    public void setUp() throws Exception
    {
        // These statics are reset so each test begins with no LibManager, no database helper and
        // no task marked in progress.
        LibManager.instance = null;
        EventDatabase.instance = null;
        AuthAsync.m_AuthInProgress = false;
        FlushEventsAsync.m_EventFlushInProgress = false;
        // The receiver keeps the context of the last broadcast statically: this points it at this test's application.
        new ReferrerReceiver().onReceive(RuntimeEnvironment.getApplication(), null);

        // Port 0 lets the system pick a free port, which the next line reads back so every SDK
        // request goes to this stub.
        m_Stub = new BackendStub(0, "game", "secret");
        AuthenticationManager.m_BaseUrl = "http://localhost:" + m_Stub.m_Server.getAddress().getPort();
        LibManager.createLibManagerInstance();
    }

    @After
    public void tearDown() throws Exception
    {
        if (LibManager.instance.m_Timer != null)
            LibManager.instance.m_Timer.cancel();

        // Waiting before close keeps a queued flush from running against a closed database.
        waitForTasks();
        EventDatabase.getDatabase(RuntimeEnvironment.getApplication()).close();
        m_Stub.m_Server.stop(0);
    }

    private static void initialize(String authSecret)
    {
        LibManager.initialize(RuntimeEnvironment.getApplication(), "game", authSecret, false);
    }

    // AsyncTask.execute runs the tasks one after another: a marker queued behind them ends after them.
    private static void waitForTasks() throws Exception
    {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get();
    }

    private static List<Event> rows()
    {
        return EventDatabase.getDatabase(RuntimeEnvironment.getApplication()).eventDao().getAll();
    }

    private static void sendReferrer(String referrer)
    {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initializeOnceThenStartSessionAuthenticatesNewUser() throws Exception
    {
        initialize("secret");
        // A second initialize with other values must not replace the first: authentication below
        // still succeeds, which it would not with the secret wrong.
        LibManager.initialize(RuntimeEnvironment.getApplication(), "other", "wrong", true);
        AuthenticationManager authenticationManager = LibManager.instance.m_AuthenticationManager;
        String playerId = authenticationManager.getPlayerId();
        assertEquals("", LibManager.getAttribution());

        LibManager.startSession();
        // startSession authenticates in the background, so the checks wait for the queued task
        // first.
        waitForTasks();

        assertTrue(authenticationManager.isAuthDone());
        assertTrue(authenticationManager.isNewUserDone());
        assertTrue(m_Stub.m_NewUsers.contains(playerId));

        // A later run keeps the ids.
        LibManager.endSession();
        waitForTasks();
        // Only the in-memory manager is dropped; the preferences remain, so initialize finds the
        // old player id instead of making one.
        LibManager.instance = null;
        LibManager.createLibManagerInstance();
        initialize("secret");
        assertEquals(playerId, LibManager.instance.m_AuthenticationManager.getPlayerId());
    }

    @Test
    public void firstSessionEverIsFirstSessionThenNewSession() throws Exception
    {
        initialize("secret");
        LibManager.startSession();
        assertEquals(EventManager.FIRST_SESSION, rows().get(0).getEventName());

        LibManager.endSession();
        waitForTasks();
        // The flush on the first endSession emptied the table, so the oldest row now is the second
        // session's.
        LibManager.startSession();
        assertEquals(EventManager.NEW_SESSION, rows().get(0).getEventName());
    }

    @Test
    public void timerRewritesOpenSessionDuration() throws Exception
    {
        initialize("secret");
        LibManager.startSession();
        // Nothing ends the session, so a float value above 0.5 after this sleep has to come from
        // the timer rewriting the open session row.
        Thread.sleep(1500);

        assertTrue(rows().get(0).getEventFloatValue() > 0.5);
    }

    @Test
    public void sendEventStoresCustomRow()
    {
        initialize("secret");
        LibManager.sendEvent("level_1");

        assertEquals(EventManager.CUSTOM, rows().get(0).getEventName());
        assertEquals("level_1", rows().get(0).getEventStringValue());
    }

    @Test
    public void endSessionFlushesEveryRowInOrder() throws Exception
    {
        initialize("secret");
        // The early endSession, before any session, must leave nothing to send: the stub later
        // receives exactly the session row and three custom rows.
        LibManager.endSession();
        LibManager.startSession();
        LibManager.sendEvent("a");
        // Quotes and a backslash test the JSON escaping: the stub refuses a malformed event, and
        // the decoded value must come back unchanged.
        LibManager.sendEvent("say \"hi\" C:\\");
        LibManager.sendEvent("b");
        LibManager.endSession();
        waitForTasks();

        assertEquals(4, m_Stub.m_Events.size());
        assertTrue(m_Stub.m_Events.get(0).contains("\"event_name\":\"FIRST_SESSION\""));
        assertTrue(m_Stub.m_Events.get(1).contains("\"string_value\":\"a\""));
        assertEquals("say \"hi\" C:\\", new JSONObject(m_Stub.m_Events.get(2)).getString("string_value"));
        assertTrue(m_Stub.m_Events.get(3).contains("\"string_value\":\"b\""));
        assertTrue(rows().isEmpty());
    }

    @Test
    public void refusedTokenReauthenticatesOnceAndResends() throws Exception
    {
        initialize("secret");
        LibManager.startSession();
        waitForTasks();
        String endpoint = LibManager.instance.m_AuthenticationManager.getBigDataEndpoint();

        // The player authenticates elsewhere: the stub refuses the SDK's token from now on.
        new RestApi().Send(AuthenticationManager.m_BaseUrl + "/auth", RestApi.RestMethod.POST, new String[]{},
                "{\"auth_id\":\"game\",\"auth_secret\":\"secret\",\"player_id\":\"" + LibManager.instance.m_AuthenticationManager.getPlayerId() + "\"}");
        // The stub now answers the SDK's old token with 401, so this flush has to authenticate
        // again and resend.
        LibManager.sendEvent("after");
        LibManager.endSession();
        waitForTasks();

        // A new endpoint shows the re-authentication, and two events, the session row and after,
        // show the refused batch was resent, not lost.
        assertNotEquals(endpoint, LibManager.instance.m_AuthenticationManager.getBigDataEndpoint());
        assertEquals(2, m_Stub.m_Events.size());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void wrongCredentialsDeactivateAndEndSessionSendsNothing() throws Exception
    {
        initialize("wrong");
        LibManager.startSession();
        LibManager.sendEvent("kept");
        // The wait lets the background authentication get its deactivated answer before
        // endSession.
        waitForTasks();
        LibManager.endSession();
        waitForTasks();

        assertTrue(LibManager.instance.m_AuthenticationManager.m_ServerConnectionDeactivated);
        assertTrue(m_Stub.m_Events.isEmpty());
        assertEquals(2, rows().size());
    }

    @Test
    public void withoutBackendEndSessionClosesLatestNewSession() throws Exception
    {
        // With the server stopped every request fails, which must not count as deactivation.
        m_Stub.m_Server.stop(0);
        initialize("secret");
        LibManager.startSession();
        LibManager.endSession();
        waitForTasks();
        double firstDuration = rows().get(0).getEventFloatValue();

        LibManager.startSession();
        Thread.sleep(10);
        LibManager.endSession();
        waitForTasks();

        assertFalse(LibManager.instance.m_AuthenticationManager.isAuthDone());
        assertFalse(LibManager.instance.m_AuthenticationManager.m_ServerConnectionDeactivated);
        // The first session's duration is unchanged, so the second endSession closed only the
        // newest NEW_SESSION row.
        assertEquals(firstDuration, rows().get(0).getEventFloatValue(), 0.0);
        assertEquals(EventManager.NEW_SESSION, rows().get(1).getEventName());
        assertTrue(rows().get(1).getEventFloatValue() > 0.0);
    }

    @Test
    public void referrerBroadcastKeepsDecodedReferrer()
    {
        // The %20 in the referrer is URL-decoded to a space before it is stored in the referrer
        // preferences.
        sendReferrer("Game_android%20video");

        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Game_android video", context.getSharedPreferences("referrer", Context.MODE_PRIVATE).getString("referrer", ""));
    }

    @Test
    public void handledReferrerGivesAttributionAndPayloadParts() throws Exception
    {
        sendReferrer("Game_android_video_spring");
        initialize("secret");
        LibManager.startSession();
        LibManager.endSession();
        waitForTasks();

        assertEquals("Game_android_video_spring", LibManager.getAttribution());
        String event = m_Stub.m_Events.get(0);
        // This expects the flushed event's exact text, with ", " between these three keys in this
        // order, so changing how the payload is written breaks the test.
        assertTrue(event.contains("\"source\":\"Game\", \"source_ad_type\":\"video\", \"source_platform\":\"android\""));
        assertTrue(event.contains("\"event_label\":\"spring\""));
    }

    @Test
    public void debugDataCountsWaitingRowsAndDebugEventsDrain()
    {
        initialize("secret");
        LibManager.startSession();
        LibManager.sendEvent("a");

        // Two rows wait, the session row and a, since nothing has flushed them.
        assertTrue(LibManager.getDebugData().contains("Messages waiting : 2"));
        assertTrue(LibManager.getDebugEvents().startsWith("FIRST_SESSION"));
        // A second call gives "", so getDebugEvents hands each queued debug line out once.
        assertEquals("", LibManager.getDebugEvents());
    }

    @Test
    public void trackingPageMarksPlayerTracked()
    {
        initialize("secret");
        LibManager.startSession();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = LibManager.instance.m_Webview.m_WebView;
        String url = AuthenticationManager.m_BaseUrl + "/track?player_id=" + LibManager.instance.m_AuthenticationManager.getPlayerId() + "&game_id=game";
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // onPageFinished is called by hand to simulate a finished page load.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        assertTrue(LibManager.instance.m_AuthenticationManager.isPlayerTracked());

        LibManager.endSession();
        LibManager.startSession();
        shadowOf(Looper.getMainLooper()).idle();
        // A second startSession keeps the existing WebView instead of building another.
        assertSame(webView, LibManager.instance.m_Webview.m_WebView);
    }
}
