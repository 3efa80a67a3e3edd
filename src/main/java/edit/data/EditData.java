/*
 * Keeps one shared edit state for movie clips: a JSON document holding a file list and a history
 * of actions, plus in-memory views rebuilt from that document. Callers change the state through
 * addTrimAction, addTrackingAction, setPlayRate, setPlayOrder, setCropType, addFiles and
 * setViewPoint. The action-based calls append a numbered history entry, apply it to the trim,
 * tracking or speed lists, then save the whole JSON to disk. load reads that file and
 * parseEditData replays every history entry in order, falling back to an empty document when the
 * file is missing or fails validation. getEditRange and getTrimRanges turn the replayed lists into
 * per-file ranges, and EditRange converts between source time and playback time around one
 * speed-changed section.
 */
package edit.data;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import app.movie.core.FilePaths;
import app.movie.core.MediaUtils;
import app.movie.core.NamedRange;

import jp.co.draratro.imagingedgemobile.movie.gyro.GyroData;

import logging.Logger;

import media.MediaStoreHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import util.FragmentTransactions;

import util.FileNameUtils;

/**
 * 再生編集データを保持、管理するためのクラスです。
 * 
 * 編集データファイルの操作履歴を順に適用していき、現時点での編集データを構築します。
 */
public final class EditData {
  /**
   * Shared instance returned by getInstance; reset replaces it, so code still holding the old
   * object keeps its stale state.
   */
  public static EditData sInstance = new EditData();

  /**
   * Root document written by save, with "Version", "EditFileList" and "History" keys; it stays
   * empty until load runs, which getInstance uses as its not-loaded test.
   */
  public JSONObject editJson = new JSONObject();
  /**
   * One object per added file with FileIndex, FilePath, Orientation and an optional ViewPoint
   * node.
   */
  public JSONArray fileListJson = new JSONArray();
  /**
   * Ordered action entries; replaying them from the first rebuilds trimActions, trackingActions,
   * speedActions, playOrder and cropType.
   */
  public JSONArray historyJson = new JSONArray();
  /**
   * キーはEditFileのindex値 バリューはオリジナルのファイルパス
   */
  public final TreeMap<Integer, String> indexMap = new TreeMap<>();
  /**
   * Viewpoint values keyed by file index, filled from ViewPoint nodes during parse and by
   * setViewPoint.
   */
  public final HashMap<Integer, float[]> quaternionMap = new HashMap<>();
  public final HashMap<Integer, Float> cropScaleMap = new HashMap<>();
  public final HashMap<Integer, Float> rotateDegreeMap = new HashMap<>();
  /**
   * File indices in playback order; getTrimRanges ignores trims of files not listed here.
   */
  public final LinkedList<Integer> playOrder = new LinkedList<>();
  /**
   * -1 means no crop type has been recorded, which parseEditData treats as a broken file.
   */
  public int cropType = -1;
  /**
   * Trim operations per file: one starting at 0 cuts the head, any other cuts the tail, as
   * getTrimRanges reads them.
   */
  public final ArrayList<EditOperation> trimActions = new ArrayList<>();
  /**
   * Tracking operations hold frame numbers rather than milliseconds.
   */
  public final ArrayList<EditOperation> trackingActions = new ArrayList<>();
  public final ArrayList<EditOperation> speedActions = new ArrayList<>();
  /**
   * Keyed by file index; removeFile reads clip paths and gyro data from here.
   */
  public Map<Integer, ClipFile> clipFiles = new TreeMap<Integer, ClipFile>();
  
  /**
   * Value written as HistoryIndex for the next entry: -1 before load, then equal to the history
   * length, so historyIndex - 1 addresses the latest entry.
   */
  public int historyIndex = -1;
  public String editDataPath = null;
  /**
   * Set by load when an existing edit file could not be parsed and was replaced by an empty
   * document.
   */
  public boolean created = false;
  /**
   * A tracking file path is this prefix followed by the file index, so index 3 gives the prefix
   * plus "3".
   */
  public String trackingPathPrefix = null;
  public String movieDir = null;
  public String mp4Dir = null;

  public EditData() {
    cropType = -1;
  }

  /**
   * Deletes the whole files directory, edit file included, and swaps in a fresh instance, so the
   * next getInstance finds no file and starts an empty document.
   */
  public static void reset(final Context context) {
    final File folder = new File(FilePaths.getFilesDirPath(context));
    if (folder.exists())
      deleteRecursively(folder);
    EditData.sInstance = new EditData();
  }

  /**
   * Deletes depth first because a directory can be deleted only once it is empty; failures are
   * logged rather than thrown, so one stuck child also leaves its parent directories in place.
   */
  public static void deleteRecursively(final File file) {
    if (!file.exists()) {
      return;
    }
    if (file.isDirectory()) {
      final File[] children = file.listFiles();
      if (null != children) {
        for (final File child : children) {
          if (null != child) {
            EditData.deleteRecursively(child);
          }
        }
      }
      if (!file.delete()) {
        Logger.error("delete folder failed.");
      }
    } else {
      if (!file.delete()) {
        Logger.error("delete failed:" + file.getAbsolutePath());
      }
    }
  }

  /**
   * EditDataのインスタンスを取得します。
   * 
   * @return EditDataのインスタンス
   */
  public static synchronized EditData getInstance(final Context context) {
    // After a successful load editJson holds at least "Version", so a non-empty object means this
    // instance is already loaded.
    if (EditData.sInstance.editJson.length() > 0) {
      return EditData.sInstance;
    }
    EditData.sInstance.load(context);
    return EditData.sInstance;
  }

