/*
 * Loads the backend's tracking page for the player in an off-screen WebView and marks the player
 * as tracked once a page load finishes. m_WebView stays null until the posted task has run on the
 * main looper, and the ids are read from LibManager.instance.m_AuthenticationManager at that
 * moment.
 */
package com.rz.gltsdk.sdklib;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Webview
{
    WebView m_WebView;

    public void createWebview()
    {
        // A game may call startSession from any thread; a WebView is made on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                final AuthenticationManager authenticationManager = LibManager.instance.m_AuthenticationManager;

                m_WebView = new WebView(LibManager.m_GameAppContext);
                m_WebView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public void onPageFinished(WebView view, String url)
                    {
                        authenticationManager.setPlayerTracked();
                    }
                });
                // The ids are not URL-encoded; with game id game the URL ends in
                // /track?player_id=<uuid>&game_id=game.
                m_WebView.loadUrl(AuthenticationManager.m_BaseUrl + "/track?player_id=" + authenticationManager.getPlayerId()
                        + "&game_id=" + authenticationManager.getGameId());
            }
        });
    }
}
