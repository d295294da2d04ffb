/*
 * share is the only entry point: it reads the WebView's user agent on the UI thread, fetches the
 * PDF on a new plain thread, and returns to the UI thread to start the send intent or show a
 * failure toast. download hands send a file that is always cache/bills/bill.pdf, so each share
 * overwrites the last.
 */
package com.veltavex.billing;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shares a bill PDF to WhatsApp: downloads it from the POS with the page's cookie and the app's
 * user agent into the cache folder that xml/file_paths names, then hands it over through the
 * FileProvider with the message and the customer's phone.
 */
final class WhatsAppBill {
  private static final String WHATSAPP = "com.whatsapp";

  private WhatsAppBill() {}

  static void share(MainActivity activity, String phone, String url, String message) {
    // WebView settings are read on the UI thread; a missing WebView or a null URL ends the share
    // with no message.
    activity.runOnUiThread(
        () -> {
          if (activity.web() == null || url == null) return;
          final String agent = activity.web().getSettings().getUserAgentString();
          // The fetch runs off the main thread, where Android rejects network calls; any
          // exception, a non-200 reply included, ends in the toast.
          new Thread(
                  () -> {
                    try {
                      File pdf = download(activity, url, agent);
                      activity.runOnUiThread(() -> send(activity, phone, message, pdf));
                    } catch (Exception e) {
                      activity.runOnUiThread(
                          () ->
                              Toast.makeText(activity, "Bill download failed", Toast.LENGTH_LONG)
                                  .show());
                    }
                  })
              .start();
        });
  }

  private static File download(MainActivity activity, String url, String agent) throws Exception {
    File dir = new File(activity.getCacheDir(), "bills");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("cache");
    File pdf = new File(dir, "bill.pdf");
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(30000);
      String cookie = CookieManager.getInstance().getCookie(url);
      // The WebView's cookies for this URL go along, so the server sees the page's session.
      if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
      if (agent != null) conn.setRequestProperty("User-Agent", agent);
      // Only 200 counts; other codes throw before the earlier bill.pdf is opened, leaving it
      // untouched.
      if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IllegalStateException("download");
      try (InputStream in = conn.getInputStream();
          FileOutputStream out = new FileOutputStream(pdf)) {
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      }
    } finally {
      conn.disconnect();
    }
    return pdf;
  }

  private static void send(MainActivity activity, String phone, String message, File pdf) {
    Uri uri =
        FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", pdf);
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("application/pdf");
    send.putExtra(Intent.EXTRA_STREAM, uri);
    send.putExtra(Intent.EXTRA_TEXT, message == null ? "" : message);
    String digits = phone == null ? "" : phone.replaceAll("[^0-9]", "");
    if (!digits.isEmpty()) send.putExtra("jid", digits + "@s.whatsapp.net");
    // This grant lets the receiving app read the content URI.
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    send.setPackage(WHATSAPP);
    try {
      activity.startActivity(send);
    } catch (ActivityNotFoundException e) {
      // When that package is missing, the same intent goes through a chooser instead.
      send.setPackage(null);
      activity.startActivity(Intent.createChooser(send, "Share bill"));
    }
  }
}