  /**
   * 履歴のJSONオブジェクトをもとに、各編集処理の適用をします。
   */
  public final synchronized void applyAction(final JSONObject jsonObject) {
    try {
      final int actionType = jsonObject.getInt("ActionType");
      // アクション種別に対応する区分を探します
      int actionSection = 0;
      // If no section matches the ActionType, actionSection stays 0.
      for (final int section : FileNameUtils.values(6)) {
        if (FragmentTransactions.actionType(section) == actionType) {
          actionSection = section;
          break;
        }
      }
      EditOperation action = null;
      List target = null;
      boolean isTracking = false;
      boolean isSpeed = false;

      // Sections 0 to 2 choose the list this entry edits; the play order and crop type sections
      // that parseEditData handles itself fall to default, leaving target null and making this
      // method a no-op for them.
      switch (FileNameUtils.ordinal(actionSection)) {
      case 0:
        target = trimActions;
        break;
      case 1:
        target = trackingActions;
        isTracking = true;
        break;
      case 2:
        target = speedActions;
        isSpeed = true;
        break;
      default:
        break;
      }

      if (target == null) {
        return;
      }

      // A delete needs both ends to match exactly, comparing frames for tracking and milliseconds
      // otherwise; when nothing matches, action stays null and remove(null) finds nothing, since
      // the lists never hold nulls.
      if (jsonObject.getBoolean("IsDelete")) {
        for (final EditOperation e : (List<EditOperation>) target) {
          if (e.fileIndex != jsonObject.getInt("EditFileIndex")) {
            continue;
          }
          if ((isTracking && e.startTime == jsonObject.getLong("StartFrame") && e.endTime == jsonObject
              .getLong("EndFrame"))
              || (!isTracking && e.startTime == jsonObject.getLong("StartTimeMS") && e.endTime == jsonObject
                  .getLong("EndTimeMS"))) {
            action = e;
            break;
          }
        }
        target.remove(action);
        return;
      } else {
        // A non-delete entry edits an existing operation on the same file when either its start or
        // its end matches, e.g. trim (0, 1500) followed by (0, 2000) moves the head cut to 2000
        // instead of adding a second head cut.
        for (final EditOperation e : (List<EditOperation>) target) {
          if (e.fileIndex != jsonObject.getInt("EditFileIndex")) {
            continue;
          }
          if (isTracking) {
            if (e.startTime == jsonObject.getLong("StartFrame")
                || e.endTime == jsonObject.getLong("EndFrame")) {
              action = e;
              break;
            }
          } else {
            if (e.startTime == jsonObject.getLong("StartTimeMS")
                || e.endTime == jsonObject.getLong("EndTimeMS")) {
              action = e;
              break;
            }
          }
        }
        if (action == null) {
          boolean add = false;
          // A speed entry without PlayRate is not added: addAction applies the entry once before
          // setPlayRate puts the rate in and applies it again, and only that second pass creates
          // the operation.
          if (isSpeed) {
            if (jsonObject.has("PlayRate")) {
              add = true;
              action = new EditOperation(jsonObject.getInt("EditFileIndex"), (float) jsonObject.getDouble("PlayRate"),
                  jsonObject.getLong("StartTimeMS"), jsonObject.getLong("EndTimeMS"));
            }
          } else if (isTracking) {
            add = true;
            action = new EditOperation(jsonObject.getInt("EditFileIndex"), jsonObject.getLong("StartFrame"),
                jsonObject.getLong("EndFrame"));
            // A tracking entry without TrackingInfoFilePath throws JSONException here, which is
            // logged, and nothing is added.
            action.trackingInfoPath = jsonObject.getString("TrackingInfoFilePath");
          } else {
            add = true;
            action = new EditOperation(jsonObject.getInt("EditFileIndex"), jsonObject.getLong("StartTimeMS"),
                jsonObject.getLong("EndTimeMS"));
          }
          if (add) {
            target.add(action);
          }
        } else {
          if (isTracking) {
            action.startTime = jsonObject.getLong("StartFrame");
            action.endTime = jsonObject.getLong("EndFrame");
          } else {
            action.startTime = jsonObject.getLong("StartTimeMS");
            action.endTime = jsonObject.getLong("EndTimeMS");
            // The rate changes only when the entry carries one, so the first pass from setPlayRate
            // moves the range but keeps the old rate until the second pass.
            if (isSpeed && jsonObject.has("PlayRate")) {
              action.playRate = (float) jsonObject.getDouble("PlayRate");
            }
          }
        }
      }
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
    }
  }

