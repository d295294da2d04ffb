package com.veltavex.billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;

/**
 * The failure shell: notes the main-frame URL that is loading and, on a main-frame error, an HTTP
 * error of the page, an SSL error or a lost network, shows the bundled asset page with the state.
 * Its buttons call the bridge's retryPage (the failed page again) and goDashboard (the POS).
 */
final class WebGuard {
  private static final String SHELL = "file:///android_asset/webguard.html";
  private static final String DASHBOARD = "https://pos-hub.example/";
  private static String loading = "";
  private static ConnectivityManager.NetworkCallback callback;

  private WebGuard() {}

  static void onStart(MainActivity activity, String url) {
    if (url != null && !url.startsWith("file:///android_asset/")) loading = url;
  }

  static void onFinished(MainActivity activity, String url) {}

  static void onMainError(MainActivity activity, int code, String description) {
    show(activity, "error");
  }

  static void onHttp(MainActivity activity, int status) {
    if (status >= 400) show(activity, "http-" + status);
  }

  static void show(MainActivity activity, String state) {
    if (activity.web() == null) return;
    activity.web().loadUrl(SHELL + "?state=" + Uri.encode(state));
  }

  static void retry(MainActivity activity) {
    if (activity.web() == null) return;
    activity.web().loadUrl(loading.isEmpty() ? DASHBOARD : loading);
  }

  static void dashboard(MainActivity activity) {
    if (activity.web() != null) activity.web().loadUrl(DASHBOARD);
  }

  static void watch(MainActivity activity) {
    ConnectivityManager cm =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return;
    stop(activity);
    loading = "";
    callback =
        new ConnectivityManager.NetworkCallback() {
          @Override
          public void onLost(Network network) {
            activity.runOnUiThread(() -> show(activity, "offline"));
          }
        };
    cm.registerNetworkCallback(
        new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build(),
        callback);
  }

  static void stop(MainActivity activity) {
    ConnectivityManager cm =
        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null || callback == null) return;
    try {
      cm.unregisterNetworkCallback(callback);
    } catch (IllegalArgumentException ignored) {}
    callback = null;
  }
}
