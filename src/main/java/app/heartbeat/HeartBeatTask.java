/*
 * Runs one heartbeat job for the controller. Mode 0 stores the current user agent with the current
 * time; any other mode reads and deletes every stored heartbeat and returns them as a
 * gzip-compressed, Base64-encoded JSON string. Each job holds the controller's lock for its whole
 * body, so a store never interleaves with a read-and-delete and a drain sees a consistent
 * snapshot.
 */
package app.heartbeat;

import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HeartBeatTask implements Callable {
    /**
     * 0 stores a heartbeat; every other value builds the header.
     */
    public final int mode;
    public final HeartBeatControllerImpl controller;

    public HeartBeatTask(HeartBeatControllerImpl controller, int mode) {
        this.mode = mode;
        this.controller = controller;
    }

    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.mode) {
            case 0:
                synchronized (controller) {
                    HeartBeatStorage storage = controller.storage.get();
                    long currentTimeMillis = System.currentTimeMillis();
                    storage.storeHeartBeat(controller.userAgentProvider.get().getUserAgent(), currentTimeMillis);
                }
                return null;
            default:
                synchronized (controller) {
                    HeartBeatStorage storage = controller.storage.get();
                    // Entries are read and deleted inside the same locked block, so a heartbeat
                    // stored concurrently waits for the lock and lands in a later header.
                    ArrayList<HeartBeatResult> heartBeats = storage.getAllHeartBeats();
                    storage.deleteAllHeartBeats();
                    JSONArray heartBeatsJson = new JSONArray();
                    for (int index = 0; index < heartBeats.size(); index++) {
                        HeartBeatResult heartBeat = heartBeats.get(index);
                        JSONObject heartBeatJson = new JSONObject();
                        heartBeatJson.put("agent", heartBeat.getUserAgent());
                        heartBeatJson.put("dates", new JSONArray(heartBeat.getUsedDates()));
                        heartBeatsJson.put(heartBeatJson);
                    }
                    // The result has the form
                    // {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}; with nothing
                    // stored the wrapper still appears with an empty array.
                    JSONObject header = new JSONObject();
                    header.put("heartbeats", heartBeatsJson);
                    header.put("version", "2");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    // Flag 11 combines URL_SAFE (8), NO_WRAP (2) and NO_PADDING (1), so the output
                    // is one line of URL-safe characters without padding.
                    Base64OutputStream base64OutputStream = new Base64OutputStream(bytes, 11);
                    try {
                        // Data flows from JSON text through gzip into the Base64 stream and then
                        // into the byte buffer.
                        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(base64OutputStream);
                        try {
                            gzipOutputStream.write(header.toString().getBytes("UTF-8"));
                        } catch (Throwable e) {
                            try {
                                gzipOutputStream.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                            throw e;
                        }
                        // Closing gzip writes its trailer into the Base64 stream. Base64 must be
                        // closed after that to emit its last characters, and both must happen
                        // before the buffer is read, or the header would be cut short.
                        gzipOutputStream.close();
                    } catch (Throwable e) {
                        try {
                            base64OutputStream.close();
                        } catch (Throwable closeError) {
                            e.addSuppressed(closeError);
                        }
                        throw e;
                    }
                    base64OutputStream.close();
                    return bytes.toString("UTF-8");
                }
        }
    }
}