  /**
   * Builds one history entry, appends it and applies it; returns false without appending when
   * fileIndex is not in indexMap or JSON writing fails. It does not save, so the typed wrappers
   * call save on success.
   */
  public final boolean addAction(final int fileIndex, final int actionType, final long startTime, final long endTime,
      final boolean isDel) {
    boolean result = false;
    boolean isTracking = false;

    try {
      final JSONObject jsonObject = new JSONObject();
      // historyIndex is still -1 when load has not run, so numbering starts at 0.
      if (historyIndex < 0) {
        historyIndex = 0;
      }
      jsonObject.put("HistoryIndex", historyIndex);
      result = true;
      // Type 2 entries are stored with frame keys and a tracking file path; every other type uses
      // millisecond keys.
      if (actionType == 2) {
        isTracking = true;
        jsonObject.put("TrackingInfoFilePath", trackingPathPrefix + fileIndex);
      }
      jsonObject.put("IsDelete", isDel);
      historyIndex++;
      jsonObject.put("ActionType", actionType);
      if (this.indexMap.containsKey(fileIndex)) {
        jsonObject.put("EditFileIndex", fileIndex);
      } else {
        // If action trying to edit unexisted file, it will be ignored.
        Logger.error("FilePath is not found in IndexMap.");
        result = false;
        // Nothing is appended, so the next entry takes this index.
        historyIndex--;
      }

      if (result) {
        if (isTracking) {
          jsonObject.put("StartFrame", startTime);
          jsonObject.put("EndFrame", endTime);
        } else {
          jsonObject.put("StartTimeMS", startTime);
          jsonObject.put("EndTimeMS", endTime);
        }
        this.historyJson.put(jsonObject);
        // Putting the array again keeps "History" present in editJson, including a document that
        // load created empty.
        editJson.put("History", this.historyJson);
        this.applyAction(jsonObject);
      }
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
      result = false;
    }
    return result;
  }

  /**
   * Gives the new clips consecutive indices starting at the current indexMap size, appends each to
   * playOrder and EditFileList, then saves; with files 0 and 1 present, two clips get 2 and 3. The
   * clip's name becomes the path and its width is stored under "Orientation". No history entry is
   * written, so after a reload playOrder comes only from PlayOrder history entries.
   */
  public final void addFiles(final ArrayList clips) {
    final TreeMap indexMap = this.indexMap;
    int index = indexMap.size();
    for (final NamedRange clip : (ArrayList<NamedRange>) clips) {
      indexMap.put(index, clip.name);
      playOrder.add(index);
      try {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("FileIndex", index);
        jsonObject.put("FilePath", clip.name);
        jsonObject.put("Orientation", clip.width);
        this.fileListJson.put(jsonObject);
      } catch (final JSONException e) {
        Logger.error("JSONException detected.");
      }
      ++index;
    }
    try {
      editJson.put("EditFileList", this.fileListJson);
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
    }
    this.save();
  }

  /**
   * ViewPoint情報をインデックスにより指定されたファイルノードに追加します。
   */
  public final void updateViewPointJson(final float rotateDegree, final float cropScaleRatio, final int idx,
      final float[] trackballQuaternion) {
    try {
      // Finds the node by its FileIndex value and replaces its ViewPoint whole with the first four
      // quaternion values, the rotation and the crop scale; an idx with no node still saves the
      // unchanged document.
      for (int i = 0; i < this.fileListJson.length(); i++) {
        final JSONObject json = (JSONObject) this.fileListJson.get(i);
        if (idx == json.getInt("FileIndex")) {
          final JSONObject jsonObject = new JSONObject();
          final JSONArray jsonArray = new JSONArray();
          // trackballQuaternion must hold at least four values.
          for (int j = 0; j < 4; j++) {
            jsonArray.put(trackballQuaternion[j]);
          }
          jsonObject.put("TrackBallQuaternion", jsonArray);
          jsonObject.put("RotateDegree", rotateDegree);
          jsonObject.put("CropScaleRatio", cropScaleRatio);
          json.put("ViewPoint", jsonObject);
          this.fileListJson.put(idx, json);
          break;
        }
      }
      editJson.put("EditFileList", this.fileListJson);
      this.save();
    } catch (final JSONException e) {
      Logger.error("Json　error" + e);
    }
  }

  /**
   * Combines the file's trim range with its first speed operation and its first tracking
   * operation, returning null when the file has no complete trim range. Example: trims (0, 1500)
   * and (8000, 10000) with speed (2000, 4000) at 0.5 give trim 1500–8000, speed 2000–4000 and rate
   * 0.5.
   */
  public final EditRange getEditRange(final int fileIndex) {
    EditRange range = null;
    TimeSpan trimRange = null;
    TimeSpan speedRange = null;
    TimeSpan trackingRange = null;
    String trackingFilePath = null;
    float playRate = 0.0f;

    final HashMap trimRanges = getTrimRanges();
    trimRange = (TimeSpan) trimRanges.get(fileIndex);
    if (trimRange == null) {
      return range;
    }

    for (final EditOperation operation : (ArrayList<EditOperation>) speedActions) {
      if (operation.fileIndex != fileIndex) {
        continue;
      }
      speedRange = new TimeSpan();
      speedRange.start = operation.startTime;
      speedRange.end = operation.endTime;
      playRate = operation.playRate;
      break;
    }

    for (final EditOperation operation : (ArrayList<EditOperation>) trackingActions) {
      if (operation.fileIndex != fileIndex) {
        continue;
      }
      trackingRange = new TimeSpan();
      trackingRange.start = operation.startTime;
      trackingRange.end = operation.endTime;
      trackingFilePath = operation.trackingInfoPath;
      break;
    }

    range = new EditRange(trimRange, speedRange, trackingRange, playRate, trackingFilePath);
    return range;
  }

  /**
   * ファイルから取得した回転情報を返します。
   */
  public final int getOrientation(final int fileIndex) {
    // 1 is returned when the file or its Orientation key is absent or reading fails; a found value
    // is passed through FragmentTransactions.convertOrientation.
    int orientation = 1;
    try {
      for (int i = 0; i < this.fileListJson.length(); ++i) {
        final JSONObject json = (JSONObject) this.fileListJson.get(i);
        if (json.getInt("FileIndex") == fileIndex) {
          if (json.has("Orientation"))
            orientation = FragmentTransactions.convertOrientation(json.getInt("Orientation"));
          break;
        }
      }
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
    }
    return orientation;
  }

