/*
 * Hosts the web-based POS in a full-screen WebView and connects it to native features: downloads,
 * file choosing, camera and media permissions, contact picking, printing and app updates. onCreate
 * configures the WebView and its two clients, then starts the page watcher, the camera permission
 * request and the update flow. The POS page is not loaded there; openPos loads it, at most once.
 * Web pages reach native code through the AndroidBridge object, whose printer and settings calls
 * first check pageUrl, the URL of the last finished page. Request codes link prompts and pickers
 * back to onActivityResult and onRequestPermissionsResult, and a lazily built overlay and banner
 * show update state above the WebView.
 */
package com.veltavex.billing;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public class MainActivity extends AppCompatActivity {

    /**
     * Loaded only by openPos, and only once per activity; the download filter and the onResume and
     * trustedPos checks test this same host literally.
     */
    private static final String APP_URL = "https://pos-hub.example/";
    /**
     * 201 and 202 are matched in onActivityResult and 102 in onRequestPermissionsResult, while
     * onActivityResult also reacts to PrinterHub.ENABLE_REQUEST (105) for the Bluetooth prompt, so
     * any new request code must avoid all of these values.
     */
    private static final int PICK_CONTACT = 201;
    private static final int FILE_CHOOSER = 202;
    private static final int CAMERA_REQUEST = 101;
    private static final int CONTACTS_REQUEST = 102;

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Volatile because the bridge methods read it on the WebView's JavaScript thread while
     * onPageFinished writes it on the UI thread. It stays empty until the first page finishes, so
     * trustedPos is false until then.
     */
    private volatile String pageUrl = "";
    /**
     * Holds the page's pending file-input callback between onShowFileChooser and onActivityResult.
     * Each callback is answered exactly once, with null on cancel or failure, and then cleared.
     */
    private ValueCallback<Uri[]> fileCallback;

    // update overlay / banner state
    private boolean posOpened;
    /**
     * The overlay views stay null until the first showUpdateProgress call builds them through
     * ensureUpdateOverlay. After that they are reused.
     */
    private FrameLayout updateOverlay;
    /**
     * Built on demand by ensureUpdateNotice; hideUpdateReady tolerates it still being null.
     */
    private LinearLayout updateNotice;
    private TextView updateTitle;
    private TextView updatePct;
    private ProgressBar updateBar;
    private TextView updateLine;
    private Button updateAllow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the window flags and inset behaviour are in place before
        // the first layout.
        enableAppFullscreen();
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webview);
        progressBar = findViewById(R.id.progressBar);

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        // File access is off and mixed content is never allowed, so an https page cannot pull in
        // plain http resources.
        s.setAllowFileAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        // Append the app token and version to the user agent once.
        try {
            // Any failure, such as getPackageInfo throwing, leaves the user agent unchanged. The
            // contains test keeps the token from being appended twice. For example, version "2.1"
            // becomes the default agent followed by the token and "/2.1".
            String v = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            String ua = s.getUserAgentString();
            if (v != null && ua != null && !ua.contains("AcmePOS-APK/"))
                s.setUserAgentString(ua + " AcmePOS-APK/" + v);
        } catch (Exception ignored) {}

        // Cookies, third-party ones included for this WebView, are kept so the web session
        // survives; onPause flushes them to storage.
        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // The bridge is visible to every page this WebView loads, so each sensitive bridge method
        // checks pageUrl itself.
        webView.addJavascriptInterface(new WebAppBridge(), "AndroidBridge");
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);

        // Downloads from the POS host — relay to the system DownloadManager with our session cookie.
        webView.setDownloadListener((url, ua, cd, mime, len) -> {
            // Downloads whose URL does not contain the POS host string are ignored without any
            // message.
            if (url == null || !url.contains("pos-hub.example")) return;
            try {
                android.app.DownloadManager.Request req =
                        new android.app.DownloadManager.Request(Uri.parse(url));
                // The system DownloadManager does not share the WebView's session, so the cookie
                // and user agent are copied onto the request. Without them, a download that needs
                // the login session would fail.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null && !cookie.isEmpty()) req.addRequestHeader("Cookie", cookie);
                if (ua != null && !ua.isEmpty()) req.addRequestHeader("User-Agent", ua);
                if (mime != null && !mime.isEmpty()) req.setMimeType(mime);
                req.setNotificationVisibility(
                        android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // guessFileName builds the name from the Content-Disposition header, the URL and
                // the MIME type. The same name is used for the file in the public Downloads folder
                // and for the notification title.
                String name = URLUtil.guessFileName(url, cd, mime);
                req.setDestinationInExternalPublicDir(
                        android.os.Environment.DIRECTORY_DOWNLOADS, name);
                req.setTitle(name);
                android.app.DownloadManager dm =
                        (android.app.DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                if (dm != null) dm.enqueue(req);
                Toast.makeText(this, "Download started", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(this, "Download failed", Toast.LENGTH_LONG).show();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                // The bar shows for progress from 0 to 99 and hides at 100.
                if (p < 100) { progressBar.setVisibility(View.VISIBLE); progressBar.setProgress(p); }
                else progressBar.setVisibility(View.GONE);
            }
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // The decision runs on the UI thread. Origins on the two app host families get
                // every resource they ask for, such as camera or microphone; any other origin is
                // denied outright.
                runOnUiThread(() -> {
                    if (isAppHost(request.getOrigin())) request.grant(request.getResources());
                    else request.deny();
                });
            }
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams ps) {
                // If a previous chooser is still pending it gets null first, so the page is not
                // left waiting before the new callback replaces it.
                if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
                fileCallback = cb;
                Intent i;
                // If createIntent fails, the fallback opens any openable image instead.
                try { i = ps.createIntent(); }
                catch (Exception e) { i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("image/*"); }
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If no app can handle the intent, the callback is answered with null and cleared,
                // and true tells the WebView it was answered, so it is never left pending.
                try { startActivityForResult(i, FILE_CHOOSER); }
                catch (ActivityNotFoundException e) {
                    fileCallback = null; cb.onReceiveValue(null);
                    Toast.makeText(MainActivity.this, "Cannot open the file picker", Toast.LENGTH_LONG).show();
                }
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest r) {
                String u = r.getUrl().toString();
                // Bundled asset pages and the app hosts stay inside the WebView. Any other link,
                // for example a tel: link or a different site, goes to the system, and true stops
                // the WebView from navigating. Failures to open it are ignored.
                if (u.startsWith("file:///android_asset/")) return false;
                if (isAppHost(r.getUrl())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Exception ignored) {}
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String u, android.graphics.Bitmap f) {
                WebGuard.onStart(MainActivity.this, u);
            }
            @Override
            public void onPageFinished(WebView view, String u) {
                // pageUrl is updated before the asset-page early return. A local asset page
                // therefore also replaces the previous URL, and trustedPos becomes false while it
                // is shown.
                pageUrl = u == null ? "" : u;
                WebGuard.onFinished(MainActivity.this, u);
                // The scaling script and PrinterHub.restore run only for network pages, never for
                // bundled asset pages.
                if (u != null && u.startsWith("file:///android_asset/")) return;
                injectApkScale(view);
                PrinterHub.restore(MainActivity.this);
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest r, WebResourceError e) {
                // Errors in subresources are ignored; only main-frame failures are reported. The
                // code -1 and an empty description stand in when the error object is missing.
                if (r == null || !r.isForMainFrame()) return;
                WebGuard.onMainError(MainActivity.this,
                        e == null ? -1 : e.getErrorCode(),
                        e != null && e.getDescription() != null ? e.getDescription().toString() : "");
            }
            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest r, WebResourceResponse e) {
                if (r == null || !r.isForMainFrame() || e == null) return;
                WebGuard.onHttp(MainActivity.this, e.getStatusCode());
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler h, android.net.http.SslError e) {
                // Refuse the load on any certificate error.
                if (h != null) h.cancel();
                // The load is cancelled before WebGuard is told to show its "unavailable" state.
                WebGuard.show(MainActivity.this, "unavailable");
            }
        });

        WebGuard.watch(this);

        requestCameraIfNeeded();
        // Startup ends here without loading the POS; the page loads only when openPos is called.
        AppUpdate.begin(this);
    }

    // ── open the POS page once ─────
    void openPos() {
        // Returns early on repeat calls and before webView exists. It also hides the update
        // overlay so the POS page is visible.
        if (posOpened || webView == null) return;
        posOpened = true;
        if (updateOverlay != null) updateOverlay.setVisibility(View.GONE);
        webView.loadUrl(APP_URL);
    }

    /**
     * These update methods can be called from any thread, because each one posts its UI work
     * through runOnUiThread.
     */
    void showUpdateMessage(final String msg) {
        runOnUiThread(() ->
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show());
    }

    void showUpdateReady() {
        runOnUiThread(() -> {
            // The first call builds the banner; later calls only show it again.
            ensureUpdateNotice();
            updateNotice.setVisibility(View.VISIBLE);
        });
    }

    void hideUpdateReady() {
        runOnUiThread(() -> {
            if (updateNotice != null) updateNotice.setVisibility(View.GONE);
        });
    }

    // percent: 0-100, or negative for indeterminate. allowBtn: show "Allow on korun".
    void showUpdateProgress(final String title, final String line,
                            final int percent, final boolean allowBtn) {
        runOnUiThread(() -> {
            ensureUpdateOverlay();
            updateOverlay.setVisibility(View.VISIBLE);
            updateTitle.setText(title);
            updateLine.setText(line);
            updateAllow.setVisibility(allowBtn ? View.VISIBLE : View.GONE);
            // A negative percent switches to an indeterminate bar with no label. Other values are
            // clamped to 0–100, so 150 shows a full bar labelled "100%".
            if (percent < 0) {
                updatePct.setText("");
                updateBar.setIndeterminate(true);
            } else {
                int pct = Math.max(0, Math.min(100, percent));
                updateBar.setIndeterminate(false);
                updateBar.setProgress(pct);
                updatePct.setText(pct + "%");
            }
        });
    }

    /**
     * Builds the overlay once and adds it to the content root after the existing layout, so it
     * draws over the WebView. The opaque background hides the page until openPos or a later call
     * hides the overlay.
     */
    private void ensureUpdateOverlay() {
        if (updateOverlay != null) return;
        FrameLayout root = findViewById(android.R.id.content);
        updateOverlay = new FrameLayout(this);
        updateOverlay.setBackgroundColor(Color.parseColor("#1e2130"));

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = dp(28); box.setPadding(pad, pad, pad, pad);

        updateTitle = new TextView(this);
        updateTitle.setTextColor(Color.WHITE);
        updateTitle.setTypeface(Typeface.DEFAULT_BOLD);
        updateTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 42);
        updateTitle.setGravity(Gravity.CENTER);

        updatePct = new TextView(this);
        updatePct.setTextColor(Color.parseColor("#ff6b35"));
        updatePct.setTypeface(Typeface.DEFAULT_BOLD);
        updatePct.setTextSize(TypedValue.COMPLEX_UNIT_SP, 72);
        updatePct.setGravity(Gravity.CENTER);

        updateBar = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        updateBar.setMax(100);
        LinearLayout.LayoutParams bp =
                new LinearLayout.LayoutParams(dp(520), dp(36));
        bp.topMargin = dp(12); bp.bottomMargin = dp(18);
        updateBar.setLayoutParams(bp);

        updateLine = new TextView(this);
        updateLine.setTextColor(Color.WHITE);
        updateLine.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        updateLine.setGravity(Gravity.CENTER);

        updateAllow = new Button(this);
        updateAllow.setText("Allow on korun");
        updateAllow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        // Shown only when showUpdateProgress is called with allowBtn true. A tap hands control to
        // AppUpdate.askInstallPermission.
        updateAllow.setOnClickListener(v -> AppUpdate.askInstallPermission(this));
        LinearLayout.LayoutParams ap =
                new LinearLayout.LayoutParams(dp(280), dp(64));
        ap.topMargin = dp(22);
        updateAllow.setLayoutParams(ap);

        box.addView(updateTitle);
        box.addView(updatePct);
        box.addView(updateBar);
        box.addView(updateLine);
        box.addView(updateAllow);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        updateOverlay.addView(box, lp);

        root.addView(updateOverlay,
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    // small non-blocking banner at the top of the screen
    private void ensureUpdateNotice() {
        // Unlike the overlay, this is a strip at the top with wrapped height, so the page below it
        // stays usable while billing continues.
        if (updateNotice != null) return;
        FrameLayout root = findViewById(android.R.id.content);
        updateNotice = new LinearLayout(this);
        updateNotice.setOrientation(LinearLayout.HORIZONTAL);
        updateNotice.setGravity(Gravity.CENTER_VERTICAL);
        updateNotice.setBackgroundColor(Color.parseColor("#1e2130"));
        updateNotice.setPadding(dp(16), dp(10), dp(16), dp(10));

        TextView t = new TextView(this);
        t.setText("Update ready. Billing cholche.");
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // Zero width with weight 1 lets the text take all the room left beside the button.
        t.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        Button b = new Button(this);
        b.setText("Update korun");
        // A tap hands control to AppUpdate.installReady.
        b.setOnClickListener(v -> AppUpdate.installReady(this));

        updateNotice.addView(t);
        updateNotice.addView(b);

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP;
        root.addView(updateNotice, lp);
    }

    /**
     * Converts density-independent units to pixels with rounding. For example, dp(28) on a 2.0
     * density screen gives 56 px, and on 1.5 it gives 42 px.
     */
    private int dp(int v) {
        float d = getResources().getDisplayMetrics().density;
        return Math.round(v * d);
    }

    /**
     * Matches only the exact host or a subdomain of either of the two app domains. The host is
     * lowercased with the ROOT locale, so "POS-HUB.example" matches. "xpos-hub.example" does not,
     * because the suffix test requires the leading dot. A null URI or host returns false.
     */
    private static boolean isAppHost(Uri u) {
        if (u == null || u.getHost() == null) return false;
        String h = u.getHost().toLowerCase(java.util.Locale.ROOT);
        return h.equals("pos-hub.example") || h.endsWith(".pos-hub.example")
                || h.equals("billing-portal.example") || h.endsWith(".billing-portal.example");
    }

    @Override
    protected void onPause() { CookieManager.getInstance().flush(); super.onPause(); }

    @Override
    protected void onResume() {
        super.onResume();
        AppUpdate.onResume(this);
        // Printer state is restored only when the current page is on the POS host, with or without
        // www; this is the same substring test trustedPos uses.
        if (pageUrl.contains("://pos-hub.example/")
                || pageUrl.contains("://www.pos-hub.example/")) {
            PrinterHub.restore(this);
        }
        // Ask the dashboard to refresh its live stats, if it offers that hook.
        if (webView != null) {
            // Posting to the WebView queues the call behind pending view work. The script does
            // nothing if the page has no such function, and it catches errors thrown by the hook.
            webView.post(() -> webView.evaluateJavascript(
                    "(function(){try{if(typeof window.gdRefreshLiveStats==='function')"
                            + "window.gdRefreshLiveStats();}catch(e){}})();",
                    null));
        }
    }

    /**
     * Runs after every network page finishes. The window flag makes a repeat call on the same
     * document do nothing, while a newly loaded document is scaled again. The script moves every
     * body child into a fixed 1024x576 stage, sets a 1024px viewport and scales the stage to fit.
     * For example, a 1280x800 view gives min(1280/1024, 800/576) = min(1.25, 1.39) = 1.25.
     */
    private void injectApkScale(WebView view) {
        String js =
            "(function(){"
          + "if(window.__apkScaleApplied)return;"
          + "window.__FORCE_APK_SCALE=true;"
          + "window.__apkScaleApplied=true;"
          // Fixed 1024x576 design frame, scaled to fit the screen.
          + "var DW=1024,DH=576;"
          + "function boot(){"
          // --- wait for the BODY ---
          + "if(!document.body){document.addEventListener('DOMContentLoaded',boot);return;}"
          // --- force a fixed 1024px viewport ---
          + "var meta=document.querySelector('meta[name=viewport]');"
          + "if(!meta){meta=document.createElement('meta');meta.name='viewport';"
          + "document.head.appendChild(meta);}"
          + "meta.setAttribute('content','width=1024, initial-scale=1, "
          +     "maximum-scale=1, user-scalable=no');"
          // --- move EVERY existing body child into the wrapper ---
          + "var wrap=document.createElement('div');wrap.id='apk-scale-wrap';"
          + "var stage=document.createElement('div');stage.id='apk-scale-stage';"
          + "while(document.body.firstChild){stage.appendChild(document.body.firstChild);}"
          + "wrap.appendChild(stage);document.body.appendChild(wrap);"
          // --- page scrolls NOWHERE; wrap+body only exist to cover the screen ---
          + "document.documentElement.style.cssText='width:100%;height:100%;"
          +     "margin:0;padding:0;overflow:hidden;background:#0b0b0b;';"
          + "document.body.style.cssText='width:100%;height:100%;margin:0;padding:0;"
          +     "overflow:hidden;background:#0b0b0b;';"
          + "wrap.style.cssText='position:fixed;inset:0;width:100%;height:100%;"
          +     "overflow:hidden;background:#0b0b0b;z-index:1;';"
          // --- stage: design size, centred, layout as column ---
          + "stage.style.cssText='width:'+DW+'px;height:'+DH+'px;position:absolute;"
          +     "left:50%;top:50%;transform-origin:center center;overflow:hidden;"
          +     "background:#f0f2f5;display:flex;flex-direction:column;';"
          // --- own the inner layout so ONLY the content panes scroll, not the page ---
          + "var css=document.createElement('style');css.textContent="
          +     "'#apk-scale-stage #body-wrap{flex:1 1 auto;min-height:0;height:auto!important;"
          +         "overflow:hidden!important;display:flex!important;}"
          +     "#apk-scale-stage #main{flex:1;min-width:0;min-height:0;"
          +         "overflow:hidden!important;display:flex;flex-direction:column;}"
          +     "#apk-scale-stage .content{flex:1;min-height:0;overflow-y:auto!important;"
          +         "-webkit-overflow-scrolling:touch;}"
          +     "#apk-scale-stage #sidebar{height:100%!important;}';"
          + "document.head.appendChild(css);"
          // --- fit = min(width,height ratio). While the keyboard is open the
          //     scale stays locked and the stage is lifted via translateY ---
          + "var locked=0,fullH=0;"
          + "function fit(){"
          + "if(window.innerHeight>fullH)fullH=window.innerHeight;"
          + "var kb=Math.max(0,fullH-window.innerHeight);"
          + "if(window.visualViewport)kb=Math.max(kb,Math.round("
          +     "fullH-window.visualViewport.height-window.visualViewport.offsetTop));"
          + "if(!locked||kb<80)locked=Math.min(window.innerWidth/DW,fullH/DH);"
          + "var lift=kb>80?kb:0;"
          + "stage.style.transform='translate(-50%,-50%) translateY(-'+lift+'px) "
          +     "scale('+locked+')';"
          // keyboard open: land the login button above it
          + "if(kb>80){var btn=document.querySelector('.btn-login');"
          +     "if(btn&&btn.scrollIntoView)setTimeout(function(){"
          +     "btn.scrollIntoView({block:'end'});},60);}"
          + "}"
          + "fit();"
          + "window.addEventListener('resize',fit);"
          + "if(window.visualViewport){window.visualViewport.addEventListener('resize',fit);"
          +     "window.visualViewport.addEventListener('scroll',fit);}"
          + "window.addEventListener('orientationchange',function(){locked=0;"
          +     "fullH=0;setTimeout(fit,100);});"
          + "setTimeout(fit,250);setTimeout(fit,800);"
          + "}"
          + "boot();"
          + "})();";
        // Inside the script, fullH is the tallest innerHeight seen so far, and any shrink beyond
        // 80 px counts as the keyboard being open. While it is open, the scale stays locked and
        // the stage is lifted by that height instead of shrinking. An orientation change resets
        // both values and fits again after 100 ms.
        view.evaluateJavascript(js, null);
    }

    // ── fullscreen / immersive ─────────────────────────────────────────
    private void enableAppFullscreen() {
        // Keeps the screen on while the activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        View decor = getWindow().getDecorView();
        WindowInsetsControllerCompat c =
                WindowCompat.getInsetsController(getWindow(), decor);
        if (c != null) {
            c.hide(WindowInsetsCompat.Type.statusBars());
            // Keep the Android Home/Back controls visible.
            c.show(WindowInsetsCompat.Type.navigationBars());
            c.setSystemBarsBehavior(
                    WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // The older flags hide the status bar again. HIDE_NAVIGATION is not among them, so the
        // navigation bar stays visible, as set above.
        decor.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applied each time focus returns, because dialogs or a swipe can bring the system bars
        // back.
        if (hasFocus) enableAppFullscreen();
    }

    private void openContactPicker() {
        // The phone data URI makes the picked row carry the NUMBER column that onActivityResult
        // reads.
        Intent i = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(i, PICK_CONTACT);
    }

    private void requestCameraIfNeeded() {
        // Asks only when the permission is not yet granted. The answer arrives in
        // onRequestPermissionsResult with code 101, where only BluetoothBill.onPermission receives
        // it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST);
    }

    @Override
    public void onRequestPermissionsResult(int rc, @NonNull String[] p, @NonNull int[] r) {
        super.onRequestPermissionsResult(rc, p, r);
        // Every permission result is forwarded to BluetoothBill, whatever its request code.
        BluetoothBill.onPermission(this, rc, r);
        // The picker opens only if the first result is a grant; a denial does nothing.
        if (rc == CONTACTS_REQUEST && r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED)
            openContactPicker();
    }

    @Override
    protected void onActivityResult(int rc, int result, Intent data) {
        super.onActivityResult(rc, result, data);
        // Result of the Bluetooth enable prompt.
        if (rc == PrinterHub.ENABLE_REQUEST) {
            // This result goes to PrinterHub.onEnableResult and nothing else.
            PrinterHub.onEnableResult(this, result);
            return;
        }
        if (rc == FILE_CHOOSER) {
            // Results are parsed only on RESULT_OK. A cancel delivers null, which the page must
            // still receive so its file input is released.
            Uri[] uris = (result == Activity.RESULT_OK)
                    ? WebChromeClient.FileChooserParams.parseResult(result, data) : null;
            if (fileCallback != null) { fileCallback.onReceiveValue(uris); fileCallback = null; }
            return;
        }
        if (rc != PICK_CONTACT || result != Activity.RESULT_OK || data == null) return;
        Uri u = data.getData();
        if (u == null) return;
        String phone = "", name = "";
        // Try-with-resources closes the cursor. Any lookup failure leaves the strings empty, and
        // the page is still called back with '' values.
        try (Cursor c = getContentResolver().query(u,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                             ContactsContract.Contacts.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                int ni = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int di = c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                if (ni >= 0) phone = c.getString(ni);
                if (di >= 0) name  = c.getString(di);
            }
        } catch (Exception ignored) {}
        // Both values are placed inside single-quoted JavaScript literals, so they are escaped
        // first.
        final String fp = escapeJs(phone == null ? "" : phone);
        final String fn = escapeJs(name  == null ? "" : name);
        // The page must define window._onAndroidContactPicked; the call is posted to the WebView
        // so it runs on the view's thread.
        webView.post(() -> webView.evaluateJavascript(
                "window._onAndroidContactPicked('"+fp+"','"+fn+"');", null));
    }

    private String escapeJs(String s) {
        // Backslashes are escaped first; in any other order, the backslashes added before quotes
        // would be doubled again. For example, O'Neil becomes O\'Neil. Newlines become spaces and
        // carriage returns are dropped.
        return s.replace("\\","\\\\").replace("'","\\'")
                .replace("\n"," ").replace("\r","");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && !posOpened) {
            // Before the POS is opened, Back closes the app.
            finish();
            return true;
        }
        // After openPos, Back walks the WebView history, and at the first page it falls through to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
            webView.goBack(); return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns null until onCreate has set the field.
     */
    WebView web() { return webView; }

    @Override
    protected void onDestroy() {
        // The watcher and printer helpers are stopped before the WebView is destroyed.
        WebGuard.stop(this);
        PrinterHub.shutdown();
        if (webView != null) webView.destroy();
        super.onDestroy();
    }

    /** Exposed to the web layer as window.AndroidBridge. */
    private class WebAppBridge {
        @JavascriptInterface
        public void shareBillPdf(final String phone, final String url,
                                 final String message) {
            // Passes all three strings on unchanged, and unlike the printer calls it does not
            // check pageUrl.
            WhatsAppBill.share(MainActivity.this, phone, url, message);
        }

        private boolean trustedPos() {
            String u = pageUrl;
            return u.contains("://pos-hub.example/")
                    || u.contains("://www.pos-hub.example/");
        }

        @JavascriptInterface
        public void printBill(final String text) {
            // Null text, or text longer than 200000 characters, is dropped without any message.
            if (!trustedPos() || text == null || text.length() > 200000) return;
            BluetoothBill.print(MainActivity.this, text);
        }

        @JavascriptInterface
        public void searchPrinter() {
            if (!trustedPos()) return;
            PrinterHub.search(MainActivity.this);
        }

        @JavascriptInterface
        public String printerStatus() { return PrinterHub.status(); }

        /** Native release version, or "" if unknown. */
        @JavascriptInterface
        public String appVersion() {
            try {
                String v = getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
                return v == null ? "" : v;
            } catch (Exception ignored) { return ""; }
        }

        @JavascriptInterface
        public void testPrinter() {
            if (!trustedPos()) return;
            PrinterHub.test(MainActivity.this);
        }

        /** Native failure-shell controls. */
        @JavascriptInterface
        public void retryPage() {
            // Bridge calls arrive off the UI thread, so the WebGuard actions are posted to it.
            runOnUiThread(() -> WebGuard.retry(MainActivity.this));
        }

        @JavascriptInterface
        public void goDashboard() {
            runOnUiThread(() -> WebGuard.dashboard(MainActivity.this));
        }

        @JavascriptInterface
        public void forgetPrinter() {
            if (!trustedPos()) return;
            PrinterHub.forget(MainActivity.this);
        }

        @JavascriptInterface
        public void setPaper(final String mm) {
            if (!trustedPos()) return;
            // Any value other than "80", null included, is stored as "58" under the "paper" key in
            // the private "printer" preferences.
            String v = "80".equals(mm) ? "80" : "58";
            getSharedPreferences("printer", MODE_PRIVATE).edit()
                    .putString("paper", v).apply();
        }

        /** Only the known profile names are accepted. */
        @JavascriptInterface
        public void setPrinterProfile(final String p) {
            if (!trustedPos()) return;
            // Only these three names are accepted; any other value is ignored.
            if (!"seznik632".equals(p) && !"seznik632-off".equals(p)
                    && !"default".equals(p)) return;
            PrinterHub.applyProfile(MainActivity.this, p);
        }

        @JavascriptInterface
        public void pickContact() {
            // If READ_CONTACTS is missing, the permission prompt appears instead, and
            // onRequestPermissionsResult opens the picker after a grant, so a single tap from the
            // page is enough.
            runOnUiThread(() -> {
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_CONTACTS}, CONTACTS_REQUEST);
                    return;
                }
                openContactPicker();
            });
        }
    }
}
