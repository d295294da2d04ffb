package com.veltavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

/** The rules that printing a bill rests on. */
public class PrintRulesTest {
  private static byte[] raster(int xBytes, int rows) {
    byte[] r = new byte[8 + xBytes * rows];
    r[0] = 0x1d; r[1] = 'v'; r[2] = '0';
    r[4] = (byte) xBytes; r[6] = (byte) rows;
    Arrays.fill(r, 8, r.length, (byte) 0x55);
    return r;
  }

  private static String text(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  @Test
  public void tallRasterIsBandedIntoCommandsOf32RowsWithTheSameDots() {
    byte[] banded = EscPosJobs.prepare(raster(4, 100));
    String s = text(banded);
    assertTrue(s.startsWith("\u001dv0\u0000\u0004\u0000\u0020\u0000"));
    assertEquals(4, s.split("\u001dv0", -1).length - 1);
    assertTrue(s.contains("\u001dv0\u0000\u0004\u0000\u0004\u0000"));
    assertEquals(400 + 4 * 8, banded.length);
    byte[] small = raster(4, 24);
    assertTrue(Arrays.equals(small, EscPosJobs.prepare(small)));
  }

  @Test
  public void statusByteOfOfflinePrinterStopsTheWrite() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] job = new byte[1000];
    Arrays.fill(job, (byte) 'x');
    try {
      EscPosJobs.writeJob(out, () -> 0x08, job, EscPosJobs.config("256", "0"));
      fail("wrote into an offline printer");
    } catch (IOException e) {
      assertEquals("Printer is offline or out of paper after 256 of 1000 bytes", e.getMessage());
    }
    assertTrue(text(out.toByteArray()).endsWith("\u0010\u0004\u0001"));
    assertEquals(256 + 3, out.size());
  }

  @Test
  public void statusQueryGoesBetweenCommandsNotIntoTheirData() throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    String image = "\u001b*\u0021\u0014\u0000" + "U".repeat(60);
    String symbol = "\u001d(k\u0046\u0000\u0031\u0050\u0030" + "Q".repeat(67);
    byte[] job = ("x".repeat(60) + image + symbol + "\n").getBytes(StandardCharsets.ISO_8859_1);
    EscPosJobs.writeJob(out, () -> 0, job, EscPosJobs.config("64", "0"));
    String sent = text(out.toByteArray());
    assertTrue(sent.contains(image) && sent.contains(symbol));
  }

  @Test
  public void seznikPagesPerDocumentWithCutUnlessMarked() {
    String two = "Shop\nTOTAL 5\n\u001dVA\u0010Copy\n\u001dVA\u0010";
    String pages = text(ReceiptFeed.seznikPages(two, 80, 3));
    assertEquals(2, pages.split("! 0 200 200 ", -1).length - 1);
    assertTrue(pages.contains("PAGE-WIDTH 576\r\nTEXT 0 0 0 0 Shop\r\nTEXT 0 0 0 22 TOTAL 5\r\n"));
    assertEquals(2, pages.split("PRINT\r\nCUT\r\n", -1).length - 1);
    String tape = text(ReceiptFeed.seznikPages(PrinterHub.NO_CUT + two, 58, 3));
    assertTrue(tape.contains("PAGE-WIDTH 360\r\n") && tape.endsWith("PRINT\r\n"));
    assertFalse(tape.contains("CUT"));
    String image = "\u001dv0\u0000\u0002\u0000\u0002\u0000\u001dV\u0000\u0001";
    String one = text(ReceiptFeed.seznikPages("Shop\n" + image + "\u001dVA\u0010", 80, 3));
    assertEquals(1, one.split("! 0 200 200 ", -1).length - 1);
    assertTrue(one.contains("CG 2 2 0 0 \u001dV\u0000\u0001\r\n"));
  }

  @Test
  public void hasCutFindsEscPosAndCpclCuts() {
    assertTrue(ReceiptFeed.hasCut("bill\n\u001dVA\u0010".getBytes(StandardCharsets.ISO_8859_1)));
    assertTrue(ReceiptFeed.hasCut("PRINT\r\nCUT\r\n".getBytes(StandardCharsets.ISO_8859_1)));
    assertFalse(ReceiptFeed.hasCut("bill\nVAT 5\n".getBytes(StandardCharsets.ISO_8859_1)));
  }

  @Test
  public void readableTextLinesTearAndLabelFigures() {
    assertEquals("Shop\nTOTAL 5\n",
        ReceiptFeed.readable("\u001b@\u001ba\u0001Shop\n\u001d!\u0011TOTAL 5\n\u001dVA\u0010\u0007"));
    assertEquals(Arrays.asList("Shop", "", "a 'b' c "),
        ReceiptFeed.linesOf("\n  \nShop\r\n\na \"b\" c\\\n \n"));
    assertEquals(2, ReceiptFeed.tearMm(0));
    assertEquals(12, ReceiptFeed.tearMm(30));
    assertEquals(60, ReceiptFeed.labelDots(0));
    assertEquals(100, ReceiptFeed.labelDots(3));
  }
}