  /**
   * トリムした結果の各ファイルの再生範囲を取得し、マップにして返します。
   */
  public final synchronized HashMap<Integer, TimeSpan> getTrimRanges() {
    // A head cut sets start to its end time and a tail cut sets end to its start time, and a later
    // operation on the same file overwrites the value; (0, 1500) then (8000, 10000) give
    // 1500–8000.
    final HashMap<Integer, TimeSpan> list = new HashMap<>();

    for (final EditOperation e : (ArrayList<EditOperation>) this.trimActions) {
      if (list.containsKey(e.fileIndex)) {
        if (e.startTime == 0) {
          ((TimeSpan) (list.get(e.fileIndex))).start = e.endTime;
        } else {
          ((TimeSpan) (list.get(e.fileIndex))).end = e.startTime;
        }
      } else if (this.playOrder.contains(e.fileIndex)) {
        final TimeSpan range = new TimeSpan();
        if (e.startTime == 0) {
          range.start = e.endTime;
          list.put(e.fileIndex, range);
        } else {
          range.end = e.startTime;
          list.put(e.fileIndex, range);
        }
      }
    }

    // A file with a head cut but no tail cut keeps end 0 and is dropped, so a usable range needs a
    // tail cut; looping over a copy lets entries be removed from list during the scan.
    final HashMap tempList = new HashMap(list);
    for (final Object item : tempList.entrySet()) {
      final Map.Entry entry = (Map.Entry) item;
      if (((TimeSpan) entry.getValue()).end == 0) {
        list.remove(entry.getKey());
      }
    }

    return list;
  }

  /**
   * PlayOrderを取得します。
   * 
   * @return PlayOrderのリスト
   */
  public final ArrayList<Integer> getPlayOrder() {
    // Returns a copy, so callers cannot change playOrder through the result.
    return new ArrayList<>(this.playOrder);
  }

  /**
   * クリップファイルの一覧を取得します。
   * 
   * @return クリップファイルのマップ
   */
  public final TreeMap<Integer, ClipFile> getClipFiles() {
    // The map is a copy, but the ClipFile objects in it are the same instances.
    return new TreeMap<>(clipFiles);
  }

  /**
   * 編集データファイルを読み込み、各編集情報の構築を行います。読み込めなかった場合は新しい編集データを作成します。
   */
  public final void load(final Context context) {
    // Paths are resolved first so save and the tracking prefix work even when no edit file exists
    // yet.
    this.editDataPath = FilePaths.getEditHistoryPath(context);
    this.trackingPathPrefix = FragmentTransactions.concat(
        new StringBuilder().append(context.getFilesDir()).append(File.separator), FilePaths.editFileDir,
        "tracking_");
    this.movieDir = FilePaths.getMtnMetaDir(context);
    this.mp4Dir = FilePaths.getVideoDir(context);

    final File file = new File(this.editDataPath);
    boolean constructResult = false;
    FileInputStream fileinputstream = null;
    InputStreamReader inputStreamReader = null;
    BufferedReader buffer = null;
    try {
      if (file.exists()) {
        fileinputstream = new FileInputStream(file);
        inputStreamReader = new InputStreamReader(fileinputstream, "UTF-8");
        buffer = new BufferedReader(inputStreamReader);

        String str;
        final StringBuilder stringBuilder = new StringBuilder();
        // readLine drops line breaks, which the JSON text does not need.
        while ((str = buffer.readLine()) != null) {
          stringBuilder.append(str);
        }
        this.editJson = new JSONObject(stringBuilder.toString());

        constructResult = this.parseEditData();
        // created is set only when an existing file fails; a missing file starts empty with
        // created left false.
        if (!constructResult) {
          this.created = true;
        }
      }
    } catch (final FileNotFoundException e) {
      Logger.error("FileNotFoundException detected.");
    } catch (final UnsupportedEncodingException e) {
      Logger.error("UnsupportedEncodingException detected.");
    } catch (final IOException e) {
      Logger.error("IOException detected.");
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
    } finally {
      if (buffer != null) {
        try {
          buffer.close();
        } catch (final IOException e) {
          Logger.error("IOException detected.");
        }
      }
      if (inputStreamReader != null) {
        try {
          inputStreamReader.close();
        } catch (final IOException e) {
          Logger.error("IOException detected.");
        }
      }
      if (fileinputstream != null) {
        try {
          fileinputstream.close();
        } catch (final IOException e) {
          Logger.error("IOException detected.");
        }
      }
    }

    boolean initialized = constructResult;
    if (!constructResult) {
      try {
        // Starts an empty version-1 document and clears every view that parseEditData may have
        // partly filled before it failed.
        this.editJson = new JSONObject();
        this.editJson.put("Version", 1);
        this.historyJson = new JSONArray();
        // Nothing that parseEditData read from the broken file is kept.
        this.fileListJson = new JSONArray();
        this.indexMap.clear();
        this.quaternionMap.clear();
        this.rotateDegreeMap.clear();
        this.cropScaleMap.clear();
        this.playOrder.clear();
        this.cropType = -1;
        this.trimActions.clear();
        this.trackingActions.clear();
        this.speedActions.clear();
        initialized = true;
      } catch (final JSONException e) {
        Logger.error("JSONException detected");
      }
      if (!initialized) {
        Logger.error("Create New JSON Object failed.");
      }
    }

    // Reached only when building the empty document itself failed; the error stops the caller
    // instead of leaving an unusable instance.
    if (!initialized) {
      Logger.error("Initialized failed.");
      throw new ExceptionInInitializerError("Initialized failed.");
    }

    // New entries continue numbering after the loaded history.
    this.historyIndex = this.historyJson.length();
  }

