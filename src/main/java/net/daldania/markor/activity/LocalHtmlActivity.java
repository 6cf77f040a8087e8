/*
 * Shows one of two bundled HTML pages, about or licenses, in a WebView and handles the links
 * tapped inside them. The static launchers put the asset name and optional update info into intent
 * extras, and onCreate reads them, sets up the toolbar and WebView, then loads the page.
 * sanitizeAsset maps any unknown asset extra to about.html. The about page is a template with its
 * version and badge placeholders filled in, so it is reloaded whenever an update check returns new
 * info. A WebViewClient sends each navigation through handleUrl and each resource fetch through
 * blockUnexpectedLocalUrl, and LocalHtmlNavigationPolicy decides which local documents and
 * resources may load.
 */
package net.daldania.markor.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import net.daldania.markor.R;
import net.daldania.markor.about.LocalHtmlNavigationPolicy;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;
import net.daldania.markor.model.HelpDocumentSeeder;
import net.daldania.markor.update.AppUpdateCoordinator;
import net.daldania.markor.update.AppUpdateInfo;
import net.daldania.markor.update.AppUpdatePrompter;

public class LocalHtmlActivity extends MarkorBaseActivity {
    private static final String EXTRA_ASSET = "net.daldania.markor.extra.LOCAL_HTML_ASSET";
    private static final String EXTRA_UPDATE_INFO = "net.daldania.markor.extra.UPDATE_INFO";
    /**
     * The forced flag is written only together with EXTRA_UPDATE_INFO and read only when that info
     * extra is present.
     */
    private static final String EXTRA_UPDATE_FORCED = "net.daldania.markor.extra.UPDATE_FORCED";
    private static final String ASSET_ABOUT = "about.html";
    private static final String ASSET_LICENSES = "licenses.html";
    private static final String UPDATE_BADGE_CLASS = "has-update";
    /**
     * Both tokens are replaced as literal text in about.html; the badge token becomes "has-update"
     * when an update is known and an empty string otherwise.
     */
    private static final String PLACEHOLDER_APP_VERSION = "{{APP_VERSION}}";
    private static final String PLACEHOLDER_UPDATE_BADGE_CLASS = "{{UPDATE_BADGE_CLASS}}";

    private WebView _webView;
    /**
     * Fed elapsedRealtime timestamps, which keep counting even when the wall clock is changed.
     */
    private final AboutLogoTapCounter _aboutLogoTapCounter = new AboutLogoTapCounter(5, 2000L);
    /**
     * Set from the launching intent or by a later check callback. When non-null, the badge is
     * shown and the check link opens the prompter without checking again.
     */
    private AppUpdateInfo _availableUpdateInfo;
    private boolean _availableUpdateForced;

    public static void launchAbout(Context context) {
        launchAbout(context, null, false);
    }

    public static void launchAbout(Context context, AppUpdateInfo updateInfo, boolean forceUpdate) {
        launch(context, ASSET_ABOUT, updateInfo, forceUpdate);
    }

    public static void launchLicenses(Context context) {
        launch(context, ASSET_LICENSES, null, false);
    }

