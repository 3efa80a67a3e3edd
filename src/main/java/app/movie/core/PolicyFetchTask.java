/*
 * Fetches the privacy-policy JSON in the background and reports to a PolicyListener. The callback
 * passed in must be a PrivacyPolicyHelper.ListenerCallback, because every listener access casts to
 * it. onPreExecute signals the start on the UI thread. doInBackground performs a GET and returns
 * the body text, or null on any failure. onPostExecute, back on the UI thread, turns a null result
 * into onFetchFailed; otherwise it fills a PrivacyPolicyInfo and reports success only when a
 * non-empty url field came back.
 */
package app.movie.core;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class PolicyFetchTask extends AsyncTask<String, Integer, String> {
    public final FetchCallback callback;

    public PolicyFetchTask(PrivacyPolicyHelper.ListenerCallback callback) {
        this.callback = callback;
    }

    @Override
    public final String doInBackground(String[] params) {
        // A missing, null or empty URL argument is treated as a failure without opening any
        // connection.
        if (params == null || params.length == 0 || params[0] == null || params[0].length() == 0) {
            return null;
        }

        HttpURLConnection urlCon;
        try {
            urlCon = (HttpURLConnection) new URL(params[0]).openConnection();
            // Connect and read are each limited to 30 seconds; a timeout surfaces as an
            // IOException and so becomes a failure result.
            urlCon.setConnectTimeout(30000);
            urlCon.setReadTimeout(30000);
            urlCon.setRequestMethod("GET");
            urlCon.setRequestProperty("User-Agent", EditorConfig.USER_AGENT);

            urlCon.setDoInput(true);
            urlCon.setUseCaches(false);
            // Caching is switched off so that each fetch reflects the server's current policy, not
            // a stored copy.
            urlCon.setDefaultUseCaches(false);

            urlCon.connect();
        } catch (IOException e) {
            Logger.error("urlCon is Error : " + e.getMessage());
            return null;
        }

        try (ByteArrayOutputStream oStream = new ByteArrayOutputStream()) {
            // For an error HTTP status, getInputStream throws, and the catch below turns that into
            // a null result.
            try (InputStream inputStream = urlCon.getInputStream();
                 final BufferedInputStream iStream = new BufferedInputStream(inputStream)) {
                byte[] buffer = new byte[1024];
                int size;
                // Copies the response in 1024-byte chunks until end of stream; the whole body is
                // held in memory.
                while ((size = iStream.read(buffer)) != -1) {
                    oStream.write(buffer, 0, size);
                }
            }
            // The body is decoded as UTF-8 regardless of any charset the server declares.
            return new String(oStream.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
        return null;
    }

    @Override
    public final void onCancelled() {
        super.onCancelled();
    }

    /**
     * onFetchStarted runs on the UI thread before the download begins.
     */
    @Override
    public final void onPreExecute() {
        super.onPreExecute();
        ((PrivacyPolicyHelper.ListenerCallback) callback).listener.onFetchStarted();
    }

    @Override
    public final void onPostExecute(String result) {
        super.onPostExecute(result);
        PrivacyPolicyHelper.PolicyListener listener = ((PrivacyPolicyHelper.ListenerCallback) callback).listener;
        // A null result covers every failure in doInBackground: a bad argument, a connection
        // error, an HTTP error or a read error.
        if (result == null) {
            listener.onFetchFailed();
        } else {
            // Fields map as url→url, region_group→regionGroup, version→version,
            // server_date→serverDate and is_update_needed→updateNeeded. Malformed JSON leaves the
            // remaining fields unset.
            PrivacyPolicyInfo data = new PrivacyPolicyInfo();
            try {
                JSONObject result_json = new JSONObject(result);
                if (!result_json.isNull("url"))
                    data.url = result_json.getString("url");
                if (!result_json.isNull("region_group"))
                    data.regionGroup = result_json.getString("region_group");
                if (!result_json.isNull("version"))
                    data.version = result_json.getInt("version");
                if (!result_json.isNull("server_date"))
                    data.serverDate = result_json.getString("server_date");
                if (!result_json.isNull("is_update_needed"))
                    data.updateNeeded = result_json.getBoolean("is_update_needed");
            } catch (JSONException ignored) {
            }
            // Only the URL decides success. A response with a url but no version or other fields
            // still reaches onFetchSucceeded with those fields at their defaults.
            if (data.url == null || data.url.isEmpty()) {
                listener.onFetchFailed();
            } else {
                listener.onFetchSucceeded(data);
            }
        }
    }

    public interface FetchCallback {
    }
}
