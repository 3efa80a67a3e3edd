/*
 * Loads a list of named media ranges into the shared EditData clip map on a background thread. For
 * each range it reads the clip's embedded sensor XML to check that all five sensor streams report
 * "start", unless fallback is on. It then either re-keys an existing clip with the same path or
 * builds a new one. Building a new clip means probing the video, reading its duration, letting a
 * MetaParseThread fill the shared GyroData, running the IMU GL step and deciding whether audio
 * must be extracted to WAV. Ids advance through the play order in incremental mode and by one
 * otherwise. onPostExecute publishes the newest addedCount clips and reports any failed ids to the
 * listener.
 */
package app.gyro;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jp.co.draratro.imagingedgemobile.movie.ColloApplication;
import jp.co.draratro.imagingedgemobile.movie.R;
import jp.co.draratro.imagingedgemobile.movie.distortion.NativeDistortionAccessor;
import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;

import codec.Mp4Remuxer;
import codec.WavExtractor;

import util.CollectionUtils;

import util.FragmentTransactions;

import app.dynamite.DynamiteUtils;

import edit.data.EditData;

import logging.Logger;

import app.movie.core.EditorConfig;
import app.movie.core.FilePaths;
import app.movie.core.MediaUtils;
import app.movie.core.NamedRange;

import util.FileNameUtils;

import media.MediaStoreHelper;
import media.Mp4Inspector;
import media.StorageUtils;

import androidx.core.util.Pair;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Only the first list passed to execute is read, and the result map is keyed by clip id.
 */
public final class GyroLoadTask extends AsyncTask<List<NamedRange>, Integer, Map<Integer, EditData.ClipFile>> {
   /**
    * When true, a clip is processed even if its sensors did not all start, and its MetaParseThread
    * gets stabilize set to true.
    */
   public boolean useFallback;
   /**
    * Ids of ranges that were rejected; when it is non-empty, onPostExecute calls onMoviesRemoved
    * instead of onMoviesLoaded.
    */
   public final ArrayList<Integer> failedIds = new ArrayList<>();
   /**
    * Id given to the range being processed; it is advanced after every range that has a URI,
    * whether the range succeeded or failed.
    */
   public int currentId;
   /**
    * Starts at GyroData.getGyroDataNum() and goes up by one for each newly built clip, so each new
    * GyroData and ClipFile gets the next index; reused clips do not advance it.
    */
   public int gyroIndex;
   /**
    * Counts the clips added in this run. A failure decrements it and the common
    * increment after the branch brings it back, so only added clips raise it.
    */
   public int addedCount;
   /**
    * Chooses how ids are assigned, whether trim actions are added and whether onPostExecute merges
    * into or replaces the store's clip map.
    */
   public final boolean incremental;
   /**
    * Replaced in doInBackground by the store's clip map, and new and re-keyed entries are put into
    * that map.
    */
   public TreeMap<Integer, EditData.ClipFile> results = new TreeMap<>();
   public final EditData store;
   public final ResultListener listener;
   public final String mp4Dir;
   public final String wavDir;
   public final String gyroDir;
   /**
    * Path under the app files directory, handed to every GyroData built by this task.
    */
   public final String paramFile;

   /**
    * The listener is only set when the context implements ResultListener; otherwise it stays null.
    * useFallback ends up as the debug setting read at the end.
    */
   public GyroLoadTask(Context context, boolean incremental) {
      this.useFallback = false;
      this.store = EditData.getInstance(context);
      if (context instanceof ResultListener) {
         this.listener = (ResultListener) context;
      } else {
         this.listener = null;
      }

      this.incremental = incremental;
      this.mp4Dir = FilePaths.getVideoDir(context);
      this.wavDir = FilePaths.getLpcmDir(context);
      this.gyroDir = FilePaths.getMtnMetaDir(context);
      this.paramFile = FragmentTransactions.concat(new StringBuilder().append(context.getFilesDir()), File.separator, "paramGL.txt");
      this.useFallback = DynamiteUtils.isDebugEnabled(context);
   }

   @Override
   public final void onPreExecute() {
      this.gyroIndex = GyroData.getGyroDataNum();
      this.addedCount = 0;
   }

