/*
 * Fetches one of three JSON documents over HTTP and returns it parsed: the history or status URL
 * held by the shared ConfigSingleton, or a config URL that a system property can override. The
 * whole response body is read line by line, joined with newlines and parsed as one JSONObject. Any
 * failure while connecting, reading or parsing is printed and turns into a null result, so callers
 * must check for null.
 */
package com.calteto.m60e034f36;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

// Calls a Select JSON URL based the SELECT and returns the decoded JSON to the caller
@SuppressWarnings("ConstantConditions")
public class APIManager {

    private static final String CONFIG_API = "https://public.radio.co/apps/m60e034f36/config";

    public static JSONObject getDataFromServer(String SELECT) {
        try {
            URL url;
            ConfigSingleton currentConfig = ConfigSingleton.getInstance();

            if (SELECT == "History") {
                url = new URL(currentConfig.getHistoryURL());
            } else {
                if (SELECT == "Config") {
                    // When the system property radio.config.url is set, it replaces the built-in
                    // config address.
                    url = new URL(System.getProperty("radio.config.url", CONFIG_API));
                } else {
                    // Any other SELECT value, null included, falls through to the status URL.
                    url = new URL(currentConfig.getStatusURL());
                }
            }
            // setup connection and return data
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestProperty("User-Agent", "Radio.co Android App");
            BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

            // Get server response
            StringBuilder jsonStringBuilder = new StringBuilder(1024);
            String tmp;
            while ((tmp = in.readLine()) != null)
                jsonStringBuilder.append(tmp).append("\n");
            in.close();

            return new JSONObject(jsonStringBuilder.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception.
        return null;
    }
}
