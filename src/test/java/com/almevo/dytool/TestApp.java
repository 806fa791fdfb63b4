/*
 * Helpers shared by the tests and Start. The parse address is stored under api_url in the default
 * SharedPreferences. launch builds whichever activity the manifest's launcher intent names.
 * waitFor pumps the main looper until a condition holds or 10 seconds pass, and the toast and
 * dialog waits are built on it. The file checks read the folder MainFragment.DOWNLOADPATH under
 * external storage.
 */
package com.almevo.dytool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Starts the app as Android would and waits for the work that comes back from other threads. */
final class TestApp {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void setApiUrl(String url) {
        // commit writes synchronously, so the address is stored before the caller launches the
        // app.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("api_url", url).commit();
    }

    /** The launcher activity that the manifest names, started from the launcher's intent. */
    static Activity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // The class comes from the launcher intent's component. asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start and resume, so its views exist on return.
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            // Fails with "timed out" once the 10-second deadline passes while the condition is
            // still false.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Each round runs main-thread work queued by background callbacks for 50 ms. The sleep
            // then gives the other threads time to post more.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The title of the support AlertDialog shown last, while it shows. */
    static String latestAlertTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a showing support AlertDialog counts. A dismissed alert or any other dialog type
        // gives null.
        return dialog instanceof AlertDialog && dialog.isShowing()
                ? ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString() : null;
    }

    static AlertDialog waitForDialog(String title) throws InterruptedException {
        waitFor(() -> title.equals(latestAlertTitle()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static File[] savedFiles() {
        File[] files = new File(Environment.getExternalStorageDirectory(), MainFragment.DOWNLOADPATH).listFiles();
        // listFiles gives null when the folder does not exist, and that case is returned as an
        // empty array.
        return files == null ? new File[0] : files;
    }

    /** The one file saved, named by the pattern, holding the content; returns its path. */
    static String assertSavedOnce(String namePattern, String content) throws IOException {
        File[] files = savedFiles();
        // Exactly one file must exist, so a test that saves twice fails here.
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches(namePattern));
        // The bytes are decoded as UTF-8 and compared as text with the served body.
        assertEquals(content, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
        return files[0].getAbsolutePath();
    }
}
