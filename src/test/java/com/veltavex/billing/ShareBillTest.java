/*
 * Checks that sharing a bill fetches its PDF through StandInServer, which answers 403 without a
 * cookie, then hands the file to WhatsApp as a send intent.
 */
package com.veltavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ShareBillTest {
  @Test
  public void billPdfDownloadedWithCookieAndSharedToWhatsApp() throws Exception {
    StandInServer.start();
    Pos pos = new Pos();
    String bill = "https://pos-hub.example/bill.php?id=7";
    // With no cookies the fetch is refused, so the first share must end in the failure toast.
    CookieManager.getInstance().removeAllCookies(null);
    pos.call("shareBillPdf", "+91 98765-43210", bill, "Your bill");
    assertEquals("Bill download failed", Pos.waitFor(ShadowToast::getTextOfLatestToast));

    CookieManager.getInstance().setCookie(Pos.URL, "session=abc");
    pos.call("shareBillPdf", "+91 98765-43210", bill, "Your bill");
    Intent send = pos.started(Intent.ACTION_SEND);
    assertEquals("com.whatsapp", send.getPackage());
    // The jid is the phone's digits alone, "+91 98765-43210" giving 919876543210.
    assertEquals("919876543210@s.whatsapp.net", send.getStringExtra("jid"));
    assertEquals("Your bill", send.getStringExtra(Intent.EXTRA_TEXT));
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri pdf = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", pdf.getScheme());
    try (InputStream in = pos.activity.getContentResolver().openInputStream(pdf)) {
      String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
      // StandInServer's PDF shows "Bill " plus the request target, proving this exact URL was
      // fetched.
      assertTrue(body.startsWith("%PDF-") && body.contains("Bill /bill.php?id=7"));
    }
  }
}