  /**
   * Returns true only when Version is exactly 1, both arrays exist, every history entry is of a
   * known kind, playOrder ends non-empty, a crop type was recorded and every file in playOrder has
   * a complete trim range. The views are filled as it goes, so a false result can leave them
   * partly filled; load clears them.
   */
  public final boolean parseEditData() {
    boolean result = true;
    try {
      // The nested tests accept only Version 1: a missing value or one below 1 is unknown, one
      // above 1 is wrong.
      if (editJson.has("Version") && editJson.getInt("Version") >= 1) {
        if (editJson.getInt("Version") <= 1) {
          if (editJson.getInt("Version") != 1) {
            result = false;
            Logger.error("EditFile Version is old.");
            return result;
          }
        } else {
          result = false;
          Logger.error("EditDataFile version is wrong.");
          return result;
        }
      } else {
        result = false;
        Logger.error("EditDataFile format is unknown.");
        return result;
      }

      this.fileListJson = editJson.getJSONArray("EditFileList");
      this.historyJson = editJson.getJSONArray("History");
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
      return false;
    }

    try {
      final TreeMap indexMap = this.indexMap;
      indexMap.clear();
      for (int i = 0; i < fileListJson.length(); i++) {
        JSONObject tempJson = fileListJson.getJSONObject(i);
        final int index = tempJson.getInt("FileIndex");
        indexMap.put(index, tempJson.getString("FilePath"));
        if (tempJson.has("ViewPoint")) {
          tempJson = tempJson.getJSONObject("ViewPoint");
          final JSONArray trackBallQuaternion = tempJson.getJSONArray("TrackBallQuaternion");
          final float[] tempArray = new float[4];
          // Fewer than four stored values leave the remaining components at 0.
          for (int j = 0; j < trackBallQuaternion.length(); j++) {
            tempArray[j] = (float) trackBallQuaternion.getDouble(j);
          }
          this.quaternionMap.put(index, tempArray);
          this.rotateDegreeMap.put(index, (float) tempJson.getDouble("RotateDegree"));
          this.cropScaleMap.put(index, (float) tempJson.getDouble("CropScaleRatio"));
        }
      }
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
      return false;
    }

    final int historySize = historyJson.length();
    final LinkedList playOrder = this.playOrder;
    try {
      for (int i = 0; i < historySize; i++) {
        // After an unknown entry the rest are skipped, but the checks below still run and the
        // method returns false.
        if (!result) {
          continue;
        }
        final JSONObject jsonObject = (JSONObject) historyJson.get(i);
        final int actionType = jsonObject.getInt("ActionType");
        int actionSection = 0;
        for (final int section : FileNameUtils.values(6)) {
          if (FragmentTransactions.actionType(section) == actionType) {
            actionSection = section;
            break;
          }
        }
        // Trim, tracking and speed entries go through applyAction, a play order entry replaces the
        // whole list, and the last crop type entry wins.
        switch (FileNameUtils.ordinal(actionSection)) {
        case 0:
        case 1:
        case 2:
          applyAction(jsonObject);
          break;
        case 3:
          playOrder.clear();
          final JSONArray orders = jsonObject.getJSONArray("PlayOrder");
          for (int j = 0; j < orders.length(); j++) {
            playOrder.add((Integer) orders.get(j));
          }
          break;
        case 4:
          this.cropType = jsonObject.getInt("CropType");
          break;
        default:
          Logger.error("Action is mismatch");
          result = false;
          break;
        }
      }

      // For example, a history with trims and a play order but no crop type entry is rejected
      // here.
      if (playOrder.isEmpty() || this.cropType == -1) {
        Logger.error("Edit File is broken.");
        return false;
      }
      final ArrayList order = this.getPlayOrder();

      // For example, a file in playOrder with only a head cut has no trim range and fails the
      // whole parse.
      for (final Iterator localIterator = order.iterator(); localIterator.hasNext();) {
        final int fileIndex = ((Integer) localIterator.next()).intValue();
        final EditRange range = getEditRange(fileIndex);
        if (range == null || range.trimRange == null) {
          return false;
        }
      }
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
      return false;
    }
    return result;
  }

  /**
   * ファイル毎の視聴点を設定します。
   */
  public final void setViewPoint(final float rotateDegree, final float cropScaleRatio, final int fileIndex,
      final float[] aTrackBallQuaternion) {
    // The map keeps the caller's array object itself, so later changes to that array show up here.
    this.quaternionMap.put(fileIndex, aTrackBallQuaternion);
    this.rotateDegreeMap.put(fileIndex, rotateDegree);
    this.cropScaleMap.put(fileIndex, cropScaleRatio);
    this.updateViewPointJson(rotateDegree, cropScaleRatio, fileIndex, aTrackBallQuaternion);
  }