    /**
     * A null context is ignored silently.
     */
    private static void launch(Context context, String asset, AppUpdateInfo updateInfo, boolean forceUpdate) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, LocalHtmlActivity.class);
        intent.putExtra(EXTRA_ASSET, asset);
        if (updateInfo != null) {
            intent.putExtra(EXTRA_UPDATE_INFO, updateInfo);
            intent.putExtra(EXTRA_UPDATE_FORCED, forceUpdate);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_local_html);

        Toolbar toolbar = findViewById(R.id.local_html__toolbar);
        _webView = findViewById(R.id.local_html__webview);
        // Must run before loadCurrentAsset so the first render already carries the update badge.
        readInitialUpdateInfo();

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getTitleForAsset());
        }
        ToolbarTitleAlignment.apply(toolbar);
        // The navigation icon steps back through WebView history before it finishes the activity.
        toolbar.setNavigationOnClickListener(v -> navigateBack());

        setupWebView();
        loadCurrentAsset();
    }

    private int getTitleForAsset() {
        // A null intent, a missing extra or any value other than licenses.html all give the about
        // title.
        return ASSET_LICENSES.equals(sanitizeAsset(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ASSET)))
                ? R.string.open_source_licenses
                : R.string.reader_about_label;
    }

    private void setupWebView() {
        _webView.setBackgroundColor(AppThemeColors.color(this, R.color.app_paper));
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(false);
        settings.setDomStorageEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A null request or URL returns false, which lets the WebView handle the
                // navigation itself.
                return request != null && request.getUrl() != null && handleUrl(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return blockUnexpectedLocalUrl(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Returning null tells the WebView to perform the request normally.
                return request == null || request.getUrl() == null ? null : blockUnexpectedLocalUrl(request.getUrl().toString());
            }
        });
    }

    /**
     * Returns true when the activity has consumed the URL and false when the WebView should load
     * it in place. The custom links are checked before the policy, so they are never treated as
     * documents.
     */
    private boolean handleUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        // The custom links are always consumed, but on the licenses page they do nothing.
        if ("mdviewer://check-update".equals(url)) {
            if (isAboutAsset()) {
                checkForUpdatesManually();
            }
            return true;
        }
        if ("mdviewer://version-history".equals(url)) {
            if (isAboutAsset()) {
                openVersionChangeLog();
            }
            return true;
        }
        if ("mdviewer://agd-ad-debug-tap".equals(url)) {
            if (isAboutAsset() && _aboutLogoTapCounter.recordTap(SystemClock.elapsedRealtime())) {
                AgdAdDebugActivity.launch(this);
            }
            return true;
        }
        if (LocalHtmlNavigationPolicy.opensLicenseActivity(isAboutAsset(), url)) {
            launchLicenses(this);
            return true;
        }
        // Allowed documents open inside the WebView, so navigateBack can return from them.
        if (LocalHtmlNavigationPolicy.isAllowedDocument(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // An https link opens in an external browser. A mailto: link opens a mail app, or shows
        // the URL as a notice if no app is found. Any other scheme, such as tel:, shows the
        // load-failed notice.
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            _cu.openWebpageInExternalBrowser(this, url);
        } else if ("mailto".equalsIgnoreCase(scheme)) {
            try {
                startActivity(new Intent(Intent.ACTION_SENDTO, uri));
            } catch (ActivityNotFoundException ignored) {
                PaperNotice.makeText(this, url, Toast.LENGTH_SHORT).show();
            }
        } else {
            PaperNotice.makeText(this, R.string.local_html_load_failed, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    private void checkForUpdatesManually() {
        // Info that is already cached skips the network check and prompts at once.
        if (_availableUpdateInfo != null) {
            showAvailableUpdate();
            return;
        }
        PaperNotice.makeText(this, R.string.update_checking, Toast.LENGTH_SHORT).show();
        // Passing manual as true makes all three outcomes visible to the user.
        new AppUpdateCoordinator().checkNow(this, _appSettings, createUpdateCallback(true));
    }

    private void openVersionChangeLog() {
        File manualFile;
        try {
            // The file name is fixed and is resolved inside the directory that prepareManual
            // returns. An IOException and a missing file both show the same failure notice.
            manualFile = new File(new HelpDocumentSeeder(this, _appSettings).prepareManual(),
                    "08-\u7248\u672c\u53d8\u66f4\u8bb0\u5f55.md");
        } catch (IOException ignored) {
            PaperNotice.makeText(this, R.string.version_change_log_open_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!manualFile.isFile()) {
            PaperNotice.makeText(this, R.string.version_change_log_open_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        ReaderActivity.launch(this, manualFile, manualFile.getName());
    }

    /**
     * When manual is false, only onUpdateAvailable has an effect: it stores the info and reloads
     * the page without any notice.
     */
    private AppUpdateCoordinator.Callback createUpdateCallback(boolean manual) {
        return new AppUpdateCoordinator.Callback() {
            @Override
            public void onUpdateAvailable(AppUpdateInfo info, boolean forceUpdate) {
                _availableUpdateInfo = info;
                _availableUpdateForced = forceUpdate;
                // The reload makes renderAboutHtml substitute the badge class again, so the badge
                // appears without reopening the activity.
                loadCurrentAsset();
                if (manual) {
                    showAvailableUpdate();
                }
            }

            @Override
            public void onNoUpdateAvailable() {
                if (manual) {
                    PaperNotice.makeText(LocalHtmlActivity.this, R.string.update_not_available, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onUpdateCheckFailed() {
                if (manual) {
                    PaperNotice.makeText(LocalHtmlActivity.this, R.string.update_check_failed, Toast.LENGTH_SHORT).show();
                }
            }
        };
    }

    private void showAvailableUpdate() {
        if (_availableUpdateInfo == null) {
            return;
        }
        new AppUpdatePrompter().show(this, _appSettings, _availableUpdateInfo, _availableUpdateForced);
    }

    private void loadCurrentAsset() {
        String asset = sanitizeAsset(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ASSET));
        if (ASSET_ABOUT.equals(asset)) {
            // The about page is loaded from a rendered string. Its base URL is set to the asset
            // path so that relative links and resources resolve against assets/about/ as they
            // would if the file were loaded directly.
            _webView.loadDataWithBaseURL("file:///android_asset/about/" + ASSET_ABOUT, renderAboutHtml(), "text/html", "UTF-8", null);
            return;
        }
        // Only licenses.html reaches this line, because sanitizeAsset allows just the two names.
        _webView.loadUrl("file:///android_asset/about/" + asset);
    }

    private String renderAboutHtml() {
        // If the asset cannot be read, the text stays empty and a blank page is shown instead of a
        // crash.
        String html = "";
        try {
            html = readAssetText("about/" + ASSET_ABOUT);
        } catch (IOException ignored) {
        }
        // The version name is escaped before it goes into the HTML. A null version name becomes an
        // empty string.
        return html.replace(PLACEHOLDER_APP_VERSION, escapeHtml(getAppVersionName()))
                .replace(PLACEHOLDER_UPDATE_BADGE_CLASS, _availableUpdateInfo == null ? "" : UPDATE_BADGE_CLASS);
    }

    private String getAppVersionName() {
        try {
            // This uses flag 0 because only versionName is needed.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    private void readInitialUpdateInfo() {
        if (getIntent() == null) {
            return;
        }
        Serializable serialized = getIntent().getSerializableExtra(EXTRA_UPDATE_INFO);
        // The instanceof check rejects a missing or wrongly typed extra. In that case the fields
        // stay null and false.
        if (serialized instanceof AppUpdateInfo) {
            _availableUpdateInfo = (AppUpdateInfo) serialized;
            _availableUpdateForced = getIntent().getBooleanExtra(EXTRA_UPDATE_FORCED, false);
        }
    }

    private boolean isAboutAsset() {
        return ASSET_ABOUT.equals(sanitizeAsset(getIntent() == null ? null : getIntent().getStringExtra(EXTRA_ASSET)));
    }

    /**
     * Reads the whole asset in 4096-byte chunks and decodes it as UTF-8 only at the end, so a
     * multi-byte character split across two chunks still decodes correctly.
     */
    private String readAssetText(String assetPath) throws IOException {
        InputStream input = getAssets().open(assetPath);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toString("UTF-8");
        } finally {
            // The finally block closes the stream even when a read throws.
            input.close();
        }
    }

    private static String escapeHtml(String value) {
        if (value == null) {
            return "";
        }
        // Ampersand must be replaced first. Otherwise "<" would become "&lt;" and then "&amp;lt;".
        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    // Answers unexpected file: requests with an empty response so they cannot be loaded
    private WebResourceResponse blockUnexpectedLocalUrl(String url) {
        // Null lets the WebView load the URL. That applies to a null URL, to resources the policy
        // allows and to every non-file scheme. Only file: URLs that the policy rejects get the
        // empty response.
        if (url == null || isAllowedLocalUrl(url) || !url.startsWith("file:")) {
            return null;
        }
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
    }

    private static boolean isAllowedLocalUrl(String url) {
        return LocalHtmlNavigationPolicy.isAllowedResource(url);
    }

    private void navigateBack() {
        if (_webView != null && _webView.canGoBack()) {
            _webView.goBack();
            return;
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    /**
     * Acts as a whitelist: the result is always one of the two bundled asset names, and null falls
     * back to about.html.
     */
    private static String sanitizeAsset(String asset) {
        return ASSET_LICENSES.equals(asset) ? ASSET_LICENSES : ASSET_ABOUT;
    }
}