   @Override
   public final Map<Integer, EditData.ClipFile> doInBackground(List<NamedRange>[] lists) {
      List<NamedRange> ranges = lists[0];
      EditData store = this.store;
      // Incremental runs start at the first play-order id. Other runs start so that the new ranges
      // take the last ids: for example, 5 entries in indexMap and 2 ranges give a first id of 3.
      if (this.incremental) {
         this.currentId = store.getPlayOrder().get(0);
      } else {
         this.currentId = store.indexMap.size() - ranges.size();
      }

      // Starting from the existing clips lets a range whose path is already loaded be found below
      // and re-keyed instead of parsed again.
      this.results = store.getClipFiles();

      for (NamedRange range : ranges) {
         // Cancellation is checked once per range, so a range already in progress runs to the end.
         if (this.isCancelled()) {
            break;
         }

         String name = range.name;
         // The looked-up URI is stored back on the range, so a later run with the same range skips
         // the lookup.
         if (range.uri == null) {
            range.uri = MediaStoreHelper.getMediaUri(name, false);
         }

         Uri uri = range.uri;
         // A range without a URI is skipped without being added to failedIds, and currentId is not
         // advanced, so the next range takes the same id.
         if (uri == null) {
            continue;
         }

         // A negative descriptor skips the XML check, leaving allStarted false.
         int fd = StorageUtils.openFd(uri);
         // true only when every sensor reports the status "start"
         boolean allStarted = false;
         if (fd >= 0) {
            String xmlData = GyroData.getXmlData(fd);
            try {
               XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
               parser.setInput(new StringReader(xmlData));
               int eventType = parser.getEventType();
               boolean stop = false;
               String distStatus = "";
               String gyroStatus = "";
               String accelStatus = "";
               String imagerStatus = "";
               String lensStatus = "";

               // The scan stops right after the tag being read when that tag sets stop. Each
               // sensor tag overwrites stop, so only the most recent sensor tag decides whether
               // the scan ends.
               while (eventType != XmlPullParser.END_DOCUMENT) {
                  if (eventType == XmlPullParser.START_TAG) {
                     switch (parser.getName()) {
                     case "GyroscopeChange":
                        gyroStatus = GyroData.getStatusAttribute(parser);
                        stop = GyroData.isNotStart(gyroStatus);
                        break;
                     case "AccelerometerChange":
                        accelStatus = GyroData.getStatusAttribute(parser);
                        stop = GyroData.isNotStart(accelStatus);
                        break;
                     case "ImagerControlInformationChange":
                        imagerStatus = GyroData.getStatusAttribute(parser);
                        stop = GyroData.isNotStart(imagerStatus);
                        break;
                     case "LensControlInformationChange":
                        lensStatus = GyroData.getStatusAttribute(parser);
                        stop = GyroData.isNotStart(lensStatus);
                        break;
                     case "DistortionCorrectionChange":
                        distStatus = GyroData.getStatusAttribute(parser);
                        stop = GyroData.isNotStart(distStatus);
                        break;
                     // Inside a ChangeTable, the attribute value names the sensor, and nextTag
                     // moves to the following tag, whose status attribute is read.
                     case "ChangeTable":
                        for (int index = 0; index < parser.getAttributeCount(); index++) {
                           switch (parser.getAttributeValue(index)) {
                           case "Gyroscope":
                              parser.nextTag();
                              gyroStatus = GyroData.getStatusAttribute(parser);
                              stop = GyroData.isNotStart(gyroStatus);
                              break;
                           case "Accelerometor":
                              parser.nextTag();
                              accelStatus = GyroData.getStatusAttribute(parser);
                              stop = GyroData.isNotStart(accelStatus);
                              break;
                           case "ImagerControlInformation":
                              parser.nextTag();
                              imagerStatus = GyroData.getStatusAttribute(parser);
                              stop = GyroData.isNotStart(imagerStatus);
                              break;
                           case "LensControlInformation":
                              parser.nextTag();
                              lensStatus = GyroData.getStatusAttribute(parser);
                              stop = GyroData.isNotStart(lensStatus);
                              break;
                           case "DistortionCorrection":
                              parser.nextTag();
                              distStatus = GyroData.getStatusAttribute(parser);
                              stop = GyroData.isNotStart(distStatus);
                              break;
                           default:
                              break;
                           }
                        }
                        break;
                     default:
                        break;
                     }
                  }

                  eventType = parser.next();
                  if (stop) {
                     break;
                  }
               }

               // A sensor that never appeared keeps the empty status and makes the result false.
               allStarted = imagerStatus.equals("start") && lensStatus.equals("start") && distStatus.equals("start")
                     && gyroStatus.equals("start") && accelStatus.equals("start");
            } catch (XmlPullParserException e) {
               Logger.warn("XmlPullParserException detected.");
               allStarted = false;
            } catch (IOException e) {
               Logger.warn("IOException detected.");
               allStarted = false;
            }
         }

         ArrayList<Integer> failedIds = this.failedIds;
         boolean useFallback = this.useFallback;
         // A clip whose sensors did not all start still goes through this branch when fallback is
         // on.
         if (allStarted || useFallback) {
            EditData.ClipFile existing = null;
            // The first clip whose path equals the range name is reused; the linear scan covers
            // every existing entry.
            for (EditData.ClipFile clip : this.results.values()) {
               if (name.equals(clip.path)) {
                  existing = clip;
                  break;
               }
            }

            // The value read from orientation goes into the third constructor position, where a
            // new clip passes gyroIndex, and is set as the movie id. The same GyroData object is
            // then held by both the old and the re-keyed entry.
            if (existing != null) {
               int movieId = existing.orientation;
               GyroData gyroData = existing.gyroData;
               gyroData.setMovieId(movieId);
               this.results.put(this.currentId, new EditData.ClipFile(this.currentId, existing.path, movieId, gyroData,
                     existing.frameRate, existing.durationMs, existing.pcmAvailable, existing.width, existing.height));
               // Only non-incremental runs add the two trim actions for a reused clip: one at 0
               // and one at its stored duration.
               if (!this.incremental) {
                  this.store.addTrimAction(this.currentId, 0L, 0L, false);
                  this.store.addTrimAction(this.currentId, existing.durationMs, existing.durationMs, false);
               }
            } else {
               // A fresh descriptor is opened here because reading the default orientation needs
               // its own one.
               int orientationFd = StorageUtils.openFd(uri);
               if (orientationFd < 0) {
                  // Reported and skipped like a clip whose sensors did not all start.
                  failedIds.add(this.currentId);
                  int index = store.getPlayOrder().indexOf(this.currentId);
                  // The id advances the same way as at the end of the loop, but continue skips the
                  // addedCount increment.
                  this.currentId = this.incremental && index + 1 < store.getPlayOrder().size() ? store.getPlayOrder().get(index + 1) : this.currentId + 1;
                  continue;
               }

               // range.width is added in degrees to the file's default rotation. For example, a
               // default of 90 and a width of 90 give fromDegrees(180).
               int defaultRotation = FragmentTransactions.fromDegrees(GyroData.getDefaultOrientationDegree(orientationFd));
               int rotation = FragmentTransactions.fromDegrees(FragmentTransactions.toDegrees(defaultRotation) + range.width);
               // True only on the fallback path, where the sensors did not all start.
               boolean stabilize = !allStarted && useFallback;
               GyroData data = new GyroData(this.gyroIndex, this.paramFile);
               // Both paths are named by the SHA-1 hex of the range name. The .MTN path is what
               // initImuGL and runImuGL read, and the path without an extension is the thread's
               // output path.
               String mtnPath = this.gyroDir + MediaUtils.sha1Hex(name) + ".MTN";
               String metaPath = this.gyroDir + MediaUtils.sha1Hex(name);
               Thread metaThread = new MetaParseThread(data, uri, metaPath, stabilize);
               File mtnFile = new File(mtnPath);
               // A failed mkdirs is only logged, and processing goes on.
               if (!mtnFile.getParentFile().exists() && !mtnFile.getParentFile().mkdirs()) {
                  Logger.warn("make directory failed.");
               }

               // When the .MTN file already exists, the thread is never started, and the later
               // join returns at once.
               if (!mtnFile.exists()) {
                  metaThread.start();
               }

               Context appContext = ColloApplication.instance;
               // The preference forces the remux path even when MediaExtractor finds tracks.
               boolean forceMp4Parser = PreferenceManager.getDefaultSharedPreferences(appContext)
                     .getBoolean(appContext.getString(R.string.pref_key_use_mp4parser), false);
               // This extractor only checks that the source has at least one track and is released
               // in finally.
               MediaExtractor extractor = new MediaExtractor();
               boolean hasTracks;
               try {
                  extractor.setDataSource(ColloApplication.instance, uri, null);
                  hasTracks = extractor.getTrackCount() > 0;
               } catch (IOException e) {
                  Logger.warn("IOException detected.");
                  hasTracks = false;
               } finally {
                  extractor.release();
               }

               MovieInfo info;
               // The header is read only when both a uuid box and a vprf box are found. Otherwise
               // width, height and fps stay 0, and the clip fails the check below.
               if (hasTracks && !forceMp4Parser) {
                  info = new MovieInfo();
                  info.path = name;
                  try (ParcelFileDescriptor descriptor = ColloApplication.instance.getContentResolver().openFileDescriptor(uri, "r");
                       FileInputStream stream = new FileInputStream(descriptor.getFileDescriptor())) {
                     if (Mp4Inspector.hasUuidBox(stream) && Mp4Inspector.hasVprfBox(stream)) {
                        Mp4Inspector.readFileHeader(info, stream);
                     }
                  } catch (FileNotFoundException e) {
                     Logger.warn("FileNotFoundException detected.");
                  } catch (IOException e) {
                     Logger.warn("IOException detected.");
                  } catch (NullPointerException e) {
                     Logger.warn("NullPointerException detected.");
                  }
               } else {
                  // In the remux path, info.path becomes the remuxed file in mp4Dir rather than
                  // the range name. Any earlier file is deleted first, and an IOException leaves
                  // the dimensions at 0, which rejects the clip.
                  Logger.debug("Use MP4Parser");
                  info = new MovieInfo();
                  String mp4Path = this.mp4Dir + MediaUtils.sha1Hex(name) + ".mp4";
                  info.path = mp4Path;
                  File mp4File = new File(mp4Path);
                  if (!mp4File.getParentFile().exists() && !mp4File.getParentFile().mkdirs()) {
                     Logger.warn("make directory failed.");
                  }
                  if (mp4File.exists() && !mp4File.delete()) {
                     Logger.warn("delete files failed.");
                  }

                  try {
                     Mp4Remuxer.Result remuxed = Mp4Remuxer.remux(uri, mp4Path);
                     info.width = remuxed.width;
                     info.height = remuxed.height;
                     info.fps = remuxed.fps;
                  } catch (IOException e) {
                     Logger.warn("Detected IOException");
                  }
               }

               MediaMetadataRetriever retriever = new MediaMetadataRetriever();
               retriever.setDataSource(ColloApplication.instance, uri);
               // METADATA_KEY_DURATION is in milliseconds, and the trim points below use this
               // value.
               // A file without a duration entry keeps 0 and is rejected below.
               String durationText = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
               info.duration = durationText == null ? 0L : Long.parseLong(durationText);

               try {
                  retriever.release();
               } catch (IOException e) {
                  Logger.warn(e.toString());
               }

               // Any missing path, dimension, frame rate or duration rejects the clip.
               boolean invalid = TextUtils.isEmpty(info.path) || info.height == 0 || info.width == 0
                     || info.fps == 0.0F || info.duration == 0L;
               if (invalid) {
                  failedIds.add(this.currentId);
                  // This offsets the increment after the branch, so a rejected clip does not count
                  // toward addedCount.
                  this.addedCount--;
                  // The meta thread is only interrupted, not joined, for a rejected clip.
                  metaThread.interrupt();
               } else {
                  try {
                     // Joining here makes sure the MetaParseThread has finished its loadXAVCMeta
                     // call on the shared GyroData before initImuGL runs.
                     metaThread.join();
                  } catch (InterruptedException e) {
                     Logger.debug("InterruptedException detected.");
                  }

                  Logger.debug("dummyFileTest    afterJoin");
                  // The size comes from group 0 indexed by store.cropType minus 1, so cropType 1
                  // picks the first size. The pair passed to initImuGL depends on whether rotation
                  // is sideways.
                  EditorConfig.Size size = EditorConfig.SizeProvider.getSizes(0)[store.cropType - 1];
                  Pair<Integer, Integer> outputSize = MediaUtils.orderedPair(size.getWidth(), size.getHeight(), FragmentTransactions.isSideways(rotation));
                  data.initImuGL(mtnPath, info.width, info.height, info.fps, outputSize.first, outputSize.second);
                  // If the IMU GL step fails, the clip is rejected just like an invalid clip.
                  if (!data.runImuGL(mtnPath)) {
                     failedIds.add(this.currentId);
                     this.addedCount--;
                  } else {
                     NativeDistortionAccessor.initDistortion();
                     // The window is set from the difference in degrees between the chosen
                     // rotation and the file's default rotation.
                     data.initWindow(FragmentTransactions.toDegrees(rotation) - FragmentTransactions.toDegrees(defaultRotation));
                     boolean exists = new File(name).exists();
                     int movieId = data.movieId;
                     // Records, under the movie id, whether the range name exists as a path in the
                     // local file system.
                     data.trackingFlags.put(movieId, exists);
                     String wavName = MediaUtils.sha1Hex(name) + ".WAV";
                     String wavDir = this.wavDir;
                     File wavFolder = new File(wavDir);
                     if (!wavFolder.exists() && !wavFolder.mkdirs()) {
                        Logger.warn("make directory failed.");
                     }

                     // first: the audio track can be used as is, second: stored with the clip
                     MediaExtractor audioExtractor = new MediaExtractor();
                     Pair<Boolean, Boolean> audioCheck = null;
                     try {
                        audioExtractor.setDataSource(ColloApplication.instance, uri, null);
                        int trackCount = audioExtractor.getTrackCount();
                        // Tracks are scanned from the last to the first, and the first audio track
                        // met decides. For example, with tracks [video, audio/mp4a-latm], index 1
                        // is checked first and gives (TRUE, TRUE). Non-audio tracks are passed
                        // over.
                        while (trackCount > 0) {
                           int index = trackCount - 1;
                           String mime = audioExtractor.getTrackFormat(index).getString("mime");
                           // Audio types marked unknown, ffmpeg or raw, and any audio type not in
                           // the AAC-style list, all give (FALSE, FALSE).
                           if (mime.startsWith("audio") && mime.contains("unknow")) {
                              Logger.debug("audio mime type:" + mime);
                              audioCheck = new Pair<>(Boolean.FALSE, Boolean.FALSE);
                              break;
                           }

                           if (mime.startsWith("audio") && mime.contains("ffmpeg")) {
                              Logger.debug("audio mime type:" + mime);
                              audioCheck = new Pair<>(Boolean.FALSE, Boolean.FALSE);
                              break;
                           }

                           if (mime.startsWith("audio") && mime.contains("raw")) {
                              Logger.debug("audio mime type:" + mime);
                              audioCheck = new Pair<>(Boolean.FALSE, Boolean.FALSE);
                              break;
                           }

                           if (mime.startsWith("audio")
                                 && (mime.contains("mp4a-latm") || mime.contains("aac")
                                 || mime.contains("aacp") || mime.contains("3gpp2")
                                 || mime.contains("3gpp") || mime.contains("mp4")
                                 || mime.contains("mpeg4-generic"))) {
                              Logger.debug("audio mime type:" + mime);
                              audioCheck = new Pair<>(Boolean.TRUE, Boolean.TRUE);
                              break;
                           }

                           if (mime.startsWith("audio")) {
                              Logger.debug("audio mime type:" + mime);
                              audioCheck = new Pair<>(Boolean.FALSE, Boolean.FALSE);
                              break;
                           }

                           trackCount = index;
                        }
                     } catch (IOException e) {
                        // handled below as no usable audio track
                     }

                     // No audio track, or a failed setDataSource, is treated the same as
                     // unsupported audio.
                     if (audioCheck == null) {
                        audioCheck = new Pair<>(Boolean.FALSE, Boolean.FALSE);
                     }

                     boolean supportedAudio = audioCheck.first;
                     Boolean audioFlag = audioCheck.second;
                     Pair<Boolean, Boolean> pcmResult;
                     // For unsupported audio, a WAV file named by the SHA-1 of the name is
                     // extracted once into wavDir. pcmResult.first is true whenever extraction was
                     // attempted or the file already existed.
                     if (!supportedAudio) {
                        String wavPath = FragmentTransactions.concat(new StringBuilder().append(wavDir), File.separator, wavName);
                        File wavFile = new File(wavPath);
                        if (!wavFile.exists()) {
                           try {
                              new WavExtractor().extract(uri, new File(name).getName(), wavFile.getAbsolutePath());
                           } catch (IOException e) {
                              e.printStackTrace();
                           }
                        }

                        pcmResult = new Pair<>(Boolean.TRUE, audioFlag);
                     } else {
                        pcmResult = new Pair<>(Boolean.FALSE, audioFlag);
                     }

                     boolean hasWav = pcmResult.first;
                     HashMap<Integer, String> xmlDataMap = data.xmlDataMap;
                     HashMap<Integer, Boolean> outputFlags = data.outputFlags;
                     // The WAV path or an empty string is stored under the movie id, along with a
                     // matching output flag.
                     if (hasWav) {
                        String wavPath = wavDir + MediaUtils.sha1Hex(name) + ".WAV";
                        outputFlags.put(movieId, Boolean.TRUE);
                        xmlDataMap.put(movieId, wavPath);
                     } else {
                        outputFlags.put(movieId, Boolean.FALSE);
                        xmlDataMap.put(movieId, "");
                     }

                     // For incremental loads, trims are added only while historyIndex − 1 is below
                     // 2·(addedCount + 1) + 2. For example, with addedCount 1 they are added
                     // only while historyIndex is at most 6.
                     if (!this.incremental || store.historyIndex - 1 < (this.addedCount + 1) * 2 + 2) {
                        this.store.addTrimAction(this.currentId, 0L, 0L, false);
                        this.store.addTrimAction(this.currentId, info.duration, info.duration, false);
                     }

                     // The new entry stores gyroIndex as its index. Incrementing gyroIndex
                     // afterwards gives the next new clip the next index.
                     this.results.put(this.currentId, new EditData.ClipFile(this.currentId, info.path, this.gyroIndex, data,
                           info.fps, info.duration, pcmResult.second, rotation, defaultRotation));
                     this.gyroIndex++;
                  }
               }
            }

            // In incremental mode the next id is the play-order entry after currentId, as for a
            // failed clip. For example, with play order [3, 7, 9], a clip loaded as 3 moves
            // currentId to 7. Past the end, ids step by one.
            ++this.addedCount;
            int next = store.getPlayOrder().indexOf(this.currentId) + 1;
            if (this.incremental && next < store.getPlayOrder().size()) {
               this.currentId = store.getPlayOrder().get(next);
               continue;
            }

            this.currentId++;
         } else {
            // A clip whose sensors did not all start and without fallback is only recorded as
            // failed. It adds no entry and does not count toward addedCount.
            failedIds.add(this.currentId);
            int index = store.getPlayOrder().indexOf(this.currentId);
            if (this.incremental && index + 1 < store.getPlayOrder().size()) {
               this.currentId = store.getPlayOrder().get(index + 1);
            } else {
               this.currentId++;
            }
         }
      }

      return this.results;
   }

