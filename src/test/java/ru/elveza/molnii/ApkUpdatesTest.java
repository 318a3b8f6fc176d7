/*
 * Drives ApkUpdates through MainActivity: a check asks TeamServer for its published APK, dialogs
 * ask the user, and an approved update is committed to the PackageInstaller, whose status
 * broadcast reaches ApkUpdates.Result. ApkUpdates keeps its state in static fields that outlive
 * each test, so device() resets them by reflection and the helpers read them the same way. Checks
 * finish asynchronously, so answer() and awaitCheck() poll through MainActivityTest.await, which
 * idles the main looper.
 */
package ru.elveza.molnii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.elveza.molnii.MainActivityTest.await;

import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.os.Looper;

import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.elveza.molnii.stubs.TeamServer;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdatesTest {
    private TeamServer server;
    /**
     * The package manager's own PackageInfo for this app, so setting versionCode later changes
     * what the next check compares against.
     */
    private PackageInfo installed;

    /**
     * Throws NoSuchFieldException if ApkUpdates renames a field these tests reach by name.
     */
    private static Field field(String name) throws Exception {
        Field field = ApkUpdates.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object state(String name) throws Exception {
        return field(name).get(null);
    }

    private static void state(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    /** The device runs version 7, signed with the server's key, and may not install apps; the server publishes version 8. */
    @Before public void device() throws Exception {
        // Static state survives between tests, so each test starts with no check running, no offer
        // and zero in all three version fields.
        state("busy", false);
        state("offering", null);
        for (String version : new String[]{"last", "approved", "staged"}) state(version, 0L);
        server = TeamServer.get();
        // The build's resources file serves as the offered APK, so this setup needs that build
        // output.
        server.publish(Path.of("target/resources.ap_"));
        // Installs start out disallowed, so approving an update first leads to the install-sources
        // settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
        installed = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("ru.elveza.molnii");
        installed.versionCode = 7;
        installed.signatures = new Signature[]{new Signature(server.certificate().getEncoded())};
    }

    /** Waits for the dialog, then presses its button unless that is 0. */
    private static void answer(String title, int button) throws InterruptedException {
        // Polls until the newest dialog is showing with exactly this title; a dialog with another
        // title keeps it waiting until await times out.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // 0 is none of the button constants (-1, -2, -3), so passing 0 only checks that the dialog
        // appears.
        if (button != 0) ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void awaitCheck() throws InterruptedException {
        await(() -> {
            try { return !(Boolean) state("busy"); } catch (Exception e) { throw new AssertionError(e); }
        });
    }

    private static PackageInstaller installer() {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
    }

    @Test public void approvedUpdateIsVerifiedAndCommittedToTheInstaller() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        answer("Обновить приложение", DialogInterface.BUTTON_POSITIVE);
        answer("Доступно обновление", DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals("package:ru.elveza.molnii", settings.getDataString());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Pausing and resuming lets the activity notice the granted permission and go on with the
        // approved update.
        controller.pause().resume();
        await(() -> !installer().getAllSessions().isEmpty());
        awaitCheck();
        PackageInstaller.SessionInfo session = installer().getAllSessions().get(0);
        assertEquals("ru.elveza.molnii", session.getAppPackageName());
        // Robolectric's installer finishes a committed session at once; its final status resets the state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0L, state("staged"));

        // A status that asks for the user's confirmation starts it and keeps the state.
        state("staged", 8L);
        // With FLAG_NO_CREATE this returns the app's existing PendingIntent only if request code,
        // receiver and action all match, so it proves the session id was the request code;
        // otherwise it is null and send throws.
        PendingIntent status = PendingIntent.getBroadcast(activity, session.getSessionId(),
                new Intent(activity, ApkUpdates.Result.class).setAction("ru.elveza.molnii.UPDATE_RESULT"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The status extras are merged into the broadcast only because the PendingIntent is
        // mutable.
        status.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        // The confirm screen starts from the application context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(8L, state("staged"));
    }

    @Test public void mismatchLaterAndOlderVersionsInstallNothing() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
        // Cloned so the original array stays intact; flipping the low bit of the middle byte, e.g.
        // index 500 of 1000, makes the download fail verification.
        server.apk = server.apk.clone();
        server.apk[server.apk.length / 2] ^= 1;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        answer("Обновить приложение", DialogInterface.BUTTON_POSITIVE);
        answer("Не удалось обновить приложение", 0);
        assertTrue(installer().getAllSessions().isEmpty());

        // A prompt torn down with its activity, as by rotation, is offered again by the new one.
        state("last", 0L);
        // Clears earlier dialogs so getLatestAlertDialog sees only the ones shown after this
        // point.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        // Left open, so recreate() tears this prompt down with its activity.
        answer("Обновить приложение", 0);
        state("last", 0L);
        ShadowAlertDialog.reset();
        controller.recreate();
        // "Позже" postpones the next check: resuming asks the server nothing.
        answer("Обновить приложение", DialogInterface.BUTTON_NEGATIVE);
        int requests = server.requests.size();
        controller.pause().resume();
        awaitCheck();
        assertEquals(requests, server.requests.size());

        // A version that is not newer than the installed one offers nothing.
        installed.versionCode = 8;
        state("last", 0L);
        ShadowAlertDialog.reset();
        controller.pause().resume();
        // Waiting for a new request proves the check ran before the missing dialog is asserted.
        await(() -> server.requests.size() > requests);
        awaitCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
