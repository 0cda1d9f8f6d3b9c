/*
 * Blocking HTTP client on HttpURLConnection. Each Send opens one connection, writes the payload as
 * UTF-8 JSON, reads the whole reply into memory and disconnects in finally, so the calling thread
 * waits for the full round trip.
 */
package com.rz.gltsdk.sdklib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RestApi
{
    public enum RestMethod
    {
        POST
    }

    /**
     * Sends the JSON payload with each additional header given as "Name: value". Returns the body
     * of a 2xx answer, and "" on any other status or error.
     */
    public String Send(String endpoint, RestMethod method, String[] additionalHeaders, String payload)
    {
        HttpURLConnection connection = null;

        try
        {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod(method.name());
            connection.setRequestProperty("Content-Type", "application/json");

            // Each header is split at its first colon and trimmed, so "Authorization: a:b" gives
            // the name Authorization and the value a:b; a header with no colon makes substring
            // throw, which ends in the catch.
            for (String header : additionalHeaders)
            {
                int colon = header.indexOf(':');
                connection.setRequestProperty(header.substring(0, colon).trim(), header.substring(colon + 1).trim());
            }

            // Needed before getOutputStream so the connection sends a request body.
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(payload.getBytes("UTF-8"));
            outputStream.close();

            int status = connection.getResponseCode();

            // Bodies of refused answers, such as a 401, are dropped, so callers see a refusal and
            // a network failure alike as "".
            if (status < 200 || status >= 300)
                return "";

            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;

            while ((read = inputStream.read(buffer)) != -1)
                body.write(buffer, 0, read);

            inputStream.close();
            return body.toString("UTF-8");
        }
        catch (Exception e)
        {
            Log.e("LibManager", "RestApi error: " + e);
            return "";
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }
}
