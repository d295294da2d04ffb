/*
 * Checks an update endpoint for a required newer APK, caches it, verifies its SHA-256 and installs
 * it through a PackageInstaller session. begin calls activity.openPos, then, when a network
 * reports internet capability, runs the check and download on a background thread. A verified file
 * goes into the static ready field and the activity is told to show an update prompt. installReady
 * either parks the file in waiting and opens the unknown-sources settings, or starts commit on a
 * new thread; onResume retries a parked file once install permission exists. commit streams the
 * file into a session and reports the result to UpdateInstallReceiver by broadcast.
 */
package com.veltavex.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

final class AppUpdate {
  private static final String CHECK = "https://updates.example/pages/app_update.php?kind=apk&version=";
  /**
   * APK parked by installReady while install permission is missing; onResume clears it when it
   * starts the install.
   */
  private static File waiting;
  /**
   * Set by the background check once a downloaded APK passes its hash check, or has no hash to
   * check; read by installReady.
   */
  private static File ready;

  private AppUpdate() {}

  static void begin(MainActivity activity) {
    activity.openPos();
    // With no internet-capable network no thread starts; online returns true when connectivity
    // can't be read.
    if (!online(activity)) return;
    final String current = currentVersion(activity);
    new Thread(() -> installLater(activity, current)).start();
  }

