/*
 * Drives the in-app update against StandInServer: the server publishes a version and its APK
 * bytes, Pos launches MainActivity, and each test checks what the app fetched, showed, cached or
 * installed. The server and its version, apk and served fields are static and outlive a test, so
 * the @Before starts it and clears the version and the request log. Every read of served here
 * takes that list's own lock. installResultStates calls UpdateInstallReceiver directly and needs
 * no server.
 */
package com.veltavex.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  private final byte[] release = "release 1.1 package".getBytes();

  @Before
  public void server() throws Exception {
    StandInServer.start();
    StandInServer.version = null;
    synchronized (StandInServer.served) {
      StandInServer.served.clear();
    }
  }

  /** Waits until the stand-in served a request that starts with the text, then a little more. */
  private static void servedThenSettled(String request) throws Exception {
    Pos.waitFor(() -> {
      synchronized (StandInServer.served) {
        return StandInServer.served.stream().anyMatch(r -> r.startsWith(request));
      }
    });
    // The pause gives the app time to act on the response before the test checks that nothing
    // followed.
    Thread.sleep(300);
  }

  @Test
  public void updateOfferedDownloadedCheckedAndInstalled() throws Exception {
    StandInServer.publish("1.1", release);
    Pos pos = new Pos();
    // waitFor polls until the button exists and returns it, so the click lands only after the
    // offer appears.
    Pos.waitFor(() -> pos.shown("Update korun")).performClick();
    File apk = new File(pos.activity.getCacheDir(), "updates/update.apk");
    assertArrayEquals(release, Files.readAllBytes(apk.toPath()));

    // The app is expected to have sent the user to allow installs from this source; granting that
    // and a pause/resume play the user's return from that screen.
    pos.started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
    shadowOf(pos.activity.getPackageManager()).setCanRequestPackageInstalls(true);
    pos.controller.pause().resume();
    Pos.waitFor(() -> pos.shown("99%"));
    assertNotNull(pos.shown("Update hocche"));

    Application app = RuntimeEnvironment.getApplication();
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    int session = installer.getAllSessions().get(0).getSessionId();
    // FLAG_NO_CREATE yields null until a matching PendingIntent exists, so this waits until the
    // install's status broadcast, keyed by the session id, is registered.
    PendingIntent result = Pos.waitFor(() -> PendingIntent.getBroadcast(app, session,
        new Intent(app, UpdateInstallReceiver.class), PendingIntent.FLAG_NO_CREATE
            | PendingIntent.FLAG_MUTABLE));
    // Sending STATUS_SUCCESS plays the installer's report; the receiver then starts MainActivity
    // again.
    result.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
        PackageInstaller.STATUS_SUCCESS));
    Intent relaunch = Pos.waitFor(() -> shadowOf(app).getNextStartedActivity());
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
  }

  @Test
  public void apkWithWrongSha256IsDropped() throws Exception {
    StandInServer.publish("1.1", release);
    // The served APK bytes now differ from the published release, so the checked download must be
    // dropped: no offer and no cached file.
    StandInServer.apk = "tampered".getBytes();
    Pos pos = new Pos();
    servedThenSettled("updates.example /new_apps_update/");
    pos.controller.pause().resume();
    assertNull(pos.shown("Update korun"));
    assertFalse(new File(pos.activity.getCacheDir(), "updates/update.apk").exists());
  }

  @Test
  public void noUpdateForTheCurrentVersion() throws Exception {
    // 1.0 is the app's own version, so the check finds nothing newer.
    StandInServer.publish("1.0", release);
    Pos pos = new Pos();
    servedThenSettled("updates.example /pages/app_update.php?kind=apk&version=1.0");
    shadowOf(android.os.Looper.getMainLooper()).idle();
    assertNull(pos.shown("Update korun"));
    // Exactly one request, the version check, means no APK was fetched.
    synchronized (StandInServer.served) {
      assertEquals(1, StandInServer.served.size());
    }
  }

  @Test
  public void installResultStates() {
    Application app = RuntimeEnvironment.getApplication();
    UpdateInstallReceiver receiver = new UpdateInstallReceiver();
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    // A pending user action starts the carried confirm intent with FLAG_ACTIVITY_NEW_TASK, which a
    // start from a receiver's context needs.
    receiver.onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    Intent asked = shadowOf(app).getNextStartedActivity();
    assertEquals(confirm.getAction(), asked.getAction());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, asked.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);

    receiver.onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
    assertEquals(MainActivity.class.getName(),
        shadowOf(app).getNextStartedActivity().getComponent().getClassName());

    // An aborted install starts nothing and leaves only the toast.
    receiver.onReceive(app, new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
    assertNull(shadowOf(app).getNextStartedActivity());
    assertEquals("Update was not installed. Open the app again.",
        ShadowToast.getTextOfLatestToast());
  }
}
