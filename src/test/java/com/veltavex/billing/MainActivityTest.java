/*
 * Launches MainActivity fully under Robolectric and checks the first load, the JavaScript bridge
 * and the camera request.
 */
package com.veltavex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startLoadsPosOnceWithBridgeAndAsksCamera() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowWebView web = shadowOf(activity.web());
    assertEquals("https://pos-hub.example/", web.getLastLoadedUrl());
    // After another page loads, openPos must not reload the POS, so the last URL stays
    // about:blank.
    activity.web().loadUrl("about:blank");
    activity.openPos();
    assertEquals("about:blank", web.getLastLoadedUrl());
    assertNotNull(web.getJavascriptInterface("AndroidBridge"));
    assertEquals(Manifest.permission.CAMERA,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void bridgeAppVersionIsManifestVersion() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Object bridge = shadowOf(activity.web()).getJavascriptInterface("AndroidBridge");
    // The bridge's class is reached by reflection; setAccessible lets the call through even if
    // that class is not public.
    java.lang.reflect.Method m = bridge.getClass().getMethod("appVersion");
    m.setAccessible(true);
    // 1.0 is expected to be the manifest's versionName.
    assertEquals("1.0", m.invoke(bridge));
  }
}
