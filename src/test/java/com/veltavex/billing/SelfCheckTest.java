/*
 * Runs the main methods of EscPosJobs and ReceiptRowPlan with System.out captured, and checks that
 * each prints only its OK line.
 */
package com.veltavex.billing;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class SelfCheckTest {
  private static String run(Runnable main) {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      main.run();
    } finally {
      // Restoring in finally keeps a throwing main from leaving later tests writing into the
      // buffer.
      System.setOut(old);
    }
    return out.toString().trim();
  }

  @Test
  public void bothSelfChecksPrintOk() {
    assertEquals("OK simulated", run(() -> EscPosJobs.main(new String[0])));
    assertEquals("OK rows", run(() -> ReceiptRowPlan.main(new String[0])));
  }
}