   @Override
   public final void onPostExecute(Map<Integer, EditData.ClipFile> clips) {
      // Keeps the addedCount entries with the highest ids, e.g. ids 0..4 with addedCount 2 keep
      // 3 and 4. This relies on new clips getting the highest ids.
      TreeMap<Integer, EditData.ClipFile> remaining = new TreeMap<>(clips);
      TreeMap<Integer, EditData.ClipFile> loaded = new TreeMap<>();
      for (int i = 0; i < this.addedCount; i++) {
         Map.Entry<Integer, EditData.ClipFile> entry = remaining.pollLastEntry();
         if (entry != null) {
            loaded.put(entry.getKey(), entry.getValue());
         }
      }

      // Non-incremental runs merge the newest entries into the store's map, and incremental runs
      // replace the map with just those entries.
      if (!this.incremental) {
         this.store.clipFiles.putAll(loaded);
      } else {
         this.store.clipFiles = loaded;
      }

      // The same loaded map goes to the listener in both cases, and only the callback differs when
      // some ids failed.
      if (this.failedIds.isEmpty()) {
         this.listener.onMoviesLoaded(loaded);
      } else {
         this.listener.onMoviesRemoved(this.failedIds, loaded);
      }
   }

   @Override
   public final void onCancelled() {
      GyroData.release();
   }

