package com.veltavex.billing;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import standin.StandInServer;

/**
 * The app's start under Robolectric: launches MainActivity as the launcher would, delivers the
 * page events of the URL that the app asked its WebView to load, and prints what the app did.
 * The outside servers are the stand-in (stubs/standin/StandInServer), which it starts first;
 * the launch and the page events are Pos's, as in the tests.
 * Run it with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() throws Exception {
    StandInServer.start();
    Pos pos = new Pos();
    MainActivity activity = pos.activity;
    WebView web = activity.web();
    ShadowWebView shadow = shadowOf(web);
    System.out.println("Loaded: " + shadow.getLastLoadedUrl());
    System.out.println("User agent: " + web.getSettings().getUserAgentString());
    System.out.println("Bridge: AndroidBridge "
        + (pos.bridge != null ? "present" : "missing"));
    System.out.println("Permissions asked: "
        + String.join(", ", shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    System.out.println("Printer: " + PrinterHub.status());
  }
}
