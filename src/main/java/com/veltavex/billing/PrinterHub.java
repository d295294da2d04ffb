package com.veltavex.billing;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Bluetooth receipt printer: finds the paired printer, keeps its address in the "printer"
 * preferences, holds the RFCOMM link and prints bills and test receipts on it. Link work runs on
 * one background thread, in the order it was asked.
 */
final class PrinterHub {
  /** Avoids ENABLE_REQUEST and 101, 102, 201 and 202, which MainActivity uses. */
  private static final int BLUETOOTH_REQUEST = 103;
  static final int ENABLE_REQUEST = 105;
  private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
  private static final String PREFS = "printer";
  private static final String ADDRESS = "address";
  private static final String PROFILE = "profile";
  private static final String PAPER = "paper";
  /** Starts a seznik job that runs on continuous tape, with no cut after each page. */
  static final char NO_CUT = '\u0001';
  private static final int TEAR_MM = 3;
  private static final byte[] CUT = {0x1d, 'V', 'A', 0x10};
  private static final int STATUS_WAIT_MS = 300;

  private static final ExecutorService LINK = Executors.newSingleThreadExecutor();
  static volatile BluetoothSocket socket;
  private static volatile String name = "";
  private static volatile String state = "none";

  private PrinterHub() {}

  static void search(MainActivity activity) {
    if (!granted(activity)) {
      ActivityCompat.requestPermissions(activity, permissions(), BLUETOOTH_REQUEST);
      return;
    }
    BluetoothAdapter adapter = adapter(activity);
    if (adapter == null) {
      fail(activity, "Bluetooth nei", true);
      return;
    }
    if (!adapter.isEnabled()) {
      activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), ENABLE_REQUEST);
      return;
    }
    BluetoothDevice printer = pick(adapter);
    if (printer == null) {
      fail(activity, "No paired printer", true);
      return;
    }
    prefs(activity).edit().putString(ADDRESS, printer.getAddress()).apply();
    connectLater(activity, true);
  }

  static void onPermission(MainActivity activity, int requestCode, int[] results) {
    if (requestCode != BLUETOOTH_REQUEST) return;
    for (int r : results) {
      if (r != PackageManager.PERMISSION_GRANTED) {
        fail(activity, "Bluetooth permission denied", true);
        return;
      }
    }
    if (results.length > 0) search(activity);
  }

  static void onEnableResult(MainActivity activity, int result) {
    if (result == Activity.RESULT_OK) search(activity);
    else fail(activity, "Bluetooth is off", true);
  }

  /** Reconnects the kept printer without telling the user anything. */
  static void restore(MainActivity activity) {
    if (socket != null || kept(activity).isEmpty() || !granted(activity)) return;
    connectLater(activity, false);
  }

  static void shutdown() {
    LINK.execute(PrinterHub::close);
  }

  static void test(MainActivity activity) {
    print(activity, "\u001b@\u001ba\u0001VeltaVex Billing\nPrinter test OK\n\u001ba\u0000"
        + "Paper: " + prefs(activity).getString(PAPER, "58") + " mm\n"
        + "Profile: " + prefs(activity).getString(PROFILE, "default") + "\n\n\n");
  }

  static void forget(MainActivity activity) {
    prefs(activity).edit().remove(ADDRESS).apply();
    LINK.execute(
        () -> {
          close();
          state = "none";
        });
  }

  static String status() {
    return state;
  }

  static void applyProfile(MainActivity activity, String p) {
    prefs(activity).edit().putString(PROFILE, p).apply();
  }

  static void print(MainActivity activity, String text) {
    if (kept(activity).isEmpty()) {
      fail(activity, "No printer selected", true);
      return;
    }
    SharedPreferences prefs = prefs(activity);
    final int paper = "80".equals(prefs.getString(PAPER, "58")) ? 80 : 58;
    final String profile = prefs.getString(PROFILE, "default");
    LINK.execute(
        () -> {
          try {
            if (socket == null) connect(activity);
            byte[] job = escPos(text, paper);
            OutputStream os = socket.getOutputStream();
            EscPosJobs.Config config =
                EscPosJobs.config(
                    prefs.getString(EscPosJobs.PREF_CHUNK, null),
                    prefs.getString(EscPosJobs.PREF_PACE, null));
            if (profile.startsWith("seznik632")) {
              String feed = new String(job, StandardCharsets.ISO_8859_1);
              if (profile.equals("seznik632-off")) feed = NO_CUT + feed;
              EscPosJobs.writeJob(
                  os, null, ReceiptFeed.seznikPages(feed, paper, ReceiptFeed.tearMm(TEAR_MM)), config);
            } else if (EscPosJobs.active(
                name,
                prefs.getString(EscPosJobs.PREF_ENABLED, null),
                prefs.getString(EscPosJobs.PREF_FORCE, null))) {
              EscPosJobs.StatusPort port =
                  "0".equals(prefs.getString(EscPosJobs.PREF_STATUS, null))
                      ? null
                      : statusPort(socket.getInputStream());
              EscPosJobs.writeJob(os, port, EscPosJobs.prepare(job), config);
            } else {
              os.write(job);
              os.flush();
            }
          } catch (IOException e) {
            close();
            fail(activity, e.getMessage(), true);
          }
        });
  }

  /** The bill as ESC/POS bytes: text rows as they are, item and title rows drawn as rasters. */
  static byte[] escPos(String text, int paper) {
    int cols = paper >= 80 ? 48 : 30;
    ArrayList<ReceiptRowPlan.Event> events = ReceiptRowPlan.plan(ReceiptRowPlan.utf8Units(text), cols);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (ReceiptRowPlan.Event e : events) {
      if ("raw".equals(e.kind) || "ascii".equals(e.kind)) {
        units(out, e.text);
        if (e.nl) out.write('\n');
        continue;
      }
      units(out, e.keep);
      byte[] row = raster(e, cols * 12);
      out.write(row, 0, row.length);
    }
    byte[] job = out.toByteArray();
    if (ReceiptFeed.hasCut(job)) return job;
    out.write(CUT, 0, CUT.length);
    return out.toByteArray();
  }

  /** One GS v 0 raster of an item row (name left, money in its columns) or a title row. */
  private static byte[] raster(ReceiptRowPlan.Event e, int widthDots) {
    int height = e.big ? 48 : 24;
    Bitmap bmp = Bitmap.createBitmap(widthDots, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bmp);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(Color.BLACK);
    paint.setTextSize(height - 2);
    float base = height - 5;
    if ("item".equals(e.kind)) {
      int limit = ReceiptRowPlan.nameLimitDots(e.money);
      canvas.save();
      canvas.clipRect(0, 0, limit, height);
      canvas.drawText(e.text, 0, base, paint);
      canvas.restore();
      paint.setTypeface(Typeface.MONOSPACE);
      paint.setTextSize(20);
      for (int c = 0; c < e.money.length(); c++) {
        if (e.money.charAt(c) != ' ') canvas.drawText(e.money.substring(c, c + 1), c * 12, base, paint);
      }
    } else {
      float x = e.center ? Math.max(0, (widthDots - paint.measureText(e.text)) / 2) : 0;
      canvas.drawText(e.text, x, base, paint);
    }
    int xBytes = widthDots / 8;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(0x1d);
    out.write('v');
    out.write('0');
    out.write(0);
    out.write(xBytes & 0xff);
    out.write((xBytes >> 8) & 0xff);
    out.write(height & 0xff);
    out.write((height >> 8) & 0xff);
    for (int y = 0; y < height; y++) {
      for (int xb = 0; xb < xBytes; xb++) {
        int bits = 0;
        for (int bit = 0; bit < 8; bit++) {
          int px = bmp.getPixel(xb * 8 + bit, y);
          int lum = (Color.red(px) * 3 + Color.green(px) * 6 + Color.blue(px)) / 10;
          if (Color.alpha(px) > 127 && lum < 128) bits |= 0x80 >> bit;
        }
        out.write(bits);
      }
    }
    bmp.recycle();
    out.write('\n');
    return out.toByteArray();
  }

  private static void units(ByteArrayOutputStream out, String s) {
    for (int i = 0; i < s.length(); i++) out.write(s.charAt(i) & 0xff);
  }

  /** Asks DLE EOT 1 answers through the socket's input, waiting briefly for the byte. */
  private static EscPosJobs.StatusPort statusPort(InputStream in) {
    return () -> {
      long end = System.currentTimeMillis() + STATUS_WAIT_MS;
      while (System.currentTimeMillis() < end) {
        if (in.available() > 0) return in.read();
        try {
          Thread.sleep(20);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return -1;
        }
      }
      return -1;
    };
  }

  private static void connectLater(MainActivity activity, boolean tell) {
    state = "connecting";
    LINK.execute(
        () -> {
          try {
            if (socket == null) connect(activity);
            else state = "connected: " + name;
          } catch (IOException | SecurityException e) {
            close();
            fail(activity, e.getMessage(), tell);
          }
        });
  }

  /** Opens the serial link to the kept printer; runs on the link thread. */
  private static void connect(MainActivity activity) throws IOException {
    BluetoothAdapter adapter = adapter(activity);
    String address = kept(activity);
    if (adapter == null || !adapter.isEnabled() || address.isEmpty())
      throw new IOException("Printer is not available");
    BluetoothDevice device = null;
    for (BluetoothDevice d : adapter.getBondedDevices()) {
      if (address.equals(d.getAddress())) device = d;
    }
    if (device == null) throw new IOException("Printer is not paired");
    BluetoothSocket s = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
    s.connect();
    socket = s;
    name = device.getName() == null ? address : device.getName();
    state = "connected: " + name;
  }

  private static void close() {
    BluetoothSocket s = socket;
    socket = null;
    if (s != null) {
      try {
        s.close();
      } catch (IOException ignored) {}
    }
  }

  /** The paired imaging device, or a paired device named like a printer. */
  private static BluetoothDevice pick(BluetoothAdapter adapter) {
    BluetoothDevice named = null;
    for (BluetoothDevice d : adapter.getBondedDevices()) {
      BluetoothClass c = d.getBluetoothClass();
      if (c != null && c.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING) return d;
      String n = d.getName() == null ? "" : d.getName().toLowerCase(java.util.Locale.ROOT);
      if (named == null && (n.contains("print") || EscPosJobs.nameMatches(n))) named = d;
    }
    return named;
  }

  private static void fail(MainActivity activity, String message, boolean tell) {
    state = "error: " + message;
    if (tell)
      activity.runOnUiThread(() -> Toast.makeText(activity, "Printer: " + message, Toast.LENGTH_LONG).show());
  }

  private static boolean granted(Context context) {
    for (String p : permissions()) {
      if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED) return false;
    }
    return true;
  }

  private static String[] permissions() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
      return new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};
    return new String[] {Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN};
  }

  private static BluetoothAdapter adapter(Context context) {
    BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    return bm == null ? null : bm.getAdapter();
  }

  private static String kept(Context context) {
    return prefs(context).getString(ADDRESS, "");
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
}
