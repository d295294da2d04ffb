/*
 * Each test feeds MainActivity's WebView clients, download listener, bridge and activity results
 * the events the WebView and the system would deliver, then checks the intent, request or script
 * the app produced. The fields build a fresh Pos for each test, because JUnit makes a new instance
 * for every test method, and take the clients from the Robolectric shadow after setup. Requests,
 * errors, permission asks and contact rows are small hand-made objects with fixed answers.
 */
package com.veltavex.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The page's own jobs, delivered as the WebView and the system would. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {
  private final Pos pos = new Pos();
  private final WebView web = pos.activity.web();
  private final ShadowWebView shadow = shadowOf(web);
  private final WebViewClient client = shadow.getWebViewClient();
  private final WebChromeClient chrome = shadow.getWebChromeClient();

  /**
   * Only the URL and the main-frame flag vary; the rest are fixed answers the clients may read.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  @Test
  public void linksToOtherSitesGoToTheSystem() throws Exception {
    // A subdomain of the POS host and the bundled failure page stay in the WebView (false); a tel:
    // link is handed to the system as ACTION_VIEW.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.pos-hub.example/a", true)));
    assertFalse(client.shouldOverrideUrlLoading(web,
        request("file:///android_asset/webguard.html", true)));
    assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+8801700000000", true)));
    assertEquals("tel:+8801700000000", pos.started(Intent.ACTION_VIEW).getDataString());
  }

  @Test
  public void posDownloadGoesToDownloadManagerWithSession() {
    CookieManager.getInstance().setCookie(Pos.URL, "session=abc");
    DownloadManager dm = pos.activity.getSystemService(DownloadManager.class);
    // A download from another host is ignored, so no request is queued.
    shadow.getDownloadListener().onDownloadStart("https://other.example/x.pdf", "UA",
        null, "application/pdf", 10);
    assertEquals(0, shadowOf(dm).getRequestCount());
    shadow.getDownloadListener().onDownloadStart("https://pos-hub.example/report.pdf", "UA",
        "attachment; filename=\"report.pdf\"", "application/pdf", 10);
    assertEquals(1, shadowOf(dm).getRequestCount());
    // The shadow's internal counter, read by reflection, serves as the id of the request just
    // queued.
    long id = ReflectionHelpers.getStaticField(ShadowDownloadManager.class, "queueCounter");
    DownloadManager.Request req = shadowOf(dm).getRequest(id);
    // The POS session cookie is copied onto the request, and the file name comes from the
    // Content-Disposition header.
    assertTrue(shadowOf(req).getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));
    assertTrue(shadowOf(req).getDestination().toString().endsWith("/report.pdf"));
  }

  /** The WebView provider's result parsing, which Robolectric's WebView lacks. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class WebViewParse {
    @Implementation
    protected static Uri[] parseResult(int code, Intent data) {
      // RESULT_OK with a data URI gives a one-item array; a cancel or an empty result gives null.
      return code != Activity.RESULT_OK || data == null || data.getData() == null
          ? null : new Uri[] {data.getData()};
    }
  }

  @Test
  @Config(shadows = WebViewParse.class)
  public void fileInputGetsPickedFileOrNullOnCancel() throws Exception {
    // A one-slot array lets the lambda store what the page's callback receives.
    Uri[][] got = new Uri[1][];
    ValueCallback<Uri[]> page = v -> got[0] = v;
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public int getMode() { return MODE_OPEN; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
    Uri photo = Uri.parse("content://media/external/images/7");
    // true means the app kept the callback and will answer it once the picker returns.
    assertTrue(chrome.onShowFileChooser(web, page, params));
    Intent chooser = pos.started(Intent.ACTION_GET_CONTENT);
    shadowOf(pos.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] {photo}, got[0]);
    // The second pick is cancelled, so the earlier array is replaced by null.
    chrome.onShowFileChooser(web, page, params);
    shadowOf(pos.activity).receiveResult(pos.started(Intent.ACTION_GET_CONTENT),
        Activity.RESULT_CANCELED, null);
    assertNull(got[0]);
  }

  private static final class Asked extends PermissionRequest {
    final String origin;
    String answer = "none";
    Asked(String origin) { this.origin = origin; }
    public Uri getOrigin() { return Uri.parse(origin); }
    public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
    public void grant(String[] resources) { answer = "grant " + String.join(",", resources); }
    public void deny() { answer = "deny"; }
  }

  @Test
  public void pagePermissionsOnlyForAppHosts() {
    Asked pos = new Asked("https://billing-portal.example/");
    // xpos-hub.example ends with the POS host's text yet is denied, so the host check is not a
    // bare suffix match; billing-portal.example is granted.
    Asked other = new Asked("https://xpos-hub.example/");
    chrome.onPermissionRequest(pos);
    chrome.onPermissionRequest(other);
    assertEquals("grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, pos.answer);
    assertEquals("deny", other.answer);
  }

  /** The contacts app's data: one picked phone row. */
  public static final class Contacts extends ContentProvider {
    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] cols, String s, String[] a, String o) {
      // Every query gets this one row whatever it asks; addRow throws unless the projection has
      // exactly two columns, number first, then name.
      MatrixCursor c = new MatrixCursor(cols);
      c.addRow(new Object[] {"+880 1700-000000", "O'Neil"});
      return c;
    }
    public String getType(Uri u) { return null; }
    public Uri insert(Uri u, ContentValues v) { return null; }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Test
  public void pickedContactReachesThePageAfterPermission() throws Exception {
    String[] contacts = {Manifest.permission.READ_CONTACTS};
    pos.call("pickContact");
    // Idling runs the work pickContact posted to the main looper, which ends in the READ_CONTACTS
    // request whose code is read next.
    shadowOf(Looper.getMainLooper()).idle();
    int code = shadowOf(pos.activity).getLastRequestedPermission().requestCode;
    pos.activity.onRequestPermissionsResult(code, contacts,
        new int[] {PackageManager.PERMISSION_DENIED});
    // Draining every started intent proves a denial never opens the picker.
    for (Intent i; (i = shadowOf(pos.activity).getNextStartedActivity()) != null; ) {
      assertFalse(Intent.ACTION_PICK.equals(i.getAction()));
    }

    pos.activity.onRequestPermissionsResult(code, contacts,
        new int[] {PackageManager.PERMISSION_GRANTED});
    Intent pick = pos.started(Intent.ACTION_PICK);
    assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, pick.getData());
    // Registered under the contacts authority, the provider answers the resolver's query for the
    // returned phone URI.
    ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
    shadowOf(pos.activity).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/5")));
    shadowOf(Looper.getMainLooper()).idle();
    // The apostrophe in O'Neil is escaped as \' so the name stays inside the single-quoted script
    // argument.
    assertEquals("window._onAndroidContactPicked('+880 1700-000000','O\\'Neil');",
        shadow.getLastEvaluatedJavascript());
  }

  @Test
  public void resumeRefreshesDashboardAndBackWalksHistory() {
    // Coming back to the foreground evaluates window.gdRefreshLiveStats() on the page.
    pos.controller.pause().resume();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(shadow.getLastEvaluatedJavascript().contains("window.gdRefreshLiveStats()"));

    shadow.setCanGoBack(true);
    // With history to go back to, Back is consumed: goBack runs once and the activity does not
    // finish.
    assertTrue(pos.activity.onKeyDown(KeyEvent.KEYCODE_BACK,
        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(1, shadow.getGoBackInvocations());
    assertFalse(pos.activity.isFinishing());
  }

  private static WebResourceError error(int code) {
    return new WebResourceError() {
      // -2 is WebViewClient.ERROR_HOST_LOOKUP, matching the description.
      public int getErrorCode() { return code; }
      public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };
  }

  @Test
  public void mainFrameErrorShowsShellThenRetryAndDashboard() throws Exception {
    String failed = "https://pos-hub.example/sales";
    client.onPageStarted(web, failed, null);
    // An error on a subresource is not a page failure, so the POS stays the last loaded URL.
    client.onReceivedError(web, request("https://pos-hub.example/logo.png", false), error(-2));
    assertEquals(Pos.URL, shadow.getLastLoadedUrl());
    client.onReceivedError(web, request(failed, true), error(-2));
    assertEquals("file:///android_asset/webguard.html?state=error", shadow.getLastLoadedUrl());
    // Starting the shell is reported too; asset URLs are not recorded as the page to retry, so
    // retryPage still returns to the failed sales URL.
    client.onPageStarted(web, shadow.getLastLoadedUrl(), null);

    pos.call("retryPage");
    // Idling lets work the bridge call posted to the main looper run before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(failed, shadow.getLastLoadedUrl());
    pos.call("goDashboard");
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Pos.URL, shadow.getLastLoadedUrl());
  }
}
