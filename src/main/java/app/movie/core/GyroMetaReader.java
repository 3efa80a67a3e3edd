/*
 * Inspects a video given by URI once, at construction, and publishes the results as public fields.
 * These say whether it is HEVC, its frame size, whether it is 4K, whether all five sensor and
 * control streams were started, and whether it holds valid real-time metadata. The constructor
 * opens a descriptor, pulls the embedded XML through GyroData and walks it with a pull parser. The
 * static helpers readStatus and isNotStart decode each change tag's status. A second descriptor is
 * then opened for the real-time check. An early return leaves every field not yet computed at
 * false or 0.
 */
package app.movie.core;

import android.net.Uri;

import java.io.IOException;
import java.io.StringReader;

import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;
import logging.Logger;
import media.Mp4Inspector;
import media.StorageUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class GyroMetaReader {
    /**
     * All flags and sizes are written only by the constructor; a null URI or an unreadable file
     * leaves them at false and 0.
     */
    public boolean isHevc;
    public int frameWidth;
    public int frameHeight;
    public boolean is4kRecording;
    public boolean isMcGyroRec;
    public boolean isHfrRec;
    public final Uri uri;

    public GyroMetaReader(Uri uri) {
        isHevc = false;
        is4kRecording = false;
        isMcGyroRec = false;
        isHfrRec = false;
        frameWidth = 0;
        frameHeight = 0;
        this.uri = uri;
        // With no URI there is nothing to read, so the fields keep the defaults set just above.
        if (uri == null) return;
        // HFR status determination
        int fd = StorageUtils.openFd(uri);
        // A negative descriptor means the open failed. Returning here also skips the real-time
        // check, so isHfrRec stays false.
        if (fd < 0) return;
        String metaString = GyroData.getXmlData(fd);
        if (metaString.isEmpty()) return;
        Logger.debug(metaString);
        try (StringReader sr = new StringReader(metaString)) {
            // This is set before parsing starts, so it keeps its value even if a parser exception
            // is caught below.
            isHevc = Mp4Inspector.isHevcFile(uri);
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xmlParser = factory.newPullParser();
            xmlParser.setInput(sr);
            int eventType = xmlParser.getEventType();
            String mControli = "";
            String mLensi = "";
            String mDrcSetti = "";
            String mGyroi = "";
            String mAcceli = "";
            boolean done = false;
            // Each status string starts empty and is replaced by the status attribute of its
            // matching tag. A stream whose tag never appears keeps "" and so blocks the
            // all-started result at the end.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String tag;
                String name;
                int num;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = xmlParser.getName();
                        switch (tag) {
                            case "VideoLayout":
                                // determine resolution
                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                    name = xmlParser.getAttributeName(i);
                                    switch (name) {
                                        case "pixel":
                                            frameWidth = Integer.parseInt(xmlParser.getAttributeValue(i));
                                            break;
                                        case "numOfVerticalLine":
                                            frameHeight = Integer.parseInt(xmlParser.getAttributeValue(i));
                                            break;
                                    }
                                }
                                {
                                    int REQUIRED_VERTICALLINE = 2160;
                                    if (REQUIRED_VERTICALLINE <= frameWidth || REQUIRED_VERTICALLINE <= frameHeight) {
                                        is4kRecording = true;
                                    }
                                }
                                break;
                            case "VideoFrame":
                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                    name = xmlParser.getAttributeName(i);
                                    switch (name) {
                                        case "formatFps":
                                            String value = xmlParser.getAttributeValue(i);
                                            Float.valueOf(value.substring(0, value.length() - 1));
                                            break;
                                    }
                                }
                                break;
                            // Here the attribute values, not their names, select the stream. Each
                            // matching value advances to the next start tag and reads that tag's
                            // status, so a ChangeTable that names several streams moves the parser
                            // once per match.
                            case "ChangeTable":
                                for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
                                    name = xmlParser.getAttributeValue(i);
                                    switch (name) {
                                        case "Gyroscope":
                                            num = 0;
                                            break;
                                        // The constant is matched exactly as spelled; any other
                                        // value maps to -1 and reads nothing.
                                        case "Accelerometor":
                                            num = 1;
                                            break;
                                        case "ImagerControlInformation":
                                            num = 2;
                                            break;
                                        case "LensControlInformation":
                                            num = 3;
                                            break;
                                        case "DistortionCorrection":
                                            num = 4;
                                            break;
                                        default:
                                            num = -1;
                                    }
                                    switch (num) {
                                        case 0:
                                            xmlParser.nextTag();
                                            mGyroi = readStatus(xmlParser);
                                            done = isNotStart(mGyroi);
                                            break;
                                        case 1:
                                            xmlParser.nextTag();
                                            mAcceli = readStatus(xmlParser);
                                            done = isNotStart(mAcceli);
                                            break;
                                        case 2:
                                            xmlParser.nextTag();
                                            mControli = readStatus(xmlParser);
                                            done = isNotStart(mControli);
                                            break;
                                        case 3:
                                            xmlParser.nextTag();
                                            mLensi = readStatus(xmlParser);
                                            done = isNotStart(mLensi);
                                            break;
                                        case 4:
                                            xmlParser.nextTag();
                                            mDrcSetti = readStatus(xmlParser);
                                            done = isNotStart(mDrcSetti);
                                            break;
                                    }
                                }
                                break;
                            // These change tags carry their status on the tag itself, so no
                            // nextTag call is needed, unlike the ChangeTable branch.
                            case "ImagerControlInformationChange":
                                mControli = readStatus(xmlParser);
                                done = isNotStart(mControli);
                                break;
                            case "LensControlInformationChange":
                                mLensi = readStatus(xmlParser);
                                done = isNotStart(mLensi);
                                break;
                            case "DistortionCorrectionChange":
                                mDrcSetti = readStatus(xmlParser);
                                done = isNotStart(mDrcSetti);
                                break;
                            case "GyroscopeChange":
                                mGyroi = readStatus(xmlParser);
                                done = isNotStart(mGyroi);
                                break;
                            case "AccelerometerChange":
                                mAcceli = readStatus(xmlParser);
                                done = isNotStart(mAcceli);
                                break;

                        }
                        break;

                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        break;
                }
                eventType = xmlParser.next();
                // The done flag is tested only after the parser has advanced, and each read
                // overwrites it. Parsing therefore stops after the first event whose last read
                // status was anything but "start", and later tags are never seen.
                if (done) {
                    break;
                }
            }
            // All five streams must read exactly "start"; a missing or stopped stream leaves
            // isMcGyroRec false.
            if (mControli.equals("start") && mLensi.equals("start") && mDrcSetti.equals("start") && mGyroi.equals("start") && mAcceli.equals("start")) {
                isMcGyroRec = true;
                Logger.debug("Video is not HFR format");
            }
        } catch (XmlPullParserException e) {
            Logger.error("XmlPullParserException detected.");
        } catch (IOException e) {
            Logger.error("IOException detected");
        }

        // A fresh descriptor is opened for this check instead of reusing the one handed to
        // getXmlData.
        fd = StorageUtils.openFd(this.uri);
        if (fd < 0) return;
        isHfrRec = GyroData.isValidRtMeta(fd);
    }

    /**
     * The comparison is case-sensitive and exact, so "" and "Start" both count as not started.
     */
    public static boolean isNotStart(String status) {
        return !status.equals("start");
    }

    /**
     * Returns the value of the last attribute named "status" on the current tag, or "" when there
     * is none. Off a start tag the pull parser reports -1 attributes, so the loop body never runs.
     */
    public static String readStatus(XmlPullParser xmlParser) {
        String status = "";
        for (int i = 0; i < xmlParser.getAttributeCount(); i++) {
            String name = xmlParser.getAttributeName(i);
            switch (name) {
                case "status":
                    status = xmlParser.getAttributeValue(i);
                    break;
            }
        }
        return status;
    }
}
