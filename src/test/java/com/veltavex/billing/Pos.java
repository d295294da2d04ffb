package com.veltavex.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.lang.reflect.Method;
import java.util.function.Supplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The app started as the launcher would, with the page it loaded finished as the WebView reports it. */
final class Pos {
  static final String URL = "https://pos-hub.example/";
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Object bridge;

  Pos() {
    online();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    WebView web = activity.web();
    String loaded = shadowOf(web).getLastLoadedUrl();
    shadowOf(web).getWebViewClient().onPageStarted(web, loaded, null);
    shadowOf(web).getWebViewClient().onPageFinished(web, loaded);
    bridge = shadowOf(web).getJavascriptInterface("AndroidBridge");
  }

  /** The phone's network reaches the internet, as a connected device's does. */
  static void online() {
    ConnectivityManager cm =
        RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /** Calls a bridge method as the page's JavaScript would. */
  Object call(String name, Object... args) throws Exception {
    for (Method m : bridge.getClass().getMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** Runs the main looper until the value is there, for work that the app does off it. */
  static <T> T waitFor(Supplier<T> value) throws InterruptedException {
    long end = System.currentTimeMillis() + 15000;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      T v = value.get();
      if (v != null && !Boolean.FALSE.equals(v)) return v;
      Thread.sleep(20);
    }
    fail("timed out");
    return null;
  }

  /** Waits for the next activity that the app starts with the action, skipping the others. */
  Intent started(String action) throws InterruptedException {
    return waitFor(() -> {
      Intent next = shadowOf(activity).getNextStartedActivity();
      while (next != null && !action.equals(next.getAction())) {
        next = shadowOf(activity).getNextStartedActivity();
      }
      return next;
    });
  }

  /** The shown view whose text is the given one, or null. */
  static TextView shown(View view, String text) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return (TextView) view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = shown(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }

  TextView shown(String text) {
    return shown(activity.findViewById(android.R.id.content), text);
  }
}
