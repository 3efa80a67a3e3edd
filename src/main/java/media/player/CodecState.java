/*
 * Decodes one extracted track through a MediaCodec and hands on its output. Video buffers are
 * released to the codec's output surface. Audio PCM is copied into chunks, which writeAudio feeds
 * to an AudioTrack. Samples flow from the MediaExtractor through feedInput into codec input
 * buffers. Decoded buffer indices and their BufferInfo wait in two parallel queues until
 * pumpOutput, renderNextFrame, seekRender or seekFrame consumes them. Sync compares presentation
 * times with the player's clock, and the codec is flushed and the extractor moved when a sample or
 * frame is too far from it. Frame stepping runs through seekAll's request queue, which seekToMs
 * stops through the shared seekPending and seekInProgress flags.
 */
package media.player;

import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import app.album.TrackingPreviewFragment;
import app.movie.core.PlaybackSpeed;
import logging.Logger;
import playback.PlaybackController;

public final class CodecState
{
  /**
   * host is cast to NativePlayer wherever the clock is read, so the object passed in must be a
   * NativePlayer.
   */
  public interface CodecHost
  {
  }

  /**
   * callback is cast to NativePlayer for events, and its eventListener is cast to
   * PlaybackController, so both casts must hold for any callback passed in.
   */
  public interface PlaybackCallback
  {
  }

  public final CodecHost host;
  public final PlaybackCallback callback;

  public final MediaExtractor extractor;
  public final int trackIndex;
  /**
   * The constructor sets this to true, so feedInput stops feeding while more than 2 MiB of decoded
   * audio waits to be written.
   */
  public final boolean limitBufLength;
  /**
   * The constructor sets this to false, so feedInput never rebases timestamps, and output buffers
   * are fetched and drained for every track.
   */
  public final boolean rebaseTimeOffset;
  public final int audioBufferLength;
  public final float timeScaleUsPerMs;
  /**
   * -1 means unset; when rebasing, the first sample time becomes the base that is subtracted from
   * all later samples.
   */
  public long timestampBase;

  public MediaCodec codec;
  public final boolean isAudio;
  /**
   * Indices of input buffers dequeued from the codec and not yet filled; a codec flush invalidates
   * them, so flushCodec clears this list.
   */
  public ByteBuffer[] inputBuffers;
  public ByteBuffer[] outputBuffers;
  public final LinkedList<Integer> inputIndexes;
  /**
   * Output indices in dequeue order; outputInfos holds the matching BufferInfo at the same
   * position, so entries are added and removed from both lists together.
   */
  public final LinkedList<Integer> outputIndexes;
  public final LinkedList<MediaCodec.BufferInfo> outputInfos;
  public boolean inputEos;
  public boolean outputEos;
  public AudioOutput audioOutput;
  public MediaFormat outputFormat;

  /**
   * Set to round(lastPresentationTimeUs / timeScaleUsPerMs); at speed 1 a presentation time of
   * 3,000,000 µs gives 3, and seekFrame converts such a value back into microseconds.
   */
  public long positionMillis = 0;

  public long lastPresentationTimeUs = -1;

  /**
   * True while a seekAll loop is stepping frames; compareAndSet lets only one caller run that
   * loop, and seekToMs sets it back to false.
   */
  public final AtomicBoolean seekPending = new AtomicBoolean(false);
  /**
   * False while a seekAll loop runs; seekToMs polls until it is true again, and it starts true so
   * that seekToMs need not wait when no stepping has happened.
   */
  public volatile boolean seekInProgress = true;
  /**
   * Pending step requests, guarded by this object's lock and capped at 10; while any remain,
   * pumpOutput decodes nothing.
   */
  public final LinkedList<Integer> seekTarget = new LinkedList<>();

  /**
   * While set, frames are neither dropped nor rendered; the first frame with a non-negative time
   * clears it and triggers onFirstFrame.
   */
  public boolean initialFramePending = true;
  /**
   * Gates both the clock-based sample skip in feedInput and the holding back of early frames in
   * pumpOutput.
   */
  public boolean audioSyncEnabled = true;
  public long seekStartUs;

