package com.veltavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

/** The printer is Robolectric's Bluetooth shadows: a paired device whose socket is read back. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();
  private BluetoothAdapter adapter;
  private Pos pos;

  @Before
  public void pairedPrinter() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(printer).setName("InnerPrinter L58P");
    shadowOf(adapter).setBondedDevices(Set.of(printer));
    pos = new Pos();
    pos.call("forgetPrinter");
    Pos.waitFor(() -> PrinterHub.socket == null && "none".equals(PrinterHub.status()));
  }

  private void connect() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    pos.call("searchPrinter");
    Pos.waitFor(() -> PrinterHub.socket != null);
    InputStream sink = shadowOf(PrinterHub.socket).getOutputStreamSink();
    Thread drain = new Thread(() -> {
      byte[] buf = new byte[4096];
      try {
        for (int n; (n = sink.read(buf)) > 0; ) {
          synchronized (written) {
            written.write(buf, 0, n);
          }
        }
      } catch (Exception closed) {
        // The link was closed.
      }
    });
    drain.setDaemon(true);
    drain.start();
  }

  /** What reached the printer once it holds the text; the buffer starts again after. */
  private String printed(String until) throws Exception {
    return Pos.waitFor(() -> {
      synchronized (written) {
        String all = new String(written.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!all.contains(until)) return null;
        written.reset();
        return all;
      }
    });
  }

  @Test
  public void searchKeepsPrinterTestPrintsForgetDrops() throws Exception {
    connect();
    assertEquals("connected: InnerPrinter L58P", Pos.waitFor(() -> {
      String s = PrinterHub.status();
      return s.startsWith("connected") ? s : null;
    }));
    pos.call("testPrinter");
    assertTrue(printed("\u001dVA\u0010").contains("Printer test OK"));
    pos.call("forgetPrinter");
    Pos.waitFor(() -> "none".equals(PrinterHub.status()) && PrinterHub.socket == null);
    pos.call("testPrinter");
    assertEquals("Printer: No printer selected", Pos.waitFor(ShadowToast::getTextOfLatestToast));
  }

  @Test
  public void deniedPermissionOrBluetoothLeftOff() throws Exception {
    pos.call("searchPrinter");
    int code = shadowOf(pos.activity).getLastRequestedPermission().requestCode;
    pos.activity.onRequestPermissionsResult(code,
        new String[] {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
    assertEquals("error: Bluetooth permission denied", PrinterHub.status());

    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    shadowOf(adapter).setEnabled(false);
    pos.call("searchPrinter");
    Intent enable = pos.started(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    shadowOf(pos.activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
    assertEquals("error: Bluetooth is off", PrinterHub.status());
  }

  @Test
  public void paperAndProfileAreReadByTheNextPrint() throws Exception {
    connect();
    pos.call("setPaper", "80");
    pos.call("testPrinter");
    assertTrue(printed("\u001dVA\u0010").contains("Paper: 80 mm"));
    pos.call("setPaper", "58");
    pos.call("setPrinterProfile", "seznik632");
    pos.call("setPrinterProfile", "unknown");
    pos.call("testPrinter");
    String page = printed("PRINT\r\nCUT\r\n");
    assertTrue(page.startsWith("! 0 200 200 ") && page.contains("PAGE-WIDTH 360\r\n"));
    assertTrue(page.contains("Paper: 58 mm") && page.contains("Profile: seznik632"));
  }

  private static String bill(int cols) {
    String money = String.format("%" + cols + "s", "1   240.00   240.00");
    return "\u09ae\u099f\u09a8 \u09ac\u09bf\u09b0\u09bf\u09af\u09bc\u09be\u09a8\u09bf\n" + money
        + "\nTOTAL 240.00\n";
  }

  @Test
  public void billReachesThePrinterAsRasterTextAndCut() throws Exception {
    connect();
    pos.call("setPaper", "80");
    pos.call("printBill", bill(48));
    String job = printed("\u001dVA\u0010");
    int raster = job.indexOf("\u001dv0\u0000\u0048\u0000\u0018\u0000");
    assertTrue(raster >= 0);
    assertTrue("the item row is drawn",
        job.substring(raster + 8, raster + 8 + 72 * 24).chars().anyMatch(b -> b != 0));
    assertTrue(job.contains("TOTAL 240.00\n"));

    pos.call("setPaper", "58");
    pos.call("printBill", bill(30));
    job = printed("\u001dVA\u0010");
    assertTrue(job.contains("\u001dv0\u0000\u002d\u0000\u0018\u0000"));
    assertTrue(job.contains("TOTAL 240.00\n"));

    pos.call("setPrinterProfile", "seznik632");
    pos.call("printBill", bill(30));
    job = printed("PRINT\r\nCUT\r\n");
    assertTrue(job.contains("CG 45 24 0 0 ") && job.contains("TEXT 0 0 0 32 TOTAL 240.00\r\n"));
  }
}