  /**
   * 編集データを保存します。
   */
  public final boolean save() {
    // Rewrites the whole file with editJson each time, creating missing parent directories first;
    // returns false when a directory or the file cannot be created or writing fails.
    final File file = new File(this.editDataPath);
    FileOutputStream fileoutputstream = null;
    OutputStreamWriter outputStreamWriter = null;
    BufferedWriter buffer = null;
    boolean fileCreation = true;

    try {
      if (!file.exists()) {
        if ((!file.getParentFile().exists()) && (!file.getParentFile().mkdirs())) {
          Logger.error("Create Directories is failed.");
          fileCreation = false;
        }
        if (fileCreation && !file.createNewFile()) {
          Logger.error("CreateNewFile is failed.");
          fileCreation = false;
        }
      }
      if (!fileCreation) {
        return fileCreation;
      }
      fileoutputstream = new FileOutputStream(file);

      outputStreamWriter = new OutputStreamWriter(fileoutputstream, "UTF-8");

      buffer = new BufferedWriter(outputStreamWriter);

      buffer.write(editJson.toString());
    } catch (final IOException e) {
      Logger.error("IOException detected.");
      fileCreation = false;
    } finally {
      if (buffer != null) {
        try {
          buffer.close();
        } catch (final IOException e) {
          Logger.error("IOException detected.");
        }
      }
      if (outputStreamWriter != null) {
        try {
          outputStreamWriter.close();
        } catch (final IOException e) {
          Logger.error("IOException detected.");
        }
      }
      if (fileoutputstream != null) {
        try {
          fileoutputstream.close();
        } catch (final IOException e) {
          Logger.error("IOException detected.");
        }
      }
    }
    return fileCreation;
  }

  /**
   * Always deletes the tracking file for selectedIndex and drops its clipFiles entry; the MTN,
   * meta, gyro and mp4 files are deleted only when no index in playOrder maps to the same path,
   * which also keeps the files of a clip that is itself still in playOrder. Every playOrder index
   * must be in indexMap, and selectedIndex must be in clipFiles when the files are deleted;
   * indexMap and playOrder are not changed.
   */
  public final void removeFile(final int selectedIndex) {
    boolean keepFile = false;
    final TreeMap indexMap = this.indexMap;
    final String selectedPath = (String) indexMap.get(selectedIndex);
    for (Iterator localIterator = this.playOrder.iterator(); localIterator.hasNext();) {
      final int index = ((Integer) localIterator.next()).intValue();
      final String indexPath = (String) indexMap.get(index);
      if (indexPath.equals(selectedPath)) {
        keepFile = true;
        break;
      }
    }

    if (!keepFile) {
      final ClipFile clip = this.clipFiles.get(selectedIndex);
      // Both names come from the SHA-1 hex of the clip path, so one path always gives the same MTN
      // and meta file names in movieDir.
      final File mtnFile = new File(movieDir, MediaUtils.sha1Hex(clip.path) + ".MTN");
      final File metaFile = new File(movieDir, MediaUtils.sha1Hex(clip.path) + ".meta");
      if (mtnFile.exists() && !mtnFile.delete()) {
        Logger.warn("MTN file remove failed.");
      }
      if (metaFile.exists() && !metaFile.delete()) {
        Logger.warn("Meta file remove failed.");
      }
      final GyroData gyroData = clip.gyroData;
      if (gyroData.isCurrentValid()) {
        final File gyroFile = new File(gyroData.getCurrentXmlData());
        if (gyroFile.exists() && !gyroFile.delete()) {
          Logger.warn("LPCM file remove failed.");
        }
      }
      // delete mp4
      final File mp4Parent = new File(mp4Dir);
      if (mp4Parent.exists()) {
        final File mp4File = new File(clip.path);
        // Only an mp4 sitting directly in mp4Dir is deleted; clips stored elsewhere are left
        // alone.
        if (mp4File.getParentFile().equals(mp4Parent) && mp4File.exists()) {
          if (!mp4File.delete()) {
            Logger.warn("MP4Parser created movie remove failed.");
          }
        }
      }
      GyroData.requestReleaseData(clip.orientation);
    }
    final File trackingFile = new File(this.trackingPathPrefix + selectedIndex);
    if (trackingFile.exists() && !trackingFile.delete()) {
      Logger.warn("Tracking bin file remove failed.");
    }
    this.clipFiles.remove(selectedIndex);
  }

  /**
   * Appends a type 3 entry, which addAction applies without a rate, then puts the rate into that
   * same entry and applies it again so the speed operation gets it, saving once. Relies on
   * historyIndex - 1 being the entry just appended.
   */
  public final void setPlayRate(final int fileIndex, final long startTime, final long endTime, final float playRate,
      final boolean isDel) {
    if (this.addAction(fileIndex, 3, startTime, endTime, isDel)) {
      try {
        final JSONObject latestHistoryObject = (JSONObject) (this.historyJson.get(this.historyIndex - 1));
        latestHistoryObject.put("PlayRate", playRate);
        this.historyJson.put(this.historyIndex - 1, latestHistoryObject);
        this.applyAction(latestHistoryObject);
        this.save();
      } catch (final JSONException e) {
        Logger.error("JSONException detected.");
      }
    }
  }

  /**
   * クロップの形式をセットします
   * 
   * @param cropType
   *          セットしたいクロップ形式
   */
  public final void setCropType(final int cropType) {
    try {
      final JSONObject jsonObject = new JSONObject();
      if (historyIndex < 0) {
        historyIndex = 0;
      }
      jsonObject.put("HistoryIndex", this.historyIndex);
      this.historyIndex++;
      jsonObject.put("ActionType", 5);
      jsonObject.put("CropType", cropType);
      // cropType is set here directly; parseEditData reads CropType back from this entry on
      // reload.
      this.cropType = cropType;
      this.historyJson.put(jsonObject);
      this.applyAction(jsonObject);
      this.save();
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
    }
  }

