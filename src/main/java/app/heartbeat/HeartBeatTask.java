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

/**
 * Mode 0 records one heartbeat. Any other mode drains storage and returns the encoded header
 * string.
 */
public final class HeartBeatTask implements Callable {
    public final int mode;
    public final HeartBeatControllerImpl controller;

    public HeartBeatTask(HeartBeatControllerImpl heartBeatControllerImpl, int i4) {
        this.mode = i4;
        this.controller = heartBeatControllerImpl;
    }

    /**
     * Both branches lock the controller, so a store can never interleave with a read-then-delete.
     */
    @Override
    public final Object call() throws IOException, JSONException {
        switch (this.mode) {
            case 0:
                HeartBeatControllerImpl heartBeatControllerImpl = this.controller;
                synchronized (heartBeatControllerImpl) {
                    HeartBeatStorage heartBeatStorage = heartBeatControllerImpl.storage.get();
                    long currentTimeMillis = System.currentTimeMillis();
                    heartBeatStorage.storeHeartBeat(heartBeatControllerImpl.userAgentProvider.get().getUserAgent(), currentTimeMillis);
                }
                return null;
            default:
                HeartBeatControllerImpl heartBeatControllerImpl2 = this.controller;
                synchronized (heartBeatControllerImpl2) {
                    HeartBeatStorage heartBeatStorage2 = heartBeatControllerImpl2.storage.get();
                    // Reads everything before deleting. If encoding throws after the delete, the
                    // drained heartbeats are not restored.
                    ArrayList arrayList = heartBeatStorage2.getAllHeartBeats();
                    heartBeatStorage2.deleteAllHeartBeats();
                    JSONArray jSONArray = new JSONArray();
                    for (int i4 = 0; i4 < arrayList.size(); i4++) {
                        HeartBeatResult heartBeatResult = (HeartBeatResult) arrayList.get(i4);
                        JSONObject jSONObject = new JSONObject();
                        jSONObject.put("agent", heartBeatResult.getUserAgent());
                        jSONObject.put("dates", new JSONArray(heartBeatResult.getUsedDates()));
                        jSONArray.put(jSONObject);
                    }
                    // Builds {"heartbeats":[{"agent":...,"dates":[...]}],"version":"2"}. An empty
                    // storage still yields an empty heartbeats array.
                    JSONObject jSONObject2 = new JSONObject();
                    jSONObject2.put("heartbeats", jSONArray);
                    jSONObject2.put("version", "2");
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Flags 11 are Base64.NO_PADDING (1), NO_WRAP (2) and URL_SAFE (8): one line
                    // with no '=' padding, using '-' and '_'.
                    Base64OutputStream base64OutputStream = new Base64OutputStream(byteArrayOutputStream, 11);
                    try {
                        // GZIP writes into the Base64 stream, so the output is the JSON compressed
                        // first and then encoded.
                        GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(base64OutputStream);
                        try {
                            gZIPOutputStream.write(jSONObject2.toString().getBytes("UTF-8"));
                        } catch (Throwable th) {
                            // On a write failure the stream is still closed, and any close error
                            // is attached as suppressed to the original.
                            try {
                                gZIPOutputStream.close();
                            } catch (Throwable th2) {
                                th.addSuppressed(th2);
                            }
                            throw th;
                        }
                        // Closing GZIP writes its trailer. This must happen before the Base64
                        // stream is closed and flushes its final characters.
                        gZIPOutputStream.close();
                    } catch (Throwable th3) {
                        try {
                            base64OutputStream.close();
                        } catch (Throwable th4) {
                            th3.addSuppressed(th4);
                        }
                        throw th3;
                    }
                    base64OutputStream.close();
                    // Base64 output is ASCII, so decoding it as UTF-8 is lossless.
                    return byteArrayOutputStream.toString("UTF-8");
                }
        }
    }
}
