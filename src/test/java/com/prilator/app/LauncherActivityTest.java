/*
 * Drives LauncherActivity under Robolectric against a local HTTP server that answers the app's
 * version.json request, then checks which URL and browser package each launch opens and how the
 * update dialog behaves. Each test sets the static versionFile before calling launch, which polls
 * until the activity starts something or shows a dialog. assertOpened then consumes the queued
 * intent. The server and the https redirection are set up once per class.
 */
package com.prilator.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private static final String SITE = "https://okurvera.example/#prilator-app";
    // The version file that the update server's stand-in serves; null makes it answer 404.
    private static volatile String versionFile;
    private static HttpServer server;

    // Stand-in of the update server on loopback; the app's https URL is routed to it, once for the JVM.
    @BeforeClass
    public static void startUpdateServer() throws IOException {
        // Port 0 lets the OS pick a free port, which openConnection reads back; backlog 0 takes
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/downloads/android/version.json", exchange -> {
            String file = versionFile;
            byte[] body = file == null ? new byte[0] : file.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer that no body follows, so the 404 goes out empty.
            exchange.sendResponseHeaders(file == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The JVM accepts this factory only once, hence the class-level setup; returning null for
        // other protocols leaves their default handlers in place.
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // Only the file part (path and query) is kept, so any https host, such as
                // okurvera.example, lands on the loopback server.
                return new URL("http", "127.0.0.1", server.getAddress().getPort(), url.getFile()).openConnection();
            }
        });
    }

    @Before
    public void noVersionFile() {
        // versionFile is static, so each test starts from the 404 case unless it sets a file.
        versionFile = null;
    }

    @Test
    public void opensTheStartUrlInTheFirstInstalledChromeChannel() {
        LauncherActivity activity = launch(null);
        assertTrue(activity.getApplication() instanceof Application);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // With no browser package installed, the intent names no package.
        assertOpened(activity, SITE, null);

        install("com.chrome.dev");
        install("com.chrome.beta");
        // With dev installed first and beta second, beta is expected, so the choice does not
        // follow install order.
        assertOpened(launch(null), SITE, "com.chrome.beta");
    }

    @Test
    public void opensALaunchingUrlWithAFragmentOrAnotherHostAsItIs() {
        for (String url : new String[] {"https://okurvera.example/kitap#bolum", "https://other.example/kitap"}) {
            assertOpened(launch(url), url, null);
        }
    }

    @Test
    public void downloadsTheOfferedApkInChrome() {
        install("com.android.chrome");
        versionFile = "{\"versionCode\": 12, \"versionName\": \"1.2\", \"apkUrl\": \"/downloads/android/app.apk\"}";
        LauncherActivity activity = launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message ends with the offered versionName.
        assertTrue(shadowOf(dialog).getMessage().toString().endsWith("Yeni sürüm: 1.2"));
        Button download = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("APK'yı indir", download.getText().toString());
        download.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The relative apkUrl is resolved against the site's origin, and Chrome is named because
        // it is installed.
        assertOpened(activity, "https://okurvera.example/downloads/android/app.apk", "com.android.chrome");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterOrCancellingOpensTheSite() {
        // This file has no versionName and an absolute apkUrl; both the Later button and
        // cancelling must fall back to the start URL.
        versionFile = "{\"versionCode\": 12, \"apkUrl\": \"https://okurvera.example/app.apk\"}";
        for (boolean later : new boolean[] {true, false}) {
            LauncherActivity activity = launch(null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (later) {
                Button button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                assertEquals("Sonra", button.getText().toString());
                button.performClick();
            } else {
                dialog.cancel();
            }
            // Clicks post their work, so the main looper must run before the started intent is
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertOpened(activity, SITE, null);
        }
    }

    @Test
    public void aRequiredUpdateCanNeitherBeCancelledNorPutOff() {
        // Snake_case keys are read as well; the other tests treat 12 as newer than the running
        // app, so a minimum of 12 makes this update required.
        versionFile = "{\"version_code\": 13, \"minimum_version_code\": 12, \"apk_url\": \"/app.apk\"}";
        launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void noOfferForAnotherPackageANotNewerVersionOrAFailedRequest() {
        // The three cases are another package, versionCode 11 (not newer than the app), and null,
        // which makes the server answer 404.
        for (String file : new String[] {
                "{\"packageName\": \"com.other.app\", \"versionCode\": 12, \"apkUrl\": \"/app.apk\"}",
                "{\"versionCode\": 11, \"apkUrl\": \"/app.apk\"}",
                null}) {
            versionFile = file;
            assertOpened(launch(null), SITE, null);
        }
    }

    // Starts the activity as Android does and waits, bounded, for its update check to show a dialog or open something.
    private static LauncherActivity launch(String url) {
        Intent intent = new Intent(Intent.ACTION_MAIN, url == null ? null : Uri.parse(url));
        LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
        // The update check finishes asynchronously, so its result is polled with a ten-second cap
        // rather than awaited.
        long deadline = System.currentTimeMillis() + 10_000;
        // Stops on either outcome: a queued started activity, or a dialog that is still showing,
        // so a dismissed dialog from an earlier launch does not count.
        while (shadowOf(activity).peekNextStartedActivity() == null
                && (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing())) {
            assertTrue("the update check came to no outcome", System.currentTimeMillis() < deadline);
            // Running the main looper lets results posted by the check take effect, and yielding
            // gives other threads time.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        return activity;
    }

    private static void assertOpened(LauncherActivity activity, String url, String browserPackage) {
        // getNextStartedActivity removes the intent from the queue, so a later call sees the next
        // one.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        assertEquals(browserPackage, opened.getPackage());
    }

    /**
     * Registering the package lets the app's PackageManager queries find it as installed.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
