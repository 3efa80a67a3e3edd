/*
 * Reads fields from MP4 box headers through a FileInputStream, and each method continues from
 * wherever the previous read left the stream. readFileHeader fills a MovieInfo with frame rate and
 * frame size taken at fixed byte offsets. isHevcFile opens a content Uri, scans top-level boxes
 * for a uuid box, checks that its usertype starts with PROF and lists a VPRF entry, then reads a
 * four-character type a fixed distance further on and reports whether it is hvc1. Any exception it
 * catches yields false.
 */
package media;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Locale;

import app.gyro.GyroLoadTask;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import logging.Logger;
import java.nio.charset.StandardCharsets;

public final class Mp4Inspector {

    public static void readFileHeader(@NonNull GyroLoadTask.MovieInfo movieInfo, @NonNull FileInputStream inputStream) throws IOException {
        byte[] unusedBytes = new byte[8];
        byte[] fpsBytes = new byte[8];
        byte[] sizeBytes = new byte[4];

        // Skipping 20 bytes and reading 8 unused ones puts the frame-rate field at offset 28, with
        // width and height at offset 36. Counts from skip and read are only logged, so each call
        // is assumed to consume its full length.
        if (inputStream.skip(20) > 0) {
            Logger.verbose("is not null");
        }
        if (inputStream.read(unusedBytes) > 0) {
            Logger.verbose("is not null");
        }
        if (inputStream.read(fpsBytes) > 0) {
            Logger.verbose("is not null");
        }
        // Only the first four frame-rate bytes are used: a big-endian 16-bit integer part, then a
        // 16-bit fraction.
        fpsBytes = Arrays.copyOf(fpsBytes, 4);
        short fpsInteger = ByteBuffer.wrap(new byte[]{fpsBytes[0], fpsBytes[1]}).getShort();
        short fpsFraction = ByteBuffer.wrap(new byte[]{fpsBytes[2], fpsBytes[3]}).getShort();
        float fps;
        float fraction = (float) 0.0;
        // Each set bit i adds 1/2^(16-i), giving the fraction as a value over 65536; 0x8000 sets
        // only bit 15 and adds 0.5, so an integer part of 29 becomes 29.5 fps.
        for (int i = 0; i < 16; i++) {
            if ((fpsFraction >> i & 1) == 1) {
                fraction = (float) (fraction + ((double) 1 / Math.pow(2, 16 - i)));
            }
        }
        fps = fpsInteger + fraction;
        movieInfo.fps = fps;
        if (inputStream.read(sizeBytes) > 0) {
            Logger.verbose("is not null");
        }
        // Wrapping with an offset sets the buffer position, so width comes from bytes 0-1 and
        // height from bytes 2-3, both big-endian and signed.
        short width = ByteBuffer.wrap(sizeBytes, 0, 2).getShort();
        short height = ByteBuffer.wrap(sizeBytes, 2, 2).getShort();
        movieInfo.width = width;
        movieInfo.height = height;
    }

    public static boolean isHevcFile(@NonNull Uri uri) {
        // If openFileDescriptor returns null, getFileDescriptor throws NullPointerException, which
        // the catch below turns into false.
        try (ParcelFileDescriptor pfd = ColloApplication.instance
                .getContentResolver()
                .openFileDescriptor(uri, "r");
             FileInputStream inputStream = new FileInputStream(pfd.getFileDescriptor())) {

            // Check for UUID box.
            boolean hasUuid = hasUuidBox(inputStream);
            if (!hasUuid) {
                return false;
            }

            // Check for VPRF box.
            boolean hasProfile = hasVprfBox(inputStream);
            if (!hasProfile) {
                return false;
            }

            // Check sample entry type.
            if (inputStream.skip(8) > 0) { // 4bytes + 4bytes.
                Logger.verbose("skip success.");
            }
            byte[] typeBuff = new byte[4];
            if (inputStream.read(typeBuff) > 0) {
                Logger.verbose("read success.");
            }
            String entryType = new String(typeBuff, StandardCharsets.US_ASCII);
            return "hvc1".equals(entryType);

        } catch (FileNotFoundException ex) {
            Logger.error("FileNotFoundException detected.");
        } catch (IOException ex) {
            Logger.error("IOException detected.");
        } catch (NullPointerException ex) {
            Logger.error("NullPointerException detected.");
        }

        return false;
    }