  /**
   * Records a type 4 entry holding the given indices, e.g. [2, 0, 1] with files 0 to 2 gives
   * PlayOrder [2, 0, 1]; any index missing from indexMap rejects the entry.
   */
  public final void setPlayOrder(final List list) {
    try {
      final JSONObject jsonObject = new JSONObject();
      if (this.historyIndex < 0) {
        this.historyIndex = 0;
      }
      jsonObject.put("HistoryIndex", this.historyIndex);
      ++this.historyIndex;
      jsonObject.put("ActionType", 4);
      final JSONArray playOrderArray = new JSONArray();
      final LinkedList playOrder = this.playOrder;
      playOrder.clear();
      boolean result = true;
      for (final Integer currentInt : (List<Integer>) list) {
        final int fileIndex = currentInt.intValue();
        if (this.indexMap.containsKey(fileIndex)) {
          playOrderArray.put(fileIndex);
          playOrder.add(currentInt);
        } else {
          // Error
          Logger.error("FilePath is not found in IndexMap.");
          result = false;
        }
      }
      if (result) {
        jsonObject.put("PlayOrder", playOrderArray);
        this.historyJson.put(jsonObject);
        this.applyAction(jsonObject);
        this.editJson.put("History", this.historyJson);
        this.save();
      }
      // A rejected order appends nothing, so the next entry takes this index.
      if (!result) {
        --this.historyIndex;
      }
    } catch (final JSONException e) {
      Logger.error("JSONException detected.");
    }
  }

  /**
   * トラッキングの操作を履歴に追加し、保存します。
   */
  public final void addTrackingAction(final int clipIndex, final long startFrame, final long endFrame, final boolean isDel) {
    if (this.addAction(clipIndex, 2, startFrame, endFrame, isDel)) {
      this.save();
    }
  }

  /**
   * トリムの操作を履歴に追加し、保存します。
   */
  public final void addTrimAction(final int clipIndex, final long startTime, final long endTime, final boolean isDel) {
    // Saves only when the entry was appended.
    if (this.addAction(clipIndex, 1, startTime, endTime, isDel)) {
      this.save();
    }
  }

  /**
   * 以下の情報を保持するクラスです。 <br />
   * ・トリムの再生範囲の時間(start, endTimeMS) <br />
   * ・スロー再生の再生範囲の時間(start, endTimeMS), 再生量(playRate) <br />
   * ・トラッキングの再生範囲のフレーム(start, endFrame), TrackingDataファイル位置(trackingFilePath)
   */
  public static final class EditRange {
    /**
     * playRate and trackingFilePath keep these defaults when the matching range is null.
     */
    public float playRate = 0;
    public String trackingFilePath = null;
    public final TimeSpan trimRange;
    public TimeSpan speedRange;
    public TimeSpan trackingRange;

    public EditRange(final TimeSpan trim, final TimeSpan speed, final TimeSpan tracking, final float playRate,
        final String trackingFilePath) {
      this.trimRange = trim;
      if (speed != null) {
        this.speedRange = speed;
        this.playRate = playRate;
      }
      if (tracking != null) {
        this.trackingRange = tracking;
        this.trackingFilePath = trackingFilePath;
      }
    }

    public final boolean hasTrackingRange() {
      return this.trackingRange != null;
    }

    public final boolean hasSpeedRange() {
      return this.speedRange != null;
    }

    /**
     * Strict overlap: trim 1000–5000 overlaps speed 4000–6000, but not speed 5000–6000, because
     * touching ends do not count.
     */
    public final boolean overlapsSpeedRange() {
      boolean overlaps = false;
      if (this.hasSpeedRange()) {
        if (this.speedRange.end > this.trimRange.start && this.trimRange.end > this.speedRange.start) {
          overlaps = true;
        }
      }
      return overlaps;
    }

    /*
     * トリム範囲全体の再生時間(ミリ秒)を返します。
     */
    public final long getPlayDuration() {
      return this.getDurationBetween(this.trimRange.start, this.trimRange.end);
    }

    /*
     * 指定した時間区間をトリム範囲に収めたうえで、再生時間(ミリ秒)を返します。
     */
    public final long getDurationBetween(final long startTimeMS, final long endTimeMS) {
      // For example, with trim 1500–8000 a request for 0–10000 is measured as 1500–8000.
      long start = startTimeMS;
      long end = endTimeMS;

      if (start < trimRange.start) {
        // Check StartTime.
        start = this.trimRange.start;
      }
      if (trimRange.end < end) {
        end = trimRange.end;
      }

      return this.getSpeedAdjustedDuration(start, end);
    }

    /**
     * Time inside the speed range counts as its length divided by playRate and time outside it at
     * 1x. With speed 2000–4000 at 0.5: 1000–5000 gives 1000 + 1000 + 2000 / 0.5 = 6000, 1000–3000
     * gives 1000 + 1000 / 0.5 = 3000, and 2500–5000 gives 1500 / 0.5 + 1000 = 4000.
     */
    public final long getSpeedAdjustedDuration(final long start, final long end) {
      long result = 0;
      if (this.speedRange != null) {
        if (start < this.speedRange.start) {
          if (speedRange.end < end) {
            final float playbackTime = (end - speedRange.end + (speedRange.start - start + 0));
            result = (long) ((float) (speedRange.end - speedRange.start) / playRate + playbackTime);
          } else if (speedRange.start < end) {
            float playbackTime = (speedRange.start - start + 0);
            playbackTime += (float) (end - speedRange.start) / playRate;
            result = (long) playbackTime;
          } else {
            result = end - start + 0;
          }
        } else if (speedRange.end <= start) {
          result = end - start + 0;
        } else {
          if (speedRange.end < end) {
            float playbackTime = (speedRange.end - start + 0) / playRate;
            playbackTime += (end - speedRange.end);
            result = (long) playbackTime;
          } else {
            result = (long) ((float) (end - start + 0) / playRate);
          }
        }
      }
      // With no speed range, or a computed 0, the plain length end - start is returned.
      return result == 0 ? result + (end - start) : result;
    }

