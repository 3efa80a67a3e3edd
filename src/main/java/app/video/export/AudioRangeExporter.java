/*
 * Decodes the audio track of each listed clip and re-encodes it through the owner's one audio
 * encoder into the owner's muxer, one clip at a time. run walks the clips in an outer loop. For
 * each clip it opens an extractor on the clip's source, gets a decoder from ExportTask and seeks
 * to the trim start. An inner loop then feeds samples to the decoder and moves each decoded
 * buffer, or silence of a scaled length, into the encoder in pieces that fit its input buffer. It
 * also drains encoder output into the muxer with rebased timestamps. State is shared with
 * ExportTask through the owner's running flag, ranges, sample rate, encoder, muxer and track, and
 * outputPtsUs carries the output clock from clip to clip.
 */
package app.video.export;

import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import edit.data.EditData;
import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.view.activity.ExportFailureListener;
import logging.Logger;

/**
 * Exports the audio of the given clips in list order. Each clip gets its own extractor and
 * decoder, and all clips feed the owner's single encoder and muxer. Each clip is cut to its
 * TrimRange and its edit duration. Retimed sections are written as silence, and output timestamps
 * are laid end to end across clips.
 */
public final class AudioRangeExporter implements Runnable {
    /**
     * Source of the encoder, muxer, audio track, trim and speed ranges, sample rate, listener and
     * running flag that run reads and writes; its static helpers release codecs and keep the
     * timeline and duration totals.
     */
    public final ExportTask owner;
    /**
     * Clip ids in export order; the position of an id here is also the index into owner.trimRanges
     * and the key into owner.speedRanges.
     */
    public final List clipIds;
    /**
     * Maps a clip id (an Integer) to its EditData.ClipFile, which gives the source URI or gyro
     * data path of the clip.
     */
    public final Map inputs;
    /**
     * Gives each clip's edit range, whose play duration multiplied by 1000 becomes the microsecond
     * cap on how much encoded audio is written for that clip.
     */
    public final EditData project;
    /**
     * Passed to ExportTask.createDecoder to pick a decoder for each clip's audio track format.
     */
    public final MediaCodecList codecList;

    /**
     * Keeps the given references as they are, so the list and map stay the caller's objects and
     * later changes to them are seen by run.
     */
    public AudioRangeExporter(ExportTask owner, ArrayList clipIds, TreeMap inputs, EditData project, MediaCodecList codecList) {
        this.owner = owner;
        this.clipIds = clipIds;
        this.inputs = inputs;
        this.project = project;
        this.codecList = codecList;
    }