   /**
    * Implemented by the context passed to the constructor to receive the outcome of a run.
    */
   public interface ResultListener {
      void onMoviesRemoved(ArrayList<Integer> failedIds, TreeMap<Integer, EditData.ClipFile> clips);

      void onMoviesLoaded(Map<Integer, EditData.ClipFile> clips);
   }

   /**
    * Reads the clip's device manufacturer and model, builds a per-frame sensor-state table and
    * hands both to loadXAVCMeta on the shared GyroData. It reopens the source for each of its
    * three reads, and returns early, skipping loadXAVCMeta, if any descriptor cannot be opened.
    */
   public static final class MetaParseThread extends Thread {
      public final GyroData gyroData;
      public Uri uri = null;
      public String outputPath = "";
      public final boolean stabilize;
      public String manufacturer = "";
      public String modelName = "";
      /**
       * Parallel arrays with one entry per state run. They stay at the single-zero defaults when
       * the table is not built, and gyroTimes holds only zeros.
       */
      public int[] gyroTimes = new int[]{0};
      public int[] frameIndices = new int[]{0};
      public int[] states = new int[]{0};

      public MetaParseThread(GyroData gyroData, Uri uri, String outputPath, boolean stabilize) {
         this.gyroData = gyroData;
         this.uri = uri;
         this.outputPath = outputPath;
         this.stabilize = stabilize;
      }