    /**
     * Maps a playback position back to source time around the single speed range, and positions up
     * to speedRange.start pass through unchanged. With speed 2000–4000 at 0.5, 3000 gives 2000 +
     * round(0.5 × 1000) = 2500; for 8000 the scaled offset 3000 exceeds the 2000 ms range, giving
     * 2000 + 2000 + round(1000 / 0.5) = 6000.
     */
    public final long toSourceTime(final long currentPTS) {
      long result = currentPTS;
      if (this.speedRange != null) {
        if (currentPTS > this.speedRange.start) {
          result = Math.round(playRate * (currentPTS - this.speedRange.start));
          if (this.speedRange.end - speedRange.start < result) {
            final long gap = speedRange.end - speedRange.start;
            result = Math.round((result - gap) / playRate);
            result += speedRange.start + gap;
          } else {
            result += speedRange.start;
          }
        }
      }
      return result;
    }

    @Override
    public final String toString() {
      // Multi-line text of the three ranges, printing "Not exist" for an absent speed or tracking
      // range.
      final StringBuilder sb = new StringBuilder();
      sb.append("TrimRange: ").append(trimRange.start).append("ms - ").append(trimRange.end).append("ms\n");
      if (this.speedRange == null) {
        sb.append("SpeedRange: ").append("Not exist\n");
      } else {
        sb.append("SpeedRange: ").append(speedRange.start).append("ms - ").append(speedRange.end)
            .append("ms\nPlayRate: x").append(playRate).append("\n");
      }
      if (this.trackingRange == null) {
        sb.append("TrackingRange: ").append("Not exist\n");
      } else {
        sb.append("TrackingRange: ").append(trackingRange.start).append("frame - ").append(trackingRange.end)
            .append("frame\n").append("TrackingDataFilePath: ").append(trackingFilePath).append("\n");
      }
      return sb.toString();
    }
  }

  public static final class BackupFileFilter implements FileFilter {
    @Override
    public final boolean accept(final File pathname) {
      // Matches names that begin with tracking_backup_ in any case, lower-casing them with the
      // default locale.
      return pathname.getName().toLowerCase(Locale.getDefault()).startsWith("tracking_backup_");
    }
  }

  public static final class ClipFile implements Cloneable {
    public int index;
    public final Uri uri;
    public final String path;
    public final int orientation;
    public final GyroData gyroData;
    public final long durationMs;
    public final float frameRate;
    public final long frameCount;
    public final boolean pcmAvailable;
    public boolean isProxy = false;
    public final int width;
    public final int height;

    /**
     * Create new ClipFile instance
     */
    public ClipFile(final int index, final String path, final int orientation, final GyroData gyroData,
        final float frameRate, final long durationMs, final boolean pcmAvailable, final int width, final int height) {
      this.index = index;
      // Prefers the media store URI for the path and falls back to a file URI.
      Uri uri = MediaStoreHelper.getMediaUri(path, false);
      if (uri == null)
        uri = Uri.fromFile(new File(path));
      this.uri = uri;
      this.path = path;
      this.orientation = orientation;
      this.gyroData = gyroData;
      this.durationMs = durationMs;
      this.frameRate = frameRate;
      // For example, 10000 ms at 29.97 fps gives 299.7, rounded to 300 frames.
      this.frameCount = Math.round(durationMs / 1000.0f * frameRate);
      this.pcmAvailable = pcmAvailable;
      this.width = width;
      this.height = height;
    }

    @Override
    public final ClipFile clone() throws CloneNotSupportedException {
      // Object.clone copies fields shallowly, so the copy shares uri and gyroData with this clip.
      return (ClipFile) super.clone();
    }

    public final Uri getUri() {
      return this.uri;
    }
  }

  /**
   * trimActionsなどの各編集情報については編集順や不正値等は検査されません。不正値の使用を避けるため、利用側で注意してください。
   */
  public static final class EditOperation implements Cloneable {
    public String trackingInfoPath;
    public final int fileIndex;
    public float playRate;
    /**
     * startTime and endTime hold milliseconds for trim and speed operations and frame numbers for
     * tracking.
     */
    public long startTime;
    public long endTime;

    public EditOperation(final int fileIndex, final float playRate, final long startTimeMS, final long endTimeMS) {
      this.fileIndex = fileIndex;
      this.playRate = playRate;
      this.startTime = startTimeMS;
      this.endTime = endTimeMS;
    }

    public EditOperation(final int fileIndex, final long startTimeMS, final long endTimeMS) {
      this.fileIndex = fileIndex;
      this.startTime = startTimeMS;
      this.endTime = endTimeMS;
      // -1 marks an operation that carries no speed rate.
      this.playRate = -1;
    }
  }

  public static final class TimeSpan {
    public long start = 0L;
    /**
     * getTrimRanges reads an end of 0 as a file that has no tail cut.
     */
    public long end = 0L;

    public TimeSpan() {
    }

    public TimeSpan(final long start, final long end) {
      this.start = start;
      this.end = end;
    }
  }
}
