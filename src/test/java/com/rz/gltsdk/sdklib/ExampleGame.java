/*
 * Plays one whole session the way a game would. It sends an optional install-referrer broadcast,
 * then calls initialize, startSession, one sendEvent per comma-separated name and endSession. It
 * then waits for the background flush and prints the SDK's debug data, debug events and
 * attribution.
 */
package com.rz.gltsdk.sdklib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.FutureTask;

// The example game (README.md): it plays a game's part against the backend at AuthenticationManager.m_BaseUrl.
// Its name keeps it out of the plain test run: `mvn -q test -Dtest=ExampleGame -DauthId=… -DauthSecret=… -Devents=… -Dreferrer=…`.
@RunWith(RobolectricTestRunner.class)
public class ExampleGame
{
    @Test
    public void play() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        String referrer = System.getProperty("referrer", "");

        if (!referrer.isEmpty())
        {
            context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
            // Idling the main looper delivers the broadcast now, so the referrer is stored before
            // initialize looks for it.
            shadowOf(Looper.getMainLooper()).idle();
        }

        LibManager.createLibManagerInstance();
        LibManager.initialize(context, System.getProperty("authId"), System.getProperty("authSecret"), false);
        LibManager.startSession();

        for (String event : System.getProperty("events", "").split(","))
        {
            // Empty names are skipped, so an unset events property, which splits into one empty
            // string, sends nothing.
            if (!event.isEmpty())
                LibManager.sendEvent(event);
        }

        LibManager.endSession();

        // AsyncTask.execute runs the tasks one after another: the flush has finished when this marker has.
        FutureTask<Void> flushed = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(flushed);
        // Without this wait the prints could run before the flush reached the backend.
        flushed.get();

        System.out.println(LibManager.getDebugData());
        System.out.println(LibManager.getDebugEvents());
        System.out.println("Attribution : " + LibManager.getAttribution());
    }
}