      /**
       * A "start" status adds the tag's frame count to the start list, and "none" adds it to the
       * stop list. Any other status is ignored.
       */
      public static void addFrameIndex(XmlPullParser parser, SensorType type, HashMap<SensorType, ArrayList<Integer>> startFrames,
            HashMap<SensorType, ArrayList<Integer>> stopFrames) {
         if (readStatus(parser).equals("start")) {
            startFrames.get(type).add(readFrameCount(parser));
         } else if (readStatus(parser).equals("none")) {
            stopFrames.get(type).add(readFrameCount(parser));
         }
      }

      /**
       * The last frameCount attribute wins, and 0 is returned when there is none.
       */
      public static int readFrameCount(XmlPullParser parser) {
         int frameCount = 0;
         for (int i = 0; i < parser.getAttributeCount(); ++i) {
            if (parser.getAttributeName(i).equals("frameCount")) {
               frameCount = Integer.parseInt(parser.getAttributeValue(i));
            }
         }

         return frameCount;
      }

      /**
       * Returns the last status attribute, or an empty string when there is none.
       */
      public static String readStatus(XmlPullParser parser) {
         String status = "";
         for (int i = 0; i < parser.getAttributeCount(); ++i) {
            if (parser.getAttributeName(i).equals("status")) {
               status = parser.getAttributeValue(i);
            }
         }

         return status;
      }