  static void installReady(MainActivity activity) {
    final File apk = ready;
    // Does nothing if no update was prepared or the cached file has since been removed.
    if (apk == null || !apk.isFile()) return;
    activity.hideUpdateReady();
    // From API 26 installing needs the user's unknown-apps grant; without it the file waits in
    // waiting and onResume finishes the job.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      waiting = apk;
      activity.showUpdateMessage("Ekbar Allow on korun. Tarpor billing e fire ashun.");
      askInstallPermission(activity);
      return;
    }
    activity.showUpdateMessage("Phone nijer scan korbe. Back chapun, billing cholbe.");
    // Writing the session is file I/O, so it runs off the calling thread.
    new Thread(() -> commit(activity, apk)).start();
  }

  static void askInstallPermission(MainActivity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    final Intent settings =
        new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
    activity.startActivity(settings);
  }

  static void onResume(MainActivity activity) {
    final File apk = waiting;
    if (apk == null || !apk.isFile()) return;
    // If permission is still missing the file stays parked for a later resume.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) return;
    // Cleared before the thread starts so a second resume does not open a second session.
    waiting = null;
    new Thread(() -> commit(activity, apk)).start();
  }

  private static void installLater(MainActivity activity, String current) {
    // Any network, file or JSON error ends the check silently and leaves ready unchanged.
    try {
      final Decision decision = fetch(current);
      // Proceeds only when the server marked the update required and the url passed fetch's prefix
      // check.
      if (decision == null || !decision.required || decision.url.isEmpty()) return;
      final File dir = new File(activity.getCacheDir(), "updates");
      if (!dir.isDirectory() && !dir.mkdirs()) return;
      final File apk = new File(dir, "update.apk");
      // The download is skipped only when a cached file exists and matches a non-empty expected
      // hash; an empty sha256 always forces a fresh download.
      if (!apk.isFile() || decision.sha256.isEmpty() || !decision.sha256.equals(sha256(apk))) {
        download(decision.url, apk);
      }
      // A mismatch deletes the file; an empty expected hash skips this check and the file is
      // accepted.
      if (!decision.sha256.isEmpty() && !decision.sha256.equals(sha256(apk))) {
        apk.delete();
        return;
      }
      ready = apk;
      activity.showUpdateReady();
    } catch (Exception ignored) {}
  }

  private static void commit(MainActivity activity, File apk) {
    try {
      PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
      final PackageInstaller.SessionParams params =
          new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      params.setSize(apk.length());
      // From API 31 the session asks that no user confirmation be required.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
      final int id = installer.createSession(params);
      try (PackageInstaller.Session session = installer.openSession(id)) {
        // Clamped to 1 so an empty file cannot divide by zero below.
        final long total = Math.max(1, apk.length());
        long done = 0;
        int lastPct = -1;
        try (InputStream in = new FileInputStream(apk);
            OutputStream out = session.openWrite("base", 0, apk.length())) {
          final byte[] buf = new byte[65536];
          int n;
          while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            // Capped at 99 so the bar never reads complete before commit; e.g. 32768 of 65536
            // bytes gives 50. The activity is updated only when the integer percent changes.
            int pct = (int) Math.min(99, done * 100 / total);
            if (pct != lastPct) {
              lastPct = pct;
              activity.showUpdateProgress("Update hocche", "Ektu opekkha korun", pct, false);
            }
          }
          // Forces the written bytes to storage before the stream closes and the session is
          // committed.
          session.fsync(out);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare mutability; mutable lets the installer add its
        // result extras.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
        final PendingIntent pending =
            PendingIntent.getBroadcast(
                activity, id, new Intent(activity, UpdateInstallReceiver.class), flags);
        session.commit(pending.getIntentSender());
      }
    } catch (Exception ignored) {}
  }

  /**
   * Parsed server reply; string fields start empty so callers can test isEmpty.
   */
  private static final class Decision {
    boolean required;
    String version = "";
    String url = "";
    String sha256 = "";
  }

  private static Decision fetch(String current) {
    HttpURLConnection conn = null;
    try {
      conn =
          (HttpURLConnection)
              new URL(CHECK + Uri.encode(current)).openConnection();
      conn.setConnectTimeout(4000);
      conn.setReadTimeout(4000);
      conn.setUseCaches(false);
      // Any non-200 status or exception yields null, which installLater treats as no update.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      // Replies over 20000 bytes make readAll throw, so fetch returns null.
      byte[] body = readAll(conn.getInputStream(), 20000);
      JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
      Decision decision = new Decision();
      // Both required and update must be true.
      decision.required = json.optBoolean("required") && json.optBoolean("update");
      decision.version = json.optString("version", "");
      decision.url = json.optString("url", "");
      decision.sha256 = json.optString("sha256", "");
      // Only accept packages served from the expected update path.
      if (!decision.url.startsWith("https://updates.example/new_apps_update/")) decision.required = false;
      return decision;
    } catch (Exception e) {
      return null;
    } finally {
      if (conn != null) conn.disconnect();
    }
  }

  private static void download(String url, File dest) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    conn.setConnectTimeout(8000);
    // A long read timeout allows slow transfers of a large APK.
    conn.setReadTimeout(120000);
    conn.setInstanceFollowRedirects(true);
    try {
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("download");
      try (InputStream in = conn.getInputStream();
          FileOutputStream out = new FileOutputStream(dest)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
    } finally {
      conn.disconnect();
    }
  }

  private static boolean online(MainActivity activity) {
    try {
      android.net.ConnectivityManager cm =
          (android.net.ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
      // A missing service counts as online so the check still runs.
      if (cm == null) return true;
      android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
      // No active network gives null capabilities and therefore false.
      return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET);
    } catch (Exception e) {
      return true;
    }
  }

  private static byte[] readAll(InputStream in, int max) throws Exception {
    final byte[] buf = new byte[4096];
    ByteBuffer bb = ByteBuffer.allocate(max);
    int n;
    while ((n = in.read(buf)) > 0) {
      // Checked before each put, so the ByteBuffer never overflows.
      if (bb.position() + n > max) throw new IllegalStateException("large");
      bb.put(buf, 0, n);
    }
    byte[] out = new byte[bb.position()];
    // flip limits reading to the bytes written, so get copies exactly that many.
    bb.flip();
    bb.get(out);
    return out;
  }

  private static String sha256(File file) throws Exception {
    final MessageDigest md = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
    }
    StringBuilder sb = new StringBuilder();
    // Each byte becomes two lowercase hex digits, 64 characters in all; installLater compares
    // case-sensitively, so only a lowercase server hash matches.
    for (byte value : md.digest()) sb.append(String.format("%02x", value));
    return sb.toString();
  }

  private static String currentVersion(MainActivity activity) {
    try {
      String version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
      // Falls back to "0" when the version name is null or the lookup fails.
      return version != null ? version : "0";
    } catch (Exception e) {
      return "0";
    }
  }
}