  public CodecState(
      CodecHost host,
      MediaExtractor extractor,
      int trackIndex,
      MediaFormat format,
      MediaCodec codec,
      int bufferLength,
      float speedMultiplier,
      PlaybackCallback callback)
  {
    this.host = host;
    this.extractor = extractor;
    this.trackIndex = trackIndex;

    this.limitBufLength = true;

    this.rebaseTimeOffset = false;

    this.audioBufferLength = bufferLength;
    this.timestampBase = -1;

    // Speed 1 gives 1,000,000 and speed 2 gives 0.5 × 1,000,000 = 500,000; a multiplier of 0 gives
    // Infinity under float division, making every positionMillis 0.
    this.timeScaleUsPerMs  = (1f / speedMultiplier) * 1000f * 1000f;

    this.codec = codec;
    this.inputIndexes = new LinkedList<>();
    this.outputIndexes = new LinkedList<>();
    this.outputInfos = new LinkedList<>();

    String mime = format.getString(MediaFormat.KEY_MIME);

    Logger.debug("CodecState::onOutputFormatChanged " + mime);
    // Decides whether pumpOutput and applyOutputFormat follow the audio or the video path.
    this.isAudio = mime.startsWith("audio/");
    this.callback = callback;

    this.outputEos = false;
    this.inputEos = false;
  }

  public final void start()
  {
    // The codec must be started before its buffer arrays are fetched; outputBuffers is replaced
    // later if the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
    codec.start();
    inputBuffers = codec.getInputBuffers();
    if(!this.rebaseTimeOffset || this.isAudio)
      outputBuffers = codec.getOutputBuffers();

    // audioOutput exists here only if applyOutputFormat has already run; otherwise the track
    // starts playing when applyOutputFormat creates it.
    if(this.audioOutput != null)
      this.audioOutput.audioTrack.play();
  }

  /**
   * Shared retry limit for doSeeking and setSurface.
   */
  private static final int MAX_RECURSION_COUNT = 10;
  public int recursionCount = 0;