      @Override
      public final void run() {
         Uri uri = this.uri;
         if (uri == null) {
            return;
         }

         int fd = StorageUtils.openFd(uri);
         if (fd < 0) {
            return;
         }

         String xmlData = GyroData.getXmlData(fd);
         // With empty XML, manufacturer and model stay empty, but the state table is still
         // attempted.
         if (!xmlData.isEmpty()) {
            try {
               XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
               parser.setInput(new StringReader(xmlData));
               for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                  // Only the first Device tag is read, and the loop breaks after it.
                  if (eventType == XmlPullParser.START_TAG && parser.getName().equals("Device")) {
                     for (int i = 0; i < parser.getAttributeCount(); i++) {
                        switch (parser.getAttributeName(i)) {
                        case "manufacturer":
                           this.manufacturer = parser.getAttributeValue(i);
                           break;
                        case "modelName":
                           this.modelName = parser.getAttributeValue(i);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  }
               }

               Logger.debug("manufacturer:" + this.manufacturer + ", modelName:" + this.modelName);
            } catch (XmlPullParserException e) {
               Logger.warn("XmlPullParserException detected.");
            } catch (IOException e) {
               Logger.debug("IOException detected.");
            }
         }

         int tableFd = StorageUtils.openFd(uri);
         if (tableFd < 0) {
            return;
         }

         String tableXml = GyroData.getXmlData(tableFd);
         try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(tableXml));
            int eventType = parser.getEventType();
            HashMap<SensorType, ArrayList<Integer>> startFrames = new HashMap<>();
            HashMap<SensorType, ArrayList<Integer>> stopFrames = new HashMap<>();
            HashMap<SensorType, Boolean> enabled = new HashMap<>();
            ArrayList<Integer> timeList = new ArrayList<>();
            ArrayList<Integer> frameList = new ArrayList<>();
            ArrayList<Integer> stateList = new ArrayList<>();
            // Every sensor starts with empty start and stop lists and is marked off, so a sensor
            // is on only from a frame where it has a start entry.
            for (SensorType type : SensorType.values()) {
               startFrames.put(type, new ArrayList<>());
               stopFrames.put(type, new ArrayList<>());
               enabled.put(type, Boolean.FALSE);
            }

            // Stays -1 when there is no Duration tag, which skips the frame loop and makes the
            // final entry's frame -1. A Duration tag without a value attribute gives 0.
            int duration = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
               if (eventType == XmlPullParser.START_TAG) {
                  switch (parser.getName()) {
                  case "GyroscopeChange":
                     addFrameIndex(parser, SensorType.Gyro, startFrames, stopFrames);
                     break;
                  case "AccelerometerChange":
                     addFrameIndex(parser, SensorType.Accel, startFrames, stopFrames);
                     break;
                  case "ImagerControlInformationChange":
                     addFrameIndex(parser, SensorType.Imager, startFrames, stopFrames);
                     break;
                  case "LensControlInformationChange":
                     addFrameIndex(parser, SensorType.Lens, startFrames, stopFrames);
                     break;
                  case "DistortionCorrectionChange":
                     addFrameIndex(parser, SensorType.Dist, startFrames, stopFrames);
                     break;
                  case "ChangeTable":
                     for (int index = 0; index < parser.getAttributeCount(); index++) {
                        switch (parser.getAttributeValue(index)) {
                        case "Gyroscope":
                           parser.nextTag();
                           addFrameIndex(parser, SensorType.Gyro, startFrames, stopFrames);
                           break;
                        case "Accelerometor":
                           parser.nextTag();
                           addFrameIndex(parser, SensorType.Accel, startFrames, stopFrames);
                           break;
                        case "ImagerControlInformation":
                           parser.nextTag();
                           addFrameIndex(parser, SensorType.Imager, startFrames, stopFrames);
                           break;
                        case "LensControlInformation":
                           parser.nextTag();
                           addFrameIndex(parser, SensorType.Lens, startFrames, stopFrames);
                           break;
                        case "DistortionCorrection":
                           parser.nextTag();
                           addFrameIndex(parser, SensorType.Dist, startFrames, stopFrames);
                           break;
                        default:
                           break;
                        }
                     }
                     break;
                  case "Duration":
                     duration = 0;
                     for (int index = 0; index < parser.getAttributeCount(); index++) {
                        if (parser.getAttributeName(index).equals("value")) {
                           duration = Integer.parseInt(parser.getAttributeValue(index));
                        }
                     }
                     break;
                  default:
                     break;
                  }
               }

               eventType = parser.next();
            }