    public static boolean hasUuidBox(@NonNull FileInputStream inputStream) throws IOException {
        byte[] boxSizeBuff = new byte[4];
        byte[] boxTypeBuff = new byte[4];

        boolean isExtended = false;
        int offset = 0;
        // Reads one top-level box header per pass until end of stream; masking reads the 32-bit
        // size as unsigned.
        while (inputStream.read(boxSizeBuff) > -1) {
            isExtended = false;
            if (inputStream.read(boxTypeBuff) > -1) { // box type
                Logger.verbose("read success.");
            }
            String boxType = new String(boxTypeBuff, StandardCharsets.US_ASCII);
            long boxSize = ByteBuffer.wrap(boxSizeBuff).getInt() & 0xFFFFFFFFL;

            // A size of 1 means an extended size field follows.
            if (boxSize == 1) {
                byte[] sizeExtBuff = new byte[8];
                if (inputStream.read(sizeExtBuff) > 0) {
                    Logger.verbose(" is not null");
                }
                // All eight extended-size bytes give the size.
                boxSize = ByteBuffer.wrap(sizeExtBuff).getLong();
                isExtended = true;
            }
            // The uuid box body is left unread so the caller can continue inside it.
            if (boxType.equals("uuid")) {
                return true;
            } else {
                if (isExtended) {
                    offset = 16; // 8 * 2
                } else {
                    offset = 8; // 4 * 2
                }
                // A size of 0 means the box runs to the end of the file, so no uuid box follows.
                if (boxSize == 0) {
                    return false;
                }
                // Skips the body minus the header already read: a 24-byte box with an 8-byte
                // header skips 16 bytes.
                if (inputStream.skip(boxSize - offset) > 0L) {
                    Logger.verbose("is not null");
                }
            }
        }
        return false;
    }

    public static boolean hasVprfBox(@NonNull FileInputStream inputStream) throws IOException {
        byte[] boxSizeBuff = new byte[4];
        byte[] boxTypeBuff = new byte[16]; // usertype.

        int n = inputStream.read(boxTypeBuff);
        if (n > 0) {
            // Upper-casing lets a usertype starting with prof or PROF match.
            String usertype = new String(boxTypeBuff, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
            if (usertype.startsWith("PROF")) {
                // Read VersionAndFlags field.
                if (inputStream.skip(4) > 0) {
                    Logger.verbose(" is not null");
                }
                byte[] profileEntryBuff = new byte[4];
                if (inputStream.read(profileEntryBuff) > 0) {
                    Logger.verbose(" is not null");
                }
                // A big-endian entry count of zero or less runs no iterations, giving false.
                int profileEntryCount = ByteBuffer.wrap(profileEntryBuff).getInt();
                int offset = 0;
                boolean isExtended = false;
                for (int i = 0; i < profileEntryCount; ++i) {
                    isExtended = false;
                    if (inputStream.read(boxSizeBuff) > 0) {
                        Logger.verbose("is not null");
                    }
                    // Read as a signed int, unlike hasUuidBox; a value of 1 is replaced by the
                    // eight-byte size that follows the type.
                    long boxSize = ByteBuffer.wrap(boxSizeBuff).getInt();
                    // The type comes before an extended size.
                    byte[] boxTypeTempBuff = new byte[4];
                    if (inputStream.read(boxTypeTempBuff) > 0) {
                        Logger.verbose("is not null");
                    }
                    if (boxSize == 1) {
                        byte[] sizeExtBuff = new byte[8];
                        if (inputStream.read(sizeExtBuff) > 0) {
                            Logger.verbose("is not null");
                        }
                        boxSize = ByteBuffer.wrap(sizeExtBuff).getLong();
                        isExtended = true;
                    }
                    if (isExtended) {
                        offset = 16; // 8 * 2
                    } else {
                        offset = 8; // 4 * 2
                    }

                    String boxType = new String(boxTypeTempBuff, StandardCharsets.US_ASCII);
                    // Only APRF and FPRF bodies are skipped; VPRF ends the search and other types
                    // are passed without skipping.
                    switch (boxType) {
                        case "APRF":
                        case "FPRF":
                            if (inputStream.skip(boxSize - offset) > 0) {
                                Logger.verbose("is not null");
                            }
                            break;
                        case "VPRF":
                            return true;
                        default:
                            break;
                    }
                }
            }
        }

        return false;
    }
}