  // Feeds input and dequeues output until an output buffer is available or the input reached its end.
  public final boolean doSeeking()
  {
    while (true)
    {
      boolean result = true;
      try
      {
        Logger.debug("doSeeking.");
        if (codec != null)
        {
          // Waits up to 10 µs; -1 (INFO_TRY_AGAIN_LATER) means no input buffer is free right now.
          int index = codec.dequeueInputBuffer(10);
          if (index != -1)
            inputIndexes.add(index);

          while (true)
          {
            boolean ready = feedInput();
            if (!ready) break;
          }

          MediaCodec.BufferInfo  outInfo = new MediaCodec.BufferInfo();
          if (codec != null)
          {
            int outputBufIndex = codec.dequeueOutputBuffer(outInfo, 10);
            if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
              outputFormat = codec.getOutputFormat();
              applyOutputFormat();
            }
            else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
            {
              outputBuffers = codec.getOutputBuffers();
            }
            else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
            {
              outputIndexes.add(outputBufIndex);
              outputInfos.add(outInfo);
            }
          }
          // The only way the outer loop repeats; once input ended or an output is queued, it falls
          // through and returns true, and with a null codec it returns true with nothing queued.
          if (!inputEos && outputIndexes.isEmpty()) continue;
        }
      }
      catch (IllegalStateException e)
      {
        // Each IllegalStateException adds to the count. With no output queued and the count below
        // 10, doSeeking recurses; otherwise it returns false. On reaching 10 the count is reset
        // and onCodecError is raised.
        recursionCount++;
        result = outputIndexes.isEmpty() && recursionCount < MAX_RECURSION_COUNT ? doSeeking() : false;

        if (recursionCount >= MAX_RECURSION_COUNT)
        {
          recursionCount = 0;
          Logger.critical("Recursive to the upper limit reached");
          ((NativePlayer) callback).onCodecError();
        }
      }
      return result;
    }
  }


  public long currentPositionUs = 0;
  public boolean renderEnabled = true;

  public long startTimeUs = -1;

  public final long pumpOutput(long floor)
  {
    long outputPositionUs = currentPositionUs;

    // While frame-step requests are pending, nothing is decoded; a positive floor becomes the
    // audio stop position, which writeAudio checks before each write.
    if (!seekTarget.isEmpty())
    {
      if (! (floor > 0)) return outputPositionUs;

      audioOutput.stopPositionUs = floor;
      return outputPositionUs;
    }

    int index = codec.dequeueInputBuffer(10);
    if (index != -1)
      inputIndexes.add(index);

    while (true)
    {
      boolean ready = feedInput();
      if (!ready) break;
    }

    // Always true, because rebaseTimeOffset is final and set to false.
    if (isAudio || !rebaseTimeOffset)
    {
      MediaCodec.BufferInfo  outInfo = new MediaCodec.BufferInfo();
      int outputBufIndex = codec.dequeueOutputBuffer(outInfo, 10);
      if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
      {
        outputFormat = codec.getOutputFormat();
        applyOutputFormat();
      }
      else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
      {
        outputBuffers = codec.getOutputBuffers();
      }
      else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
      {
        outputIndexes.add(outputBufIndex);
        outputInfos.add(outInfo);
      }

      while (true)
      {
        boolean drain = outputEos && (outputIndexes == null || outputIndexes.isEmpty());
        if (drain) break;
        if (outputIndexes.isEmpty()) break;
        Integer queuedIndex = outputIndexes.peekFirst();
        if (queuedIndex == null) break;
        MediaCodec.BufferInfo info = outputInfos.peekFirst();
        // The end-of-stream buffer is left at the head of the queues, so every later pass stops
        // here again.
        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
        {
          Logger.debug("saw output EOS on track " + trackIndex);
          outputEos = true;
          if (isAudio) if (audioOutput != null) audioOutput.endOfStream = true;
          break;
        }

        if (isAudio) audioOutput.endOfStream = outputEos;

        long presentationTimeUs = info.presentationTimeUs;
        NativePlayer player = (NativePlayer) host;
        // currentPositionUs moves to the clock-mapped frame time before the render decision, so
        // even a frame held back for sync advances the reported position.
        outputPositionUs = player.toClockUs(presentationTimeUs);
        long clockUs = player.getClockUs();

        long diff = clockUs - outputPositionUs;
        currentPositionUs = outputPositionUs;
        if (this.audioOutput != null)
        {
          // The PCM is copied out because the codec buffer is returned right after; queuedBytes
          // grows by the same size and drives the feedInput back-pressure.
          ByteBuffer buf = outputBuffers[queuedIndex];
          ((Buffer) buf).clear();
          ((Buffer) buf).position(0);

          byte[] pcm = new byte[info.size];
          buf.get(pcm, 0, info.size);

          AudioOutput.AudioChunk chunk = new AudioOutput.AudioChunk();
          chunk.data = pcm;
          chunk.offset = 0;
          chunk.size = info.size;
          this.audioOutput.queuedBytes += info.size;
          this.audioOutput.chunks.add(chunk);
          lastPresentationTimeUs = info.presentationTimeUs;

          positionMillis = Math.round((lastPresentationTimeUs / timeScaleUsPerMs));

          codec.releaseOutputBuffer(queuedIndex, false);
          outputIndexes.removeFirst();
          outputInfos.removeFirst();

          continue;
        }

        lastPresentationTimeUs = info.presentationTimeUs;
        if (initialFramePending && lastPresentationTimeUs >= 0)
          startTimeUs = lastPresentationTimeUs;

        // A frame too far behind the clock is not rendered; far behind, decoding jumps ahead to the clock.
        boolean drop =
          audioSyncEnabled &&
          diff < -45000L &&
              !initialFramePending;

        // Example: clock 10,000,000 µs and a frame mapped to 10,100,000 µs give diff −100,000,
        // below −45,000, so the loop stops with the frame still queued for a later call. A frame
        // mapped to 11,500,000 µs gives −1,500,000, below −1,000,000, so the codec is flushed and
        // the extractor moves to the next sync sample at the clock time.
        if (drop)
        {
          if (diff < -1E6)
          {
            flushCodec();
            extractor.seekTo(clockUs, MediaExtractor.SEEK_TO_NEXT_SYNC);
          }
          break;
        }
        else
        {
          // The first frame is released without being rendered.
          boolean doRender = !initialFramePending;
          if (doRender)
          {
            long now = System.currentTimeMillis();
            if (now - lastLogMillis > 1000)
            {
              lastLogMillis = now;
            }
          }

          positionMillis = Math.round((lastPresentationTimeUs / timeScaleUsPerMs));

          // With renderEnabled off, frames are still dequeued and released and the position still
          // advances, but nothing is drawn.
          doRender = this.renderEnabled && doRender;

          codec.releaseOutputBuffer(queuedIndex, doRender);
          outputIndexes.removeFirst();
          outputInfos.removeFirst();

          // startTimeUs is set only from a non-negative time, so a frame with a negative time
          // leaves initialFramePending set.
          if (initialFramePending && startTimeUs >=0 )
          {
            initialFramePending = false;
            ((NativePlayer) this.callback).onFirstFrame();
          }

          if (doRender)
            ((NativePlayer) this.callback).onFrameRendered();
        }
      }

      // At video end, a stream that never produced a frame still reports onFirstFrame once.
      // Otherwise both end flags are cleared so that feeding and draining can resume, and the
      // preview host is told that playback ended.
      if (!isAudio && outputEos)
      {
        if (initialFramePending)
        {
          initialFramePending = false;
          ((NativePlayer) callback).onFirstFrame();
        }
        else
        {
          outputEos = false;
          inputEos = false;
          if (audioOutput != null) audioOutput.endOfStream = false;

          PlaybackController.PlaybackListener viewListener =
              ((PlaybackController) ((NativePlayer) callback).eventListener).listener;
          if (viewListener != null)
          {
            TrackingPreviewFragment.PreviewHost previewCallback = ((TrackingPreviewFragment) viewListener).host;
            if (previewCallback != null)
              previewCallback.onPlaybackEnded();
          }
        }
      }
    }

    return outputPositionUs;
  }

  public final boolean feedInput()
  {
    // Input has ended and no dequeued input index is left to fill.
    if (inputEos && inputIndexes.isEmpty()) return false;
    // Back-pressure: feeding stops while more than 2 × 1024 × 1024 = 2,097,152 bytes of decoded
    // audio wait for writeAudio.
    if (this.limitBufLength)
      if (audioOutput !=  null) if (audioOutput.queuedBytes > 2*1024*1024) return false;

    if (!inputIndexes.isEmpty())
    {
      Integer index = inputIndexes.peekFirst();
      if (index == null) return false;

      if (inputBuffers != null)
      {
        ByteBuffer buf = inputBuffers[index];
        int videoTrackIndex = extractor.getSampleTrackIndex();
        if (videoTrackIndex == this.trackIndex)
        {
          int sampleSize = extractor.readSampleData(buf, 0);
          long sampleTimeUs = extractor.getSampleTime();
          int sampleFlags = extractor.getSampleFlags();
          // A negative size means no sample is left; input is marked ended without queuing an
          // end-of-stream buffer in this branch.
          if (sampleSize < 0)
          {
            inputEos = true;
            return false;
          }

          long masterClockUs = ((NativePlayer) host).getClockUs();

          boolean trackingEnabled = false;
          if (callback != null)
          {
            PlaybackController.PlaybackListener viewListener =
                ((PlaybackController) ((NativePlayer) callback).eventListener).listener;
            if (viewListener != null)
            {
              TrackingPreviewFragment.PreviewHost previewCallback = ((TrackingPreviewFragment) viewListener).host;
              if (previewCallback != null)
                trackingEnabled = previewCallback.isTrackingEnabled();
            }
          }

          // Example: clock 5,000,000 µs and a sample at 4,700,000 µs are 300,000 µs apart, more
          // than 250,000, so the sample is skipped; enabled tracking turns this skip off.
          if
          (
            !trackingEnabled &&
              this.audioSyncEnabled &&
              sampleTimeUs < masterClockUs - 250000)
          {
            Logger.debug("audio sync. video decode skip. diff:" + (masterClockUs - sampleTimeUs) + " sampleTime:" + sampleTimeUs);

            // flushCodec clears inputIndexes, so the check below returns false; the extractor was
            // not advanced, so the re-read sample is fed on a later call with a fresh input
            // buffer.
            flushCodec();
            extractor.seekTo(masterClockUs, MediaExtractor.SEEK_TO_NEXT_SYNC);

            sampleSize = extractor.readSampleData(buf, 0);
            sampleTimeUs = extractor.getSampleTime();
            sampleFlags = extractor.getSampleFlags();
            if (sampleSize < 0)
            {
              inputEos = true;
              return false;
            }
          }

          if (rebaseTimeOffset && !this.isAudio)
          {
            if (this.timestampBase == -1) this.timestampBase = sampleTimeUs;
            sampleTimeUs -= this.timestampBase;
            lastPresentationTimeUs = sampleTimeUs;
          }

          if (inputIndexes.isEmpty()) return false;

          // For encrypted samples, the sizes come from the crypto info rather than from
          // sampleSize.
          if ((sampleFlags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0)
          {
            MediaCodec.CryptoInfo cryptoInfo = new MediaCodec.CryptoInfo();
            extractor.getSampleCryptoInfo(cryptoInfo);

            codec.queueSecureInputBuffer(index, 0, cryptoInfo, sampleTimeUs, 0);
          }
          else
          {
            codec.queueInputBuffer(index, 0, sampleSize, sampleTimeUs, 0);
          }

          // The index is removed and the extractor advanced only after a successful queue, so a
          // failed call does not lose the sample.
          inputIndexes.removeFirst();
          extractor.advance();
          return true;
        }
        else if (videoTrackIndex < 0)
        {
          inputEos = true;
          codec.queueInputBuffer(index, 0, 0, 0,
              MediaCodec.BUFFER_FLAG_END_OF_STREAM);
          if (!inputIndexes.isEmpty())
            inputIndexes.removeFirst();
        }
      }

    }
    // Reached when no input index is held, the buffer array is missing or the sample belongs to
    // another track; nothing is consumed.
    return false;
  }

  public final void flushCodec()
  {
    // A codec flush invalidates every dequeued index, so the queues are emptied before it.
    this.inputIndexes.clear();
    if (!this.rebaseTimeOffset || this.isAudio)
    {
      this.outputIndexes.clear();
      this.outputInfos.clear();
    }
    this.inputEos = false;
    this.outputEos = false;

    if (this.audioOutput != null)
    {
      Logger.debug("current audio track paly state is " + this.audioOutput.audioTrack.getPlayState());

      // Only a track that is not playing is flushed and loses its queued chunks; a playing track
      // keeps them.
      if (this.audioOutput.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
      {
        AudioOutput output = this.audioOutput;
        if (output.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
          Logger.debug("audioTrack is flush. bat play state is playing.");
        else
        {
          output.audioTrack.flush();
          output.framesWritten = 0;
          output.chunks.clear();
          output.queuedBytes = 0;
        }
      }
    }

    try
    {
      if (this.codec != null)
        this.codec.flush();
    }
    catch (IllegalStateException ex)
    {
      Logger.error("IllegalStateException detected while Codec.flush");
    }
  }

  public final void release()
  {
    Logger.info("CodecState release");

    try
    {
      if (this.codec != null)
      {
        // An output buffer still held is handed back before the codec is stopped.
        if (pendingOutputIndex != -1)
        {
          codec.releaseOutputBuffer(pendingOutputIndex, false);
          pendingOutputIndex = -1;
        }

        this.codec.stop();
        this.codec.release();
        this.codec = null;
      }
    } catch (IllegalStateException ex)
    {
      Logger.debug("MediaCodec is already released.");
    }
    this.inputBuffers = null;
    this.outputBuffers = null;
    this.outputFormat = null;

    this.inputIndexes.clear();
    this.outputIndexes.clear();
    this.outputInfos.clear();

    if (this.audioOutput != null)
    {
      this.audioOutput.writePending = false;
      this.audioOutput.audioTrack.release();
      this.audioOutput.audioTrack = null;
      this.audioOutput = null;
    }
  }

  public final void seekTo(long timeUs)
  {
    // Only audio states are flushed here; for video, only the extractor position changes.
    extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);

    if (isAudio)
    {
      if (this.audioOutput != null)
      {
        this.audioOutput.seeking = true;
        this.audioOutput.seekTimeUs = timeUs;
        this.flushCodec();
        if (this.audioOutput != null)
          this.audioOutput.getPositionUs();
      }
    }
  }

  public final long seekToMs(long ms)
  {
    synchronized (this)
    {
      seekPending.set(false);
      if (!seekPending.get())
        seekTarget.clear();
    }
    // Polls every 10 ms until a running seekAll loop ends; an interrupt is logged and the wait
    // goes on.
    while(!seekInProgress)
    {
      try
      {
        Thread.sleep(10);
      }
      catch (InterruptedException ex)
      {
        Logger.error("InterruptedException detected.");
      }
    }
    // Example: 1500 ms becomes 1,500,000 µs, without the speed scaling that seekFrame applies; the
    // return value is the extractor's sample time after the seek.
    long seekTimeUs = ms * 1000;
    this.extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    this.flushCodec();
    return extractor.getSampleTime();
  }

  public final void seekRender(long ms)
  {
    long seekTimeUs = ms * 1000;
    this.extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    this.flushCodec();

    // What is shown is the first frame decoded from the previous sync sample, which can lie before
    // the requested time.
    this.doSeeking();
    Integer index = outputIndexes.peekFirst();
    if (index == null) return;
    MediaCodec.BufferInfo info = outputInfos.peekFirst();

    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
    {
      Logger.debug("saw output EOS on track " + this.trackIndex);
      this.outputEos = true;
      return;
    }

    this.lastPresentationTimeUs = info.presentationTimeUs;
    this.positionMillis = Math.round((lastPresentationTimeUs / timeScaleUsPerMs));

    this.codec.releaseOutputBuffer(index, true);
    if (!outputIndexes.isEmpty())
      outputIndexes.removeFirst();

    if (!outputInfos.isEmpty())
      outputInfos.removeFirst();
  }

  public long lastSeekUs = 0;

  public long lastLogMillis = 0;
  public int pendingOutputIndex = -1;

  public final void applyOutputFormat()
  {
    String mime = outputFormat.getString(MediaFormat.KEY_MIME);

    Logger.debug("CodecState::onOutputFormatChanged " + mime);

    if (mime.startsWith("audio/"))
    {
      int sampleRate = outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
      int channels = outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
      Logger.debug("CodecState::onOutputFormatChanged Audio sampleRate:" + sampleRate + " channels:" + channels);
      // Values outside these ranges leave the current audio output untouched.
      if (channels < 1 || channels > 8)  return;
      if (sampleRate < 8000 || sampleRate > 128000)  return;

      // Channels are compared as frameSize / 2, so a stereo output with a frameSize of 4 counts as
      // 2 channels; any change replaces the output.
      if ((this.audioOutput == null) || sampleRate != this.audioOutput.sampleRate || channels != this.audioOutput.frameSize / 2)
      {
          if (this.audioOutput != null)
            this.audioOutput.audioTrack.release();
          this.audioOutput = new AudioOutput(sampleRate, channels, this.audioBufferLength, this.rebaseTimeOffset);
          // A new output starts muted, so writeAudio writes zeroed chunks.
          this.audioOutput.muted = true;
      }

      // Probe which playback speeds the track accepts, then restore its current speed.
      ArrayList<PlaybackSpeed> speeds = new ArrayList<>();
      AudioOutput output = this.audioOutput;
      float currentSpeed = output.audioTrack.getPlaybackParams().getSpeed();
      for (PlaybackSpeed speed : PlaybackSpeed.values())
      {
        try
        {
          AudioTrack track = output.audioTrack;
          track.setPlaybackParams(track.getPlaybackParams().setSpeed(speed.multiplier));
          speeds.add(speed);
        }
        catch (IllegalArgumentException e)
        {
          Logger.warn("getSupportSpeeds AudioTrack.setPlaybackParams");
        }
      }
      AudioTrack track = output.audioTrack;
      track.setPlaybackParams(track.getPlaybackParams().setSpeed(currentSpeed));

      // The probed speed list goes to the preview host only if the whole listener chain is
      // present.
      NativePlayer.EventListener eventListener = ((NativePlayer) this.callback).eventListener;
      if (eventListener != null)
      {
        PlaybackController.PlaybackListener viewListener = ((PlaybackController) eventListener).listener;
        if (viewListener != null)
        {
          TrackingPreviewFragment.PreviewHost previewCallback = ((TrackingPreviewFragment) viewListener).host;
          if (previewCallback != null)
            previewCallback.onSupportedSpeedsUpdated(speeds);
        }
      }

      this.audioOutput.outputCallback = new AudioOutput.OutputCallback()
      {
      };

      this.audioOutput.audioTrack.play();
    }

    if (mime.startsWith("video/"))
    {
      int w = this.outputFormat.getInteger(MediaFormat.KEY_WIDTH);
      int h = this.outputFormat.getInteger(MediaFormat.KEY_HEIGHT);

      Logger.debug("CodecState::onOutputFormatChanged Video width:" + w + " height:" + h);
    }
  }

  @Override
  public final void finalize() throws Throwable
  {
    super.finalize();
    // Runs release when the object is collected; release skips a codec that is already null and
    // logs a codec that was already released.
    this.release();
  }

  public final void renderNextFrame()
  {
    // doSeeking feeds and drains until an output is queued or input has ended, and it returns
    // false on repeated codec errors.
    boolean next = this.doSeeking();
    if (!next) return;

    // With no output (the input ended or the codec is gone), there is no frame to show.
    if (outputIndexes.isEmpty()) return;

    Integer index = outputIndexes.peekFirst();
    if (index == null) return;
    MediaCodec.BufferInfo info = outputInfos.peekFirst();

    // An end-of-stream buffer stays queued and is not rendered.
    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
    {
      Logger.debug("saw output EOS on track " + this.trackIndex);
      this.outputEos = true;
      return;
    }

    this.lastPresentationTimeUs = info.presentationTimeUs;
    this.positionMillis = Math.round((lastPresentationTimeUs / this.timeScaleUsPerMs));

    if (index  >= 0)
    {
      try
      {
        codec.releaseOutputBuffer(index, true);
      }
      catch (IllegalStateException ixe)
      {
        Logger.warn("IllegalStateException detected when release Output buffer.");
      }
    }

    if (!outputIndexes.isEmpty())
      outputIndexes.removeFirst();

    if (!outputInfos.isEmpty())
      outputInfos.removeFirst();
  }

  public final void writeAudio()
  {
    if (this.audioOutput != null)
      this.audioOutput.writePending = false;
    else return;

    LinkedList<AudioOutput.AudioChunk> audioChunks = this.audioOutput.chunks;
    if (audioChunks.isEmpty())
    {
      // With nothing left to write, a pending end-of-stream flag is cleared when an output
      // callback is set.
      if (audioOutput.endOfStream && audioOutput.outputCallback != null)
      {
        audioOutput.endOfStream = false;
      }
      return;
    }

    int head = this.audioOutput.audioTrack.getPlaybackHeadPosition();

    // frames written but not yet played
    int demands = this.audioOutput.framesWritten - head;

    // Example: bufferFrames 4096, framesWritten 10,000 and head 8,000 leave 2,000 frames unplayed
    // and 2,096 free; with a frameSize of 4, that is 8,384 bytes.
    int available = this.audioOutput.bufferFrames - demands;

    int byteAvailable = available * this.audioOutput.frameSize;
    while (byteAvailable > 0)
    {
      long now = this.audioOutput.getPositionUs();
      // When stopAtPosition is set, writing stops once the playback position passes
      // stopPositionUs.
      if (now > this.audioOutput.stopPositionUs && this.audioOutput.stopAtPosition)
        return;

      AudioOutput.AudioChunk chunk = audioChunks.peekFirst();
      if (chunk == null) continue;
      int chunkLen = chunk.size;
      int currentWritableChunkLength = (chunkLen > byteAvailable) ? byteAvailable : chunkLen;

      // Muting zeroes the whole chunk array in place before it is written.
      if (this.audioOutput.muted)
      {
        if (chunk.data != null)
        {
          for (int i = 0; i < chunk.data.length; i++)
            chunk.data[i] = 0;
        }
      }

      int written = this.audioOutput.audioTrack.write(chunk.data, chunk.offset, currentWritableChunkLength);

      // Frame accounting follows the bytes the track accepted, divided by frameSize.
      this.audioOutput.framesWritten += (written / this.audioOutput.frameSize);
      chunk.size -= currentWritableChunkLength;
      byteAvailable -= currentWritableChunkLength;
      this.audioOutput.queuedBytes -= currentWritableChunkLength;
      if (chunk.size == 0)
      {
        audioChunks.removeFirst();
        if (audioChunks.isEmpty()) break;
      }
      else chunk.offset += currentWritableChunkLength;
    }

    // writePending tells the caller that chunks are left for a later call.
    if (!audioChunks.isEmpty())
      this.audioOutput.writePending = true;
  }

  public final void seekAll(PlayerRef player, boolean skipIfPossible)
  {
    synchronized (this)
    {
      // Beyond 10 pending requests, further calls are dropped.
      if (this.seekTarget.size() < 10)
        seekTarget.add(MEDIASEEK_FORWARD);
    }

    // Only the caller that switches seekPending from false to true runs the loop; other callers
    // just add requests.
    if (this.seekPending.compareAndSet(false, true))
    {
      seekInProgress = false;

      while (this.seekPending.get())
      {
        synchronized (this)
        {
          if (seekTarget.isEmpty()) break;
          int request = seekTarget.peekFirst();
          if (request == MEDIASEEK_BACKWARD)
          {
            // A backward step targets positionMillis − 1, in the same units that seekFrame
            // converts back.
            long shiftBackMs = this.positionMillis - 1;
            if (shiftBackMs >= 0)
              this.seekFrame(shiftBackMs);
          }
          else if (request == MEDIASEEK_FORWARD)
          {
            this.renderNextFrame();
          }

          // Audio states move to the time of the frame just stepped to, so audio follows the video
          // position.
          long seekTo = this.lastPresentationTimeUs;

          try
          {
            for (CodecState audioCodec : (Collection<CodecState>) player.player.audioCodecStates.values())
              audioCodec.seekTo(seekTo);
          }
          catch (IllegalStateException ex)
          {
            Logger.warn("IllegalStateException detected while Audio CodecState.seekNext");
          }

          if (!seekTarget.isEmpty())
            seekTarget.removeFirst();
        }
        ((PlaybackController) ((NativePlayer) this.callback).eventListener).onSeekStep(skipIfPossible);
      }
      // Marks the loop as finished so that a waiting seekToMs can go on; seekPending stays as it
      // is and is reset only by seekToMs.
      seekInProgress = true;
      synchronized (this)
      {
        seekTarget.clear();
      }
    }
  }

  /**
   * Request codes kept in seekTarget; pumpOutput and seekAll enqueue only MEDIASEEK_FORWARD.
   */
  private static final int MEDIASEEK_FORWARD = 1;
  private static final int MEDIASEEK_BACKWARD = 2;

  // Decodes forward from the previous sync frame and renders the frame at the target position.
  public final void seekFrame(long targetMs)
  {
    // The inverse of the positionMillis formula: at speed 1, a targetMs of 3 gives 3 × 1,000,000 /
    // 1000 = 3000, times 1000 = 3,000,000 µs; at speed 2, it gives 1,500,000 µs.
    long seekTimeUs = (long) (targetMs * this.timeScaleUsPerMs / 1000f) * 1000L;
    this.extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    this.flushCodec();

    MediaCodec.BufferInfo info;
    int index;
    long current;

    while (true)
    {
      // Stepping stops once seekToMs clears seekPending.
      if (!seekPending.get()) return;

      while(seekPending.get())
      {
        int inputBufIndex = codec.dequeueInputBuffer(10);
        if (inputBufIndex != -1)
          inputIndexes.add(inputBufIndex);

        while (true)
        {
          boolean ready = this.feedInput();
          if (!ready) break;
        }

        info = new MediaCodec.BufferInfo();
        int outputBufIndex = codec.dequeueOutputBuffer(info, 10);
        if (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
        {
          this.outputFormat = codec.getOutputFormat();
          this.applyOutputFormat();
        }
        else if (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
        {
          this.outputBuffers = codec.getOutputBuffers();
        }
        else if (outputBufIndex != MediaCodec.INFO_TRY_AGAIN_LATER)
        {
          outputIndexes.add(outputBufIndex);
          outputInfos.add(info);
        }

        // Feeding goes on until at least one output is queued, or until an end-of-stream condition
        // keeps the loop running.
        if (!this.outputEos && !outputIndexes.isEmpty()) break;
      }

      if (outputIndexes.isEmpty()) return;

      index = outputIndexes.peekFirst();
      if (outputInfos.isEmpty()) return;

      info = outputInfos.peekFirst();
      if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
      {
        Logger.debug("saw output EOS on track " + this.trackIndex);
        this.outputEos = true;
        return;
      }

      this.lastPresentationTimeUs = info.presentationTimeUs;
      this.positionMillis = Math.round(this.lastPresentationTimeUs / this.timeScaleUsPerMs);

      outputIndexes.removeFirst();
      this.outputInfos.removeFirst();

      current = this.positionMillis;
      // positionMillis is in the same rounded units as targetMs, so decoding continues until the
      // frame position reaches or passes the target.
      if (current >= targetMs)
        break;

      // Frames before the target are decoded but not drawn.
      this.codec.releaseOutputBuffer(index, false);
    }

    // Only a frame that lands exactly on the target is rendered; an overshoot is released undrawn.
    if (current == targetMs)
    {
      this.codec.releaseOutputBuffer(index, true);
    }
    else
    {
      this.codec.releaseOutputBuffer(index, false);
    }
  }

  /**
   * Counts consecutive setSurface failures; a successful call resets it to 0.
   */
  public int surfaceRetryCount = 0;

  public final void setSurface(Surface surface)
  {
    try {
      this.codec.setOutputSurface(surface);
      surfaceRetryCount = 0;
    } catch (IllegalStateException e) {
      // Each IllegalStateException waits 100 ms and retries by recursion, up to
      // MAX_RECURSION_COUNT times; then, as in doSeeking, onCodecError is called. An interrupt
      // ends the retries.
      try {
        Thread.sleep(100);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        surfaceRetryCount = 0;
        return;
      }
      if (++surfaceRetryCount < MAX_RECURSION_COUNT) {
        this.setSurface(surface);
        return;
      }
      surfaceRetryCount = 0;
      Logger.critical("Recursive to the upper limit reached");
      ((NativePlayer) callback).onCodecError();
    }
  }
}
