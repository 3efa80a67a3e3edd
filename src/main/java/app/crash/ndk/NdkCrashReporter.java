package app.crash.ndk;

import androidx.fragment.app.g_2;

import c3.a_2;
import c3.d_2;

import java.io.File;

public final class NdkCrashReporter implements a_2 {

  public final SessionFileProvider fileProvider;
  public final boolean autoSubmitReports;

  public String sessionId;

  public NdkCrashReporter(
      SessionFileProvider fileProvider,
      boolean autoSubmitReports) {
    this.fileProvider = fileProvider;
    this.autoSubmitReports = autoSubmitReports;
  }

  /**
   * Records the session id before building the report. a() is called on the report only when
   * autoSubmitReports is true.
   */
  @Override
  public synchronized void d(
      String sessionId, String versionCode, long startTime, h3.c0_2 callback) {
    this.sessionId = sessionId;
    com.google.firebase.crashlytics.ndk.a_2 nativeReport =
        new com.google.firebase.crashlytics.ndk.a_2(
            this, sessionId, versionCode, startTime, callback);

    if (autoSubmitReports) {
      nativeReport.a();
    }
  }

  /**
   * Stays false until d() has stored a session id. After that it gives the same result as c() for
   * that id.
   */
  @Override
  public boolean b() {
    String sessionId = this.sessionId;
    return sessionId != null && c(sessionId);
  }

  /**
   * True only when the provider gives a non-null minidump file for the session and that file
   * exists on disk.
   */
  @Override
  public boolean c(String sessionId) {
    File minidumpFile = fileProvider.createFiles(sessionId).minidumpFile;
    return minidumpFile != null && minidumpFile.exists();
  }

  @Override
  public d_2 a(String sessionId) {
    return new g_2(12, fileProvider.createFiles(sessionId));
  }
}
