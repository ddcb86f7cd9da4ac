/*
 * Application subclass whose onCreate adds nothing beyond the superclass call.
 */
package com.prilator.app;

import K.K_2;
import K.h_2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class LauncherActivity extends h_2 {
    /**
     * Searched in this order, so stable Chrome wins over beta, dev and canary when several are
     * installed.
     */
    private static final String[] BROWSER_PACKAGES = new String[] {
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.chrome.canary"
    };

    /**
     * Set by continueToMain so that m() runs at most once, even if the update check, the Sonra
     * button and a cancel all lead there.
     */
    private boolean proceeded = false;

    @Override
    protected Uri i() {
        Uri launcherUrl = super.i();
        // Adds a fragment to site URLs that do not carry one yet.
        if (launcherUrl != null && launcherUrl.getFragment() == null && "okurvera.example".equals(launcherUrl.getHost())) {
            return launcherUrl.buildUpon()
                    .fragment("prilator-app")
                    .build();
        }
        return launcherUrl;
    }

    @Override
    protected ImageView.ScaleType k() {
        return ImageView.ScaleType.CENTER_CROP;
    }

    @Override
    protected boolean o() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is requested only above API level 26 (O); O and older leave the orientation
        // unspecified.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        // m() is not called here; the launch continues only through continueToMain or the update
        // dialog.
        checkForUpdate();
    }

    @Override
    protected K_2 d() {
        // Prefer an installed Chrome channel when one is present.
        String browserPackage = findBrowserPackage();
        if (browserPackage != null) {
            return new K_2(this, browserPackage);
        }
        return super.d();
    }

    private void checkForUpdate() {
        // The request runs off the main thread; any exception, including a timeout, leaves
        // versionInfo null, so the launch carries on.
        new Thread(() -> {
            VersionInfo versionInfo = null;
            try {
                versionInfo = fetchVersionInfo();
            } catch (Exception ignored) {
            }

            final VersionInfo finalVersionInfo = versionInfo;
            runOnUiThread(() -> {
                // The activity may have finished while the request was in flight, and then nothing
                // is shown.
                if (isActivityDestroyed()) {
                    return;
                }

                // With the threshold of 11, a versionCode of 11 or less, or an empty APK link,
                // skips the dialog; versionCode 12 with a link shows it.
                if (finalVersionInfo == null || finalVersionInfo.versionCode <= 11 || finalVersionInfo.apkUrl.length() == 0) {
                    continueToMain();
                    return;
                }

                showUpdateDialog(finalVersionInfo);
            });
        }).start();
    }

    private VersionInfo fetchVersionInfo() throws IOException, JSONException {
        String versionUrl = "https://okurvera.example/downloads/android/version.json";
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(versionUrl).openConnection();
            // Connect and read each give up after 1800 ms, which ends in continueToMain through
            // the caller's catch.
            connection.setConnectTimeout(1800);
            connection.setReadTimeout(1800);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            JSONObject json = new JSONObject(readStream(connection.getInputStream()));
            // Each field reads the camelCase key first and falls back to snake_case, so
            // {"version_code": 12} yields versionCode 12.
            String packageName = json.optString("packageName", json.optString("package_name", ""));
            // A missing or empty package name is accepted; only a different non-empty name rejects
            // the file.
            if (packageName.length() > 0 && !"com.prilator.app".equals(packageName)) {
                return null;
            }

            String apkUrl = json.optString("apkUrl", json.optString("apk_url", ""));
            if (apkUrl.startsWith("/")) {
                apkUrl = "https://okurvera.example" + apkUrl;
            }

            return new VersionInfo(
                json.optInt("versionCode", json.optInt("version_code", 0)),
                json.optInt("minimumVersionCode", json.optInt("minimum_version_code", 0)),
                json.optString("versionName", json.optString("version_name", "")),
                apkUrl,
                json.optString("message", "")
            );
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showUpdateDialog(VersionInfo versionInfo) {
        // A minimumVersionCode above 11 makes the update mandatory; 0, the default for a missing
        // key, keeps it optional.
        boolean required = versionInfo.minimumVersionCode > 11;
        String versionName = versionInfo.versionName.length() > 0 ? "\n\nYeni sürüm: " + versionInfo.versionName : "";
        String message = versionInfo.message.length() > 0
            ? versionInfo.message
            : "Okurvera'nın yeni sürümü hazır. APK'yı indir dediğinde dosya Chrome'da açılır. İndirme tamamlanınca üst bildirimden veya Chrome > İndirilenler bölümünden APK'ya dokunup Android'in Güncelle ekranını onayla.";

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("Okurvera güncellemesi hazır")
            .setMessage(message + versionName)
            .setPositiveButton("APK'yı indir", (dlg, which) -> {
                openInBrowser(versionInfo.apkUrl);
                finish();
            });

        if (required) {
            // With no negative button and no cancel, the download button is the only way out of a
            // required update.
            dialog.setCancelable(false);
        } else {
            dialog.setNegativeButton("Sonra", (dlg, which) -> continueToMain());
            // Back or an outside tap cancels the dialog, and like Sonra it resumes through
            // continueToMain.
            dialog.setOnCancelListener(dlg -> continueToMain());
        }

        dialog.show();
    }

    private void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        String browserPackage = findBrowserPackage();
        if (browserPackage != null) {
            intent.setPackage(browserPackage);
        }

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // If the pinned package cannot handle the URL, the same view intent is retried with no
            // package set.
            Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            fallbackIntent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(fallbackIntent);
        }
    }

    private String findBrowserPackage() {
        for (String packageName : BROWSER_PACKAGES) {
            if (isPackageInstalled(packageName)) {
                return packageName;
            }
        }
        return null;
    }

    private boolean isPackageInstalled(String packageName) {
        try {
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    private String readStream(InputStream input) throws IOException {
        StringBuilder output = new StringBuilder();
        // Lines are joined without separators, so line breaks in the response are dropped before
        // parsing.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }
        }
        return output.toString();
    }

    private boolean isActivityDestroyed() {
        // Checked on the UI thread before any dialog or m() call, since the background request can
        // outlive the activity.
        return isFinishing() || isDestroyed();
    }

    private void continueToMain() {
        if (proceeded || isActivityDestroyed()) {
            return;
        }
        proceeded = true;
        m();
    }

    private static final class VersionInfo {
        final int versionCode;
        final int minimumVersionCode;
        final String versionName;
        final String apkUrl;
        final String message;

        VersionInfo(int versionCode, int minimumVersionCode, String versionName, String apkUrl, String message) {
            this.versionCode = versionCode;
            this.minimumVersionCode = minimumVersionCode;
            // Null strings become empty so callers can test length() directly.
            this.versionName = versionName == null ? "" : versionName;
            this.apkUrl = apkUrl == null ? "" : apkUrl;
            this.message = message == null ? "" : message;
        }
    }
}