    @Override
    public final void run() {
        // Position in clipIds; it advances only when a clip ends normally with the export still
        // running.
        int clipIndex = 0;
        // Output clock in microseconds for muxed samples, kept across clips so each clip's audio
        // follows the previous clip's audio.
        long outputPtsUs = 0L;
        // Index of a decoded buffer still owed to the encoder, or -1 when none is held; a new
        // decoder output is dequeued only while this is -1.
        int pendingOutputIndex = -1;
        ExportTask owner;
        clipLoop:
        while (true) {
            List clipIds = this.clipIds;
            int clipCount = clipIds.size();
            owner = this.owner;
            if (clipIndex >= clipCount) {
                break;
            }
            // Before every clip after the first, the owner's timeline is advanced with the current
            // output time. If nextStartUs is then later, the clock jumps forward and leaves a gap.
            // Example: outputPtsUs 4,000,000 and nextStartUs 4,020,000 give 4,020,000.
            if (clipIndex > 0) {
                ExportTask.advanceTimeline(owner, true, false, 0L, outputPtsUs);
                if (owner.nextStartUs > outputPtsUs) {
                    outputPtsUs = owner.nextStartUs;
                }
            }
            int clipId = (Integer) clipIds.get(clipIndex);
            // Looked up by list position, not by clip id, so trimRanges must be in the same order
            // as clipIds.
            ExportTask.TrimRange clipRange = owner.trimRanges.get(clipIndex);
            // Looked up by clip id, unlike the trim range above.
            EditData.ClipFile clipFile = (EditData.ClipFile) this.inputs.get(clipId);
            // Compared later with clipDurationUs, the sum of timestamp deltas of muxed encoder
            // output for this clip.
            long clipDurationLimitUs = this.project.getEditRange(clipId).getPlayDuration() * 1000L;
            // Kept apart from encoderInfo because bufferInfo must still describe the pending
            // decoded buffer while encoder output is dequeued into the other object.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encoderInfo = new MediaCodec.BufferInfo();
            // When the clip's gyroData is available, its file path is the source instead of the
            // clip's URI.
            Uri sourceUri;
            if (clipFile.gyroData.isCurrentValid()) {
                sourceUri = Uri.fromFile(new File(clipFile.gyroData.getCurrentXmlData()));
            } else {
                sourceUri = clipFile.uri;
            }
            MediaExtractor mediaExtractor;
            try {
                // A failure to open the source is only logged and leaves the extractor null, which
                // sends the clip into the failure path below.
                mediaExtractor = new MediaExtractor();
                mediaExtractor.setDataSource(ColloApplication.instance, sourceUri, null);
            } catch (IOException e) {
                Logger.debug("create Extractor error : " + e);
                mediaExtractor = null;
            }
            MediaCodec mediaCodec;
            if (mediaExtractor != null) {
                int trackIndex = ExportTask.selectAudioTrack(owner, mediaExtractor);
                // A clip without an audio track reports failure to the listener, if one is set,
                // and ends the run; the encoder is still released and the track finished below.
                if (trackIndex < 0) {
                    if (owner.listener != null) {
                        ((ExportFailureListener) owner.listener).onExportFailed();
                    }
                    // No decoder exists yet, so only the extractor is passed for release.
                    ExportTask.releaseDecoding(owner, mediaExtractor, null);
                    break;
                }
                MediaFormat trackFormat = mediaExtractor.getTrackFormat(trackIndex);
                try {
                    mediaCodec = ExportTask.createDecoder(owner, this.codecList, trackFormat);
                } catch (IOException e) {
                    Logger.debug("create audio decoder error : " + e);
                    mediaCodec = null;
                }
                // Mode 2 is MediaExtractor.SEEK_TO_CLOSEST_SYNC, so reading starts at the sync
                // sample nearest the trim start. Encoded output stamped before the start is
                // dropped later by the check against clipRange.start.
                mediaExtractor.seekTo(clipRange.start, 2);
            } else {
                mediaCodec = null;
            }
            // Without an extractor or decoder the clip cannot be read, and the export fails.
            if (mediaCodec == null) {
                if (owner.listener != null) {
                    ((ExportFailureListener) owner.listener).onExportFailed();
                }
                // The extractor may be null here, when opening it failed.
                ExportTask.releaseDecoding(owner, mediaExtractor, null);
                break;
            }
            // Per-clip pump state, reset for each clip. readyForNext is false while one buffer is
            // being handed to the encoder in several input-sized pieces, and remainingBytes counts
            // what is still owed. The split, shortened and stretched clocks time split pieces,
            // half-length silence and double or quadruple silence; zero means a clock has not
            // started. lastEncoderPtsUs and clipDurationUs track encoder output for the duration
            // cap.
            boolean encoderDone = false;
            int splitCount = 0;
            boolean readyForNext = true;
            boolean shortenedPtsStarted = false;
            boolean stretchedPtsStarted = false;
            boolean extractorEosPending = false;
            boolean extractorDone = false;
            boolean decoderDone = false;
            int remainingBytes = 0;
            float lengthScale = 1.0F;
            long splitPtsUs = 0L;
            long shortenedPtsUs = 0L;
            long stretchedPtsUs = 0L;
            long lastEncoderPtsUs = 0L;
            long clipDurationUs = 0L;
            decodeLoop:
            while (true) {
                Throwable failure;
                failed:
                {
                    process:
                    {
                        // The pump runs while the encoder is not done and the owner is running, or
                        // while an end-of-stream marker still has to be queued. Otherwise the
                        // clip's extractor and decoder are released, and run either moves to the
                        // next clip or, once running is cleared, stops.
                        if (!encoderDone) {
                            try {
                                if (owner.running) {
                                    break process;
                                }
                            } catch (Throwable t) {
                                failure = t;
                                break failed;
                            }
                        }
                        // With no end-of-stream pending, reaching this point means the clip is
                        // complete or the export was stopped.
                        if (!extractorEosPending) {
                            ExportTask.releaseDecoding(owner, mediaExtractor, mediaCodec);
                            if (!owner.running) {
                                break decodeLoop;
                            }
                            clipIndex++;
                            continue clipLoop;
                        }
                    }
                    // Each pass feeds decoder input, handles at most one decoded buffer and drains
                    // one encoder output, then restarts decodeLoop so the done and running flags
                    // are checked again.
                    try {
                        while (true) {
                            // Feed the decoder from the extractor.
                            if (!extractorDone && readyForNext || extractorEosPending) {
                                // The timeout is in microseconds, so each dequeue waits up to 10
                                // ms; -1 means no buffer was free in that time.
                                int decoderInputIndex = mediaCodec.dequeueInputBuffer(10000L);
                                if (decoderInputIndex == -1) {
                                    Logger.verbose("no audio decoder input buffer");
                                } else if (extractorEosPending) {
                                    Logger.verbose("audio extractor: EOS");
                                    // Flag 4 is BUFFER_FLAG_END_OF_STREAM; an empty buffer
                                    // carrying it tells the decoder that no input follows.
                                    mediaCodec.queueInputBuffer(decoderInputIndex, 0, 0, 0L, 4);
                                    extractorEosPending = false;
                                } else {
                                    int readSampleData = mediaExtractor.readSampleData(mediaCodec.getInputBuffer(decoderInputIndex), 0);
                                    long sampleTime = mediaExtractor.getSampleTime();
                                    Logger.verbose("audio extractor: returned buffer for time " + sampleTime);
                                    // Only a non-negative read is queued; the sample time and
                                    // flags come from the sample just read.
                                    if (readSampleData >= 0) {
                                        mediaCodec.queueInputBuffer(decoderInputIndex, 0, readSampleData, sampleTime, mediaExtractor.getSampleFlags());
                                    }
                                    Logger.debug("size  = " + readSampleData + " PTS = " + sampleTime);
                                    // advance returns false at the end of the track, which ends
                                    // extraction for this clip.
                                    extractorDone = !mediaExtractor.advance();
                                    // The sample past the range end has already been queued above,
                                    // so one sample beyond the range end reaches the decoder.
                                    if (sampleTime > clipRange.end) {
                                        Logger.verbose("audio extractor: Done");
                                        extractorDone = true;
                                    }
                                    // Only the last clip sends end-of-stream to the decoder. An
                                    // earlier clip ends when its decoder and then its encoder each
                                    // time out once after extraction has finished.
                                    if (extractorDone && clipIndex == clipIds.size() - 1) {
                                        extractorEosPending = true;
                                    }
                                    // Restarts the feed, so samples keep going in until the
                                    // decoder has no free input within 10 ms or extraction ends;
                                    // only then is decoder output examined.
                                    continue;
                                }
                            }
                            // Take the next decoded buffer and pick the length scale for its time.
                            if (!decoderDone && pendingOutputIndex == -1 && readyForNext) {
                                int decoderOutputIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000L);
                                // The speed range is keyed by clip position. A buffer time inside
                                // it sets the scale to 100 divided by the rate (25 gives 4, 50
                                // gives 2, 200 gives 0.5), a time outside it resets the scale to
                                // 1, any other rate leaves the scale as it was, and a clip without
                                // a range keeps 1.
                                if (owner.speedRanges.containsKey(clipIndex)
                                        && owner.speedRanges.get(clipIndex) != null) {
                                    ExportTask.SpeedRange speedRange = owner.speedRanges.get(clipIndex);
                                    long presentationTimeUs = bufferInfo.presentationTimeUs;
                                    if (speedRange.start <= presentationTimeUs
                                            && presentationTimeUs <= speedRange.end) {
                                        switch ((int) speedRange.rate) {
                                            case 25:
                                                lengthScale = 4.0F;
                                                break;
                                            case 50:
                                                lengthScale = 2.0F;
                                                break;
                                            case 200:
                                                lengthScale = 0.5F;
                                                break;
                                            default:
                                                Logger.debug("export error");
                                                break;
                                        }
                                    } else {
                                        lengthScale = 1.0F;
                                    }
                                }
                                // -1 is INFO_TRY_AGAIN_LATER, -2 INFO_OUTPUT_FORMAT_CHANGED and
                                // other negatives INFO_OUTPUT_BUFFERS_CHANGED. Flag 2 is
                                // BUFFER_FLAG_CODEC_CONFIG, which carries no audio and is released
                                // at once.
                                if (decoderOutputIndex == -1) {
                                    Logger.verbose("no audio decoder output buffer");
                                    // A timeout after extraction has ended is taken as the decoder
                                    // being drained; this is how a clip other than the last
                                    // finishes decoding without an end-of-stream marker.
                                    if (extractorDone) {
                                        Logger.verbose("audio Decoder: Done");
                                        decoderDone = true;
                                    }
                                } else if (decoderOutputIndex == -2) {
                                    Logger.verbose("audio decoder: output format changed: " + mediaCodec.getOutputFormat());
                                } else if (decoderOutputIndex < 0) {
                                    Logger.verbose("audio decoder: output buffers changed");
                                } else if ((bufferInfo.flags & 2) != 0) {
                                    mediaCodec.releaseOutputBuffer(decoderOutputIndex, false);
                                } else {
                                    pendingOutputIndex = decoderOutputIndex;
                                }
                            }
                            // Pass the pending decoded buffer to the encoder; retimed sections are
                            // replaced by silence of the scaled length.
                            pendingBuffer:
                            if (pendingOutputIndex != -1) {
                                Logger.verbose("audio decoder: attempting to process pending buffer: " + pendingOutputIndex);
                                int size = bufferInfo.size;
                                queued:
                                if (size >= 0) {
                                    // Scale 1 passes decoded audio through. A buffer that fits is
                                    // copied in one go; a larger one is sent in
                                    // encoder-input-sized pieces over several passes, with
                                    // readyForNext false until the last piece.
                                    if (lengthScale == 1.0F) {
                                        // readyForNext true means a new buffer is starting; false
                                        // means a split buffer is being continued in the else
                                        // branch.
                                        if (readyForNext) {
                                            int encoderInputIndex = owner.audioEncoder.dequeueInputBuffer(10000L);
                                            if (encoderInputIndex != -1) {
                                                ByteBuffer inputBuffer = owner.audioEncoder.getInputBuffer(encoderInputIndex);
                                                long presentationTimeUs = bufferInfo.presentationTimeUs;
                                                ByteBuffer decoded = mediaCodec.getOutputBuffer(pendingOutputIndex).duplicate();
                                                decoded.position(bufferInfo.offset);
                                                decoded.limit(bufferInfo.offset + size);
                                                inputBuffer.position(0);
                                                // Example: a 16384-byte buffer and an 8192-byte
                                                // encoder input send 8192 bytes now and leave
                                                // remainingBytes 8192 for the next pass.
                                                if (size > inputBuffer.capacity()) {
                                                    // The split clock takes the buffer time only the
                                                    // first time; later split buffers continue from the
                                                    // running value, so their pieces stay back to back.
                                                    if (splitPtsUs == 0L) {
                                                        splitPtsUs = presentationTimeUs;
                                                    }
                                                    remainingBytes = size - inputBuffer.capacity();
                                                    byte[] chunk = new byte[inputBuffer.capacity()];
                                                    decoded.get(chunk, 0, inputBuffer.capacity());
                                                    inputBuffer.put(ByteBuffer.wrap(chunk));
                                                    int capacity = inputBuffer.capacity();
                                                    owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, capacity, splitPtsUs, bufferInfo.flags);
                                                    // Treats 4 bytes as one sample frame: with
                                                    // sampleRate 48000, 8192 bytes are 2048 frames and
                                                    // add 2,048,000,000 / 48000 = 42666 µs.
                                                    splitPtsUs += capacity / 4L * 1000L * 1000L / owner.sampleRate;
                                                    // Tells the continuation that the next piece starts
                                                    // at one capacity into the buffer.
                                                    splitCount = 1;
                                                    readyForNext = false;
                                                } else {
                                                    // Once a silence section has started a clock, later
                                                    // pass-through buffers are timed from that clock
                                                    // instead of the decoder time, so audio after
                                                    // silence follows it. If both clocks run, the
                                                    // stretched one wins because it is applied last.
                                                    // Example: shortenedPtsUs 1,000,000 and a 4096-byte
                                                    // buffer at 48000 Hz (21333 µs) stamp the buffer
                                                    // 1,021,333 and leave the clock there.
                                                    if (shortenedPtsUs != 0L && !shortenedPtsStarted) {
                                                        presentationTimeUs = shortenedPtsUs;
                                                        shortenedPtsStarted = true;
                                                    }
                                                    if (shortenedPtsStarted) {
                                                        shortenedPtsUs += size / 4L * 1000L * 1000L / owner.sampleRate;
                                                        presentationTimeUs = shortenedPtsUs;
                                                    }
                                                    if (stretchedPtsUs != 0L && !stretchedPtsStarted) {
                                                        presentationTimeUs = stretchedPtsUs;
                                                        stretchedPtsStarted = true;
                                                    }
                                                    if (stretchedPtsStarted) {
                                                        stretchedPtsUs += size / 4L * 1000L * 1000L / owner.sampleRate;
                                                        presentationTimeUs = stretchedPtsUs;
                                                    }
                                                    // Copies the bytes from offset to offset + size, the
                                                    // window set on the duplicate above.
                                                    inputBuffer.put(decoded);
                                                    owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, size, presentationTimeUs, bufferInfo.flags);
                                                    // The decoded buffer goes back to the decoder only
                                                    // after its bytes have been copied into the encoder
                                                    // input.
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                }
                                                break queued;
                                            }
                                            Logger.verbose("no audio encoder input buffer");
                                            // Without a free encoder input the buffer stays
                                            // pending and is retried on the next pass. Only when
                                            // extraction and decoding are both done does control
                                            // fall through to the code that ends encoding.
                                            if (!extractorDone || !decoderDone) {
                                                break pendingBuffer;
                                            }
                                            Logger.verbose("audio encode: Done");
                                        } else {
                                            // Continues a split: piece n is read from capacity × n
                                            // in the decoded buffer. Example with size 20000 and
                                            // capacity 8192: the pieces are 8192, 8192 and 3616
                                            // bytes, and remainingBytes goes 11808, 3616, -4576,
                                            // releasing the buffer on the last piece.
                                            int encoderInputIndex = owner.audioEncoder.dequeueInputBuffer(10000L);
                                            if (encoderInputIndex != -1) {
                                                ByteBuffer inputBuffer = owner.audioEncoder.getInputBuffer(encoderInputIndex);
                                                byte[] chunk = new byte[inputBuffer.capacity()];
                                                ByteBuffer decoded = mediaCodec.getOutputBuffer(pendingOutputIndex).duplicate();
                                                decoded.limit(bufferInfo.offset + size);
                                                decoded.position(inputBuffer.capacity() * splitCount);
                                                int capacity;
                                                if (remainingBytes > inputBuffer.capacity()) {
                                                    decoded.get(chunk, 0, inputBuffer.capacity());
                                                    capacity = inputBuffer.capacity();
                                                } else {
                                                    decoded.get(chunk, 0, remainingBytes);
                                                    capacity = remainingBytes;
                                                }
                                                inputBuffer.put(ByteBuffer.wrap(chunk));
                                                // Subtracts the full capacity even for a short last
                                                // piece, so remainingBytes ends at zero or below,
                                                // and that ends the split.
                                                remainingBytes -= inputBuffer.capacity();
                                                owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, capacity, splitPtsUs, bufferInfo.flags);
                                                splitPtsUs += capacity / 4L * 1000L * 1000L / owner.sampleRate;
                                                splitCount++;
                                                if (remainingBytes <= 0) {
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                    readyForNext = true;
                                                }
                                                break queued;
                                            }
                                            Logger.verbose("no audio encoder input buffer");
                                            if (!extractorDone || !decoderDone) {
                                                break pendingBuffer;
                                            }
                                            Logger.verbose("audio encode: Done");
                                        }
                                    } else if (lengthScale == 2.0F || lengthScale == 4.0F) {
                                        if (readyForNext) {
                                            long rangeEndUs = clipRange.playDuration + clipRange.start;
                                            int scaledSize;
                                            // Shorten the stretched block where it would run past the end of the range.
                                            if (lengthScale == 2.0F) {
                                                // Scale 2: the full doubled block is used if it
                                                // fits, else the original length if that ends before
                                                // the range end. If even the original length
                                                // overruns, the buffer is dropped with nothing
                                                // queued.
                                                if (!(size * lengthScale / 4.0F * 1000.0F * 1000.0F
                                                        / owner.sampleRate + stretchedPtsUs > rangeEndUs)) {
                                                    scaledSize = 0;
                                                } else {
                                                    long sizeLong = size;
                                                    if (stretchedPtsUs + sizeLong / 4L * 1000L * 1000L / owner.sampleRate < rangeEndUs) {
                                                        scaledSize = size;
                                                    } else {
                                                        scaledSize = 0;
                                                    }
                                                    if (stretchedPtsUs + sizeLong / 4L * 1000L * 1000L / owner.sampleRate > rangeEndUs) {
                                                        mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                        pendingOutputIndex = -1;
                                                        readyForNext = true;
                                                        break pendingBuffer;
                                                    }
                                                }
                                            } else if (stretchedPtsUs + size * 4 / 4L * 1000L * 1000L
                                                    / owner.sampleRate <= rangeEndUs) {
                                                scaledSize = 0;
                                            } else {
                                                scaledSize = size * 3;
                                                long tripledSize = scaledSize;
                                                if (stretchedPtsUs + tripledSize / 4L * 1000L * 1000L / owner.sampleRate
                                                        >= rangeEndUs) {
                                                    scaledSize = 0;
                                                }
                                                if (stretchedPtsUs + tripledSize / 4L * 1000L * 1000L / owner.sampleRate > rangeEndUs) {
                                                    int doubledSize = size * 2;
                                                    if (doubledSize / 4L * 1000L * 1000L / owner.sampleRate + stretchedPtsUs
                                                            < rangeEndUs) {
                                                        scaledSize = doubledSize;
                                                    }
                                                }
                                                if (size * 2 / 4L * 1000L * 1000L / owner.sampleRate
                                                        + stretchedPtsUs > rangeEndUs && size / 4L * 1000L * 1000L
                                                        / owner.sampleRate + stretchedPtsUs < rangeEndUs) {
                                                    scaledSize = size;
                                                }
                                                // If even the original length runs past the range
                                                // end, the buffer is released and nothing is queued
                                                // for it.
                                                if (size / 4L * 1000L * 1000L / owner.sampleRate + stretchedPtsUs
                                                        > rangeEndUs) {
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                    readyForNext = true;
                                                    break pendingBuffer;
                                                }
                                            }
                                            int encoderInputIndex = owner.audioEncoder.dequeueInputBuffer(10000L);
                                            if (encoderInputIndex != -1) {
                                                ByteBuffer inputBuffer = owner.audioEncoder.getInputBuffer(encoderInputIndex);
                                                long presentationTimeUs = bufferInfo.presentationTimeUs;
                                                int fullScaledSize = (int) (size * lengthScale);
                                                if (scaledSize == 0) {
                                                    scaledSize = fullScaledSize;
                                                }
                                                // The first silence block starts at the decoded
                                                // buffer's own time; later blocks and later
                                                // pass-through buffers continue from this clock.
                                                if (stretchedPtsUs == 0L) {
                                                    stretchedPtsUs = presentationTimeUs;
                                                }
                                                // Silence longer than one encoder input is split:
                                                // one full input now, the rest counted in
                                                // remainingBytes and sent by the continuation
                                                // branch.
                                                if (scaledSize > inputBuffer.capacity()) {
                                                    remainingBytes = scaledSize - inputBuffer.capacity();
                                                    // ByteBuffer.allocate zero-fills, so the queued
                                                    // bytes are silence.
                                                    ByteBuffer silence = ByteBuffer.allocate(inputBuffer.capacity());
                                                    silence.limit(inputBuffer.capacity());
                                                    inputBuffer.position(0);
                                                    inputBuffer.put(silence);
                                                    int capacity = inputBuffer.capacity();
                                                    owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, capacity, stretchedPtsUs, bufferInfo.flags);
                                                    stretchedPtsUs += capacity / 4L * 1000L * 1000L / owner.sampleRate;
                                                    readyForNext = false;
                                                } else {
                                                    ByteBuffer silence = ByteBuffer.allocate(scaledSize);
                                                    silence.limit(scaledSize);
                                                    inputBuffer.position(0);
                                                    inputBuffer.put(silence);
                                                    owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, scaledSize, stretchedPtsUs, bufferInfo.flags);
                                                    stretchedPtsUs += scaledSize / 4L * 1000L * 1000L / owner.sampleRate;
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                }
                                                break queued;
                                            }
                                            Logger.verbose("no audio encoder input buffer");
                                            if (!extractorDone || !decoderDone) {
                                                break pendingBuffer;
                                            }
                                            Logger.verbose("audio encode: Done");
                                        } else {
                                            // Continues stretched silence one full input at a
                                            // time; the last piece is a full input even when fewer
                                            // bytes remain. Example: 20000 bytes with capacity
                                            // 8192 send three pieces of 8192, leaving
                                            // remainingBytes at -4576.
                                            int encoderInputIndex = owner.audioEncoder.dequeueInputBuffer(10000L);
                                            if (encoderInputIndex != -1) {
                                                ByteBuffer inputBuffer = owner.audioEncoder.getInputBuffer(encoderInputIndex);
                                                remainingBytes -= inputBuffer.capacity();
                                                ByteBuffer silence = ByteBuffer.allocate(inputBuffer.capacity());
                                                silence.limit(inputBuffer.capacity());
                                                inputBuffer.position(0);
                                                inputBuffer.put(silence);
                                                int capacity = inputBuffer.capacity();
                                                owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, capacity, stretchedPtsUs, bufferInfo.flags);
                                                stretchedPtsUs = capacity / 4L * 1000L * 1000L / owner.sampleRate + stretchedPtsUs;
                                                if (remainingBytes <= 0) {
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                    readyForNext = true;
                                                }
                                                break queued;
                                            }
                                            Logger.verbose("no audio encoder input buffer");
                                            if (!extractorDone || !decoderDone) {
                                                break pendingBuffer;
                                            }
                                            Logger.verbose("audio encode: Done");
                                        }
                                    } else {
                                        if (readyForNext) {
                                            int encoderInputIndex = owner.audioEncoder.dequeueInputBuffer(10000L);
                                            if (encoderInputIndex != -1) {
                                                ByteBuffer inputBuffer = owner.audioEncoder.getInputBuffer(encoderInputIndex);
                                                long presentationTimeUs = bufferInfo.presentationTimeUs;
                                                int scaledSize = (int) (size * lengthScale);
                                                if (shortenedPtsUs == 0L) {
                                                    shortenedPtsUs = presentationTimeUs;
                                                }
                                                // A half-length block larger than one input is timed
                                                // on the split clock, not the shortened one, and
                                                // finished by the continuation branch.
                                                if (scaledSize > inputBuffer.capacity()) {
                                                    if (splitPtsUs == 0L) {
                                                        splitPtsUs = presentationTimeUs;
                                                    }
                                                    remainingBytes = scaledSize - inputBuffer.capacity();
                                                    ByteBuffer silence = ByteBuffer.allocate(inputBuffer.capacity());
                                                    silence.limit(inputBuffer.capacity());
                                                    inputBuffer.position(0);
                                                    inputBuffer.put(silence);
                                                    int capacity = inputBuffer.capacity();
                                                    owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, capacity, splitPtsUs, bufferInfo.flags);
                                                    splitPtsUs += capacity / 4L * 1000L * 1000L / owner.sampleRate;
                                                    readyForNext = false;
                                                } else {
                                                    ByteBuffer silence = ByteBuffer.allocate(scaledSize);
                                                    silence.limit(scaledSize);
                                                    inputBuffer.position(0);
                                                    inputBuffer.put(silence);
                                                    owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, scaledSize, shortenedPtsUs, bufferInfo.flags);
                                                    shortenedPtsUs += scaledSize / 4L * 1000L * 1000L / owner.sampleRate;
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                }
                                                break queued;
                                            }
                                            Logger.verbose("no audio encoder input buffer");
                                            if (!extractorDone || !decoderDone) {
                                                break pendingBuffer;
                                            }
                                            Logger.verbose("audio encode: Done");
                                        } else {
                                            // Continues half-length silence in full-input pieces
                                            // on the split clock until remainingBytes reaches zero
                                            // or below.
                                            int encoderInputIndex = owner.audioEncoder.dequeueInputBuffer(10000L);
                                            if (encoderInputIndex != -1) {
                                                ByteBuffer inputBuffer = owner.audioEncoder.getInputBuffer(encoderInputIndex);
                                                remainingBytes -= inputBuffer.capacity();
                                                ByteBuffer silence = ByteBuffer.allocate(inputBuffer.capacity());
                                                silence.limit(inputBuffer.capacity());
                                                inputBuffer.position(0);
                                                inputBuffer.put(silence);
                                                int capacity = inputBuffer.capacity();
                                                owner.audioEncoder.queueInputBuffer(encoderInputIndex, 0, capacity, splitPtsUs, bufferInfo.flags);
                                                splitPtsUs += capacity / 4L * 1000L * 1000L / owner.sampleRate;
                                                if (remainingBytes <= 0) {
                                                    mediaCodec.releaseOutputBuffer(pendingOutputIndex, false);
                                                    pendingOutputIndex = -1;
                                                    readyForNext = true;
                                                }
                                                break queued;
                                            }
                                            Logger.verbose("no audio encoder input buffer");
                                            if (!extractorDone || !decoderDone) {
                                                break pendingBuffer;
                                            }
                                            Logger.verbose("audio encode: Done");
                                        }
                                    }
                                    // No encoder input is left and both extractor and decoder are done.
                                    pendingOutputIndex = -1;
                                    encoderDone = true;
                                    break pendingBuffer;
                                }
                                // Reached after a buffer or piece has been queued; flag 4 on
                                // decoder output marks the decoder's end-of-stream.
                                if ((bufferInfo.flags & 4) != 0) {
                                    Logger.verbose("audio decoder: EOS");
                                    decoderDone = true;
                                }
                            }
                            // Drain the encoder into the muxer.
                            if (!encoderDone) {
                                int encoderOutputIndex = owner.audioEncoder.dequeueOutputBuffer(encoderInfo, 10000L);
                                if (encoderOutputIndex == -1) {
                                    Logger.verbose("no audio encoder output buffer");
                                    if (extractorDone && decoderDone) {
                                        encoderDone = true;
                                    }
                                } else if (encoderOutputIndex == -2) {
                                    Logger.verbose("audio encoder: output format changed");
                                    // Only during the first clip is the encoder's output format
                                    // given to the owner through setOutputFormat.
                                    if (clipIndex == 0) {
                                        ExportTask.setOutputFormat(owner, null, owner.audioEncoder.getOutputFormat());
                                    }
                                } else if (encoderOutputIndex < 0) {
                                    Logger.verbose("audio encoder: output buffers changed");
                                } else {
                                    ByteBuffer outputBuffer = owner.audioEncoder.getOutputBuffer(encoderOutputIndex);
                                    // Flag 2 marks codec config data, which is released without
                                    // being written to the muxer.
                                    if ((encoderInfo.flags & 2) != 0) {
                                        owner.audioEncoder.releaseOutputBuffer(encoderOutputIndex, false);
                                    } else {
                                        if (encoderInfo.size > 0) {
                                            // Drops output stamped before the trim start, which
                                            // comes from seeking to a sync sample ahead of it. The
                                            // continue skips the end-of-stream check below for
                                            // this buffer.
                                            if (encoderInfo.presentationTimeUs < clipRange.start) {
                                                owner.audioEncoder.releaseOutputBuffer(encoderOutputIndex, false);
                                                continue decodeLoop;
                                            }
                                            // Each written sample advances the output clock by its
                                            // distance from the previous encoder time. Example for
                                            // clip 0 with start 1,000,000: a first buffer at
                                            // 1,023,000 gives delta 23,000 by the last rule, and a
                                            // next one at 1,044,333 gives 21,333. A zero or
                                            // negative delta in a later clip becomes the owner's
                                            // default frame duration.
                                            if (lastEncoderPtsUs == 0L) {
                                                lastEncoderPtsUs = encoderInfo.presentationTimeUs;
                                            }
                                            long presentationTimeUs = encoderInfo.presentationTimeUs;
                                            long deltaUs = presentationTimeUs - lastEncoderPtsUs;
                                            if (deltaUs < 0L) {
                                                deltaUs = ExportTask.getDefaultFrameDurationUs(owner);
                                            }
                                            if (deltaUs == 0L && clipIndex > 0) {
                                                deltaUs = ExportTask.getDefaultFrameDurationUs(owner);
                                            }
                                            if (deltaUs == 0L && clipIndex == 0) {
                                                deltaUs = encoderInfo.presentationTimeUs - clipRange.start;
                                            }
                                            clipDurationUs += deltaUs;
                                            // Once the summed deltas pass the clip's edit
                                            // duration, output is still drained and counted but no
                                            // longer written. Example: with a 5,000,000 µs limit,
                                            // a delta taking the sum to 5,021,333 is not written.
                                            if (clipDurationUs <= clipDurationLimitUs) {
                                                outputPtsUs += deltaUs;
                                                encoderInfo.presentationTimeUs = outputPtsUs;
                                                owner.muxer.writeSampleData(owner.audioTrack, outputBuffer, encoderInfo);
                                            }
                                            // Counts every delta in the owner's audio total,
                                            // including those not written because of the cap.
                                            ExportTask.addAudioDurationUs(owner, deltaUs);
                                            lastEncoderPtsUs = presentationTimeUs;
                                        }
                                        if ((encoderInfo.flags & 4) != 0) {
                                            Logger.verbose("audio encoder: EOS");
                                            encoderDone = true;
                                        }
                                        owner.audioEncoder.releaseOutputBuffer(encoderOutputIndex, false);
                                    }
                                }
                            }
                            continue decodeLoop;
                        }
                    } catch (Throwable t) {
                        failure = t;
                    }
                }
                // Any Throwable in the pump releases this clip's extractor and decoder. While
                // running it is rethrown, so releaseEncoder and finish below are skipped; after a
                // stop the run just ends.
                ExportTask.releaseDecoding(owner, mediaExtractor, mediaCodec);
                if (owner.running) {
                    throw rethrow(failure);
                }
                break;
            }
            // Reached only when decodeLoop was left by a stop or a failure, so the remaining clips
            // are skipped.
            break;
        }
        // Runs on every exit from run that does not throw: all clips done, a clip that could not
        // be opened, or a stop.
        ExportTask.releaseEncoder(owner, owner.audioEncoder);
        ExportTask.finish(owner, true, false);
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, leaves run unchanged even though
     * run declares none. The RuntimeException return type lets the caller write throw
     * rethrow(failure) as an ending statement.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