            // The table is built only when each of the five sensors has at least one start or stop
            // entry.
            boolean complete = true;
            for (SensorType type : SensorType.values()) {
               if (startFrames.get(type).isEmpty() && stopFrames.get(type).isEmpty()) {
                  complete = false;
                  break;
               }
            }

            if (complete) {
               // 1: all sensors on, 2: a sensor other than distortion is off, 3: only distortion is off
               int state = 2;
               // For example, with duration 100, all sensors on from frame 0 and the gyroscope
               // stopping at frame 40, the table gets (frame 40, state 1) and then (frame 100,
               // state 2). Each entry is the frame where a run ends, paired with the state held up
               // to that frame.
               for (int frame = 0; frame < duration; frame++) {
                  int current = 1;
                  for (Map.Entry<SensorType, Boolean> entry : enabled.entrySet()) {
                     ArrayList<Integer> starts = startFrames.get(entry.getKey());
                     if (starts != null && starts.contains(frame)) {
                        entry.setValue(Boolean.TRUE);
                     }

                     ArrayList<Integer> stops = stopFrames.get(entry.getKey());
                     if (stops != null && stops.contains(frame)) {
                        entry.setValue(Boolean.FALSE);
                     }

                     if (entry.getValue()) {
                        continue;
                     }

                     // Every sensor's start and stop at this frame is applied before the state
                     // is settled; an off sensor other than distortion decides it.
                     if (!entry.getKey().equals(SensorType.Dist)) {
                        current = 2;
                        continue;
                     }

                     // When distortion is the only sensor off, current becomes 3. If another
                     // sensor is off, current is 2 whichever of the two is seen first, so the
                     // HashMap's iteration order does not change the result.
                     if (current == 1) {
                        current = 3;
                     }
                  }

                  // The first frame sets the starting state, so the initial 2 never produces an
                  // entry of its own.
                  if (frame == 0) {
                     state = current;
                  }

                  if (current != state) {
                     timeList.add(0);
                     frameList.add(frame);
                     stateList.add(FileNameUtils.ordinalOf(state));
                  }

                  state = current;
               }

               // The closing entry always ends the last run at duration.
               timeList.add(0);
               stateList.add(FileNameUtils.ordinalOf(state));
               frameList.add(duration);
               this.gyroTimes = CollectionUtils.toIntArray(timeList);
               this.frameIndices = CollectionUtils.toIntArray(frameList);
               this.states = CollectionUtils.toIntArray(stateList);
            }
         } catch (XmlPullParserException e) {
            Logger.warn("XmlPullParserException detected.");
         } catch (IOException e) {
            Logger.warn("IOException detected.");
         }

         // loadXAVCMeta is still called after a parse error, using whatever device fields and
         // arrays were set before it.
         int metaFd = StorageUtils.openFd(uri);
         if (metaFd < 0) {
            return;
         }

         this.gyroData.loadXAVCMeta(metaFd, this.outputPath, this.manufacturer, this.modelName, this.gyroTimes,
               this.frameIndices, this.states, this.stabilize);
      }

      /**
       * The order here is the order used to fill the maps and to run the completeness check.
       */
      public enum SensorType {
         Imager,
         Lens,
         Dist,
         Gyro,
         Accel
      }
   }

   /**
    * The zero and empty defaults mean "not found", and any of them left unset makes doInBackground
    * reject the clip.
    */
   public static final class MovieInfo {
      public String path = "";
      public int width = 0;
      public int height = 0;
      public float fps = 0.0F;
      public long duration = 0L;
   }
}
