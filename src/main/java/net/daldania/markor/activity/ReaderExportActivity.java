/*
 * Runs a document export to images or PDF and shows a control panel for the export step the
 * session is in. One session object holds all export state and outlives configuration changes: the
 * old activity hands it over through the retained non-configuration instance, and onCreate either
 * takes it back, gives up when a saved bundle arrives without it, or builds a new one from intent
 * extras. The session calls render through its listener on every change, and render rebuilds the
 * controls from scratch for the current state. When the export completes, a list of results with
 * checkboxes fills session.selected, which share and gallery save read. Gallery save runs on
 * session.io and posts its outcome back through session.main.
 */
package net.daldania.markor.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.Document;

public class ReaderExportActivity extends MarkorBaseActivity {
    /**
     * Holds all export progress and options. The view fields below belong to one activity
     * instance, while this object is passed to the next instance on recreation.
     */
    private ReaderExportSession session;
    private LinearLayout controls;
    private FrameLayout canvas;
    private TextView status;
    private ListView list;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Non-null only when a previous instance was destroyed for a configuration change and
        // returned the session from onRetainCustomNonConfigurationInstance.
        session = (ReaderExportSession) getLastCustomNonConfigurationInstance();
        if (session == null) {
            // A saved bundle with no retained session means the in-memory export is gone and
            // cannot be resumed, so the user is told and the activity closes.
            if (b != null) {
                PaperNotice.makeText(this, R.string.export_interrupted, 1).show();
                finish();
                return;
            }
            // The document extra is required. Width defaults to the screen width in pixels, zoom
            // to 100 and pdf to false.
            Document d = (Document) getIntent().getSerializableExtra("EXTRA_DOCUMENT");
            if (d == null) {
                finish();
                return;
            }
            session = new ReaderExportSession(this, new ReaderExportModels.Request(
                    d,
                    getIntent().getIntExtra("width", getResources().getDisplayMetrics().widthPixels),
                    getIntent().getIntExtra("zoom", 100),
                    getIntent().getBooleanExtra("pdf", false)));
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(12), dp(8), dp(12), dp(8));
        root.setBackgroundColor(AppThemeColors.color(this, R.color.app_paper));
        status = new TextView(this);
        status.setTextColor(AppThemeColors.color(this, R.color.primary_text));
        status.setTextSize(17);
        root.addView(status);
        ScrollView scroll = new ScrollView(this);
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(controls);
        // Height 0 with weight 1 lets the scroll area split leftover height with the result list
        // (weight 2), while the canvas keeps a fixed height.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        canvas = new FrameLayout(this);
        // Clipping is disabled and the canvas is shifted left by the same 12dp as the root's side
        // padding, so the WebView starts at the screen edge and can extend past the padding
        // without being cut.
        root.setClipChildren(false);
        root.setClipToPadding(false);
        canvas.setClipChildren(false);
        canvas.setTranslationX(-dp(12));
        root.addView(canvas, new LinearLayout.LayoutParams(-1, session.viewport));
        list = new ListView(this);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 2));
        list.setVisibility(View.GONE);
        setContentView(root);
        // render checks for a null session.web and calls attach to get one, so attach supplies the
        // WebView and must run before it is added to the canvas.
        session.attach(this, this::render);
        canvas.addView(session.web, new FrameLayout.LayoutParams(session.width, session.viewport));
        // Preparation starts only for a session still loading with no HTML. A retained session
        // keeps its progress and is not prepared again.
        if (session.html == null && session.state == ReaderExportSession.State.LOADING) {
            session.prepare();
        }
        render();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The value returned here is what getLastCustomNonConfigurationInstance gives the next
        // instance in onCreate.
        return session;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session != null) {
            session.resume();
        }
    }

    @Override
    protected void onPause() {
        if (session != null) {
            session.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (session != null) {
            // During a configuration change only this activity's hold on the session is released
            // so the next instance can attach. Otherwise the session is closed for good.
            if (isChangingConfigurations()) {
                session.detach();
            } else {
                session.close();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Leaving an unfinished export needs confirmation, because finishing leads to onDestroy
        // closing the session.
        if (session == null || session.state == ReaderExportSession.State.COMPLETE) {
            finish();
        } else {
            new AlertDialog.Builder(this).setMessage(R.string.export_cancel_question)
                    .setPositiveButton(R.string.cancel, (d, n) -> finish())
                    .setNegativeButton(R.string.export_stay, null).show();
        }
    }

    /**
     * Rebuilds the whole panel each call. The controls check skips calls that arrive before
     * onCreate has built the views, and the finishing check skips them while the activity is
     * closing.
     */
    private void render() {
        if (controls == null || isFinishing()) {
            return;
        }
        // After detach the session has no WebView. Attaching again recreates it, and it is put
        // back into the canvas at the session's size.
        if (session.web == null) {
            session.attach(this, this::render);
            canvas.addView(session.web, new FrameLayout.LayoutParams(session.width, session.viewport));
        }
        controls.removeAllViews();
        // In the COMPLETE state the rendering canvas is hidden and the result list is shown in its
        // place.
        boolean result = session.state == ReaderExportSession.State.COMPLETE;
        canvas.setVisibility(result ? View.GONE : View.VISIBLE);
        list.setVisibility(result ? View.VISIBLE : View.GONE);
        status.setText(getString(R.string.export_title) + " · " + session.document.title);
        switch (session.state) {
            case LOADING:
            case CHECKING:
                text(getString(R.string.export_checking));
                break;
            case ISSUES:
                text(getString(R.string.export_issues));
                button(R.string.export_recheck, () -> session.retry());
                Button continueButton = button(R.string.export_continue, () -> session.acceptIssues());
                // When session.blocking() reports a blocking issue, continuing is disabled and the
                // button is dimmed to 45% opacity, leaving recheck or PDF as the ways forward.
                continueButton.setEnabled(!session.blocking());
                continueButton.setAlpha(session.blocking() ? 0.45f : 1.0f);
                if (!session.pdf) {
                    button(R.string.export_pdf, () -> session.asPdf());
                }
                for (int i = 0; i < session.issues.size(); i++) {
                    ReaderExportModels.ResourceIssue issue = session.issues.get(i);
                    text((i + 1) + ". " + issueName(issue.kind) + " — " + issue.detail);
                }
                break;
            case OPTIONS: {
                text(getString(R.string.export_style));
                CheckBox white = new CheckBox(this);
                white.setTextColor(AppThemeColors.color(this, R.color.primary_text));
                white.setText(R.string.export_white);
                white.setChecked(session.white);
                controls.addView(white);
                // The listener is attached after setChecked so the initial value does not call
                // back into the session.
                white.setOnCheckedChangeListener((v, c) -> session.white(c));
                button(R.string.export_generate, () -> session.generate());
                if (!session.pdf) {
                    CheckBox split = new CheckBox(this);
                    split.setTextColor(AppThemeColors.color(this, R.color.primary_text));
                    split.setText(R.string.export_split);
                    split.setChecked(session.split);
                    controls.addView(split);
                    // When the plan requires splitting, the checkbox cannot be changed and a note
                    // explains the single-image limit.
                    split.setEnabled(!session.plan.splitRequired);
                    split.setOnCheckedChangeListener((v, c) -> session.split(c));
                    if (session.plan.splitRequired) {
                        text(getString(R.string.export_single_image_limit));
                    }
                    // Lists each planned page's pixel size numbered from 1, so the user sees the
                    // output before generating.
                    text(getString(R.string.export_dimensions, session.plan.pages.size()));
                    for (int i = 0; i < session.plan.pages.size(); i++) {
                        ReaderExportPlan.Page page = session.plan.pages.get(i);
                        text((i + 1) + ". " + page.width + " × " + page.height() + " px");
                    }
                } else {
                    text(getString(R.string.export_pdf_settings));
                }
                break;
            }
            case GENERATING:
                // results.size() + 1 is the page being produced now. For example, with 2 of 5
                // pages done the text reads page 3 of 5.
                text(session.pdf ? getString(R.string.reader_export_pdf_preparing)
                        : getString(R.string.export_progress, session.results.size() + 1, session.plan.pages.size()));
                break;
            case FAILED:
                text(getString(R.string.export_failed) + "\n" + failureName(session.error));
                button(R.string.export_retry, () -> session.retry());
                if (!session.pdf) {
                    // Sets split directly on the session and retries, so the next attempt uses
                    // split pages.
                    button(R.string.export_use_split, () -> {
                        session.split = true;
                        session.retry();
                    });
                    button(R.string.export_pdf, () -> session.asPdf());
                }
                break;
            case COMPLETE:
                ReaderExportModels.Result r = session.result;
                text(getString(r.partial ? R.string.export_complete_partial : R.string.export_complete, r.files.size()));
                // Marks every result index as selected, then re-renders so the new adapter shows
                // every box checked.
                button(R.string.export_select_all, () -> {
                    for (int i = 0; i < session.results.size(); i++) {
                        session.selected.add(i);
                    }
                    render();
                });
                button(R.string.export_share, this::share);
                if (!session.pdf) {
                    button(R.string.export_gallery, this::save);
                }
                // A fresh adapter on each render binds the checkboxes to the current selection.
                list.setAdapter(new ResultAdapter());
                break;
        }
        // Both labels go through onBackPressed, so the cancel confirmation applies whenever the
        // export is not complete.
        button(result ? R.string.close : R.string.cancel, this::onBackPressed);
        // While a gallery save runs, every direct child of controls is disabled, including close
        // and cancel. This step runs after all controls are added so none are missed. List rows
        // are not affected.
        if (session.saving) {
            text(getString(R.string.export_saving));
            for (int i = 0; i < controls.getChildCount(); i++) {
                controls.getChildAt(i).setEnabled(false);
            }
        }
    }

    /**
     * Maps issue kind codes to localized names. Any code not listed here falls back to the timeout
     * text.
     */
    private String issueName(String value) {
        switch (value) {
            case "formula":
                return getString(R.string.export_issue_formula);
            case "image":
                return getString(R.string.export_issue_image);
            case "diagram":
                return getString(R.string.export_issue_diagram);
            case "font":
                return getString(R.string.export_issue_font);
            case "animation":
                return getString(R.string.export_issue_animation);
            case "width":
                return getString(R.string.export_issue_width);
            default:
                return getString(R.string.export_issue_timeout);
        }
    }

    /**
     * Maps failure codes to localized names. Any code not listed here falls back to the generic
     * render failure text.
     */
    private String failureName(String value) {
        switch (value) {
            case "memory":
                return getString(R.string.export_fail_memory);
            case "write":
                return getString(R.string.export_fail_write);
            case "boundary":
                return getString(R.string.export_fail_boundary);
            case "source":
                return getString(R.string.export_fail_source);
            default:
                return getString(R.string.export_fail_render);
        }
    }

    private void text(String s) {
        TextView view = new TextView(this);
        view.setTextColor(AppThemeColors.color(this, R.color.primary_text));
        view.setText(s);
        view.setTextSize(15);
        view.setPadding(0, dp(6), 0, dp(6));
        controls.addView(view);
    }

    /**
     * The button is returned so a caller can change it further, as the ISSUES state does with the
     * continue button.
     */
    private Button button(int resource, Runnable action) {
        Button button = new Button(this);
        button.setText(resource);
        button.setTextColor(AppThemeColors.color(this, R.color.primary_text));
        button.setBackgroundTintList(ColorStateList.valueOf(AppThemeColors.resolve(this, R.attr.mdColorSurface)));
        button.setAllCaps(false);
        button.setOnClickListener(v -> action.run());
        controls.addView(button, new LinearLayout.LayoutParams(-1, -2));
        return button;
    }

    /**
     * Collects selected files in the order of session.results, not the order they were checked.
     */
    private List selection() {
        List<File> selected = new ArrayList<>();
        for (int i = 0; i < session.results.size(); i++) {
            if (session.selected.contains(i)) {
                selected.add(session.results.get(i));
            }
        }
        return selected;
    }

    /**
     * The authority is the package name plus ".provider", which must match a FileProvider declared
     * for the app, or getUriForFile throws.
     */
    private Uri uri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
    }

    private void share() {
        shareFiles(selection());
    }

    /**
     * An empty selection shows a notice instead of opening a chooser with nothing to send.
     */
    private void shareFiles(List files) {
        if (files.isEmpty()) {
            PaperNotice.makeText(this, R.string.export_select_first, 0).show();
            return;
        }
        try {
            List<Uri> uris = new ArrayList<>();
            for (Object property : files) {
                File file = (File) property;
                uris.add(uri(file));
            }
            // One file uses ACTION_SEND with a single stream URI. Several use ACTION_SEND_MULTIPLE
            // with a URI list. The MIME type comes from the session's result.
            Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType(session.result.mimeType);
            if (uris.size() == 1) {
                intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            } else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
            }
            // Every URI is also placed in ClipData, so the read permission flag covers each file,
            // not only the first.
            ClipData clip = ClipData.newUri(getContentResolver(), session.document.title, uris.get(0));
            for (int i = 1; i < uris.size(); i++) {
                clip.addItem(new ClipData.Item(uris.get(i)));
            }
            intent.setClipData(clip);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.export_share)));
        } catch (Exception e) {
            Diagnostics.failure("export", "reader_export", "share_intent", e);
            new AlertDialog.Builder(this).setMessage(R.string.export_share_failed)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    private void save() {
        // Ignores repeat taps while a save is already running.
        if (session.saving) {
            return;
        }
        // Only API levels 23 to 28 need the runtime write permission for the gallery. Request code
        // 401 is handled in onRequestPermissionsResult, which calls save again once the permission
        // is granted.
        if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 401);
            return;
        }
        List taskFiles = selection();
        if (taskFiles.isEmpty()) {
            PaperNotice.makeText(this, R.string.export_select_first, 0).show();
            return;
        }
        // Sets the flag and re-renders before starting the background work, so the controls are
        // disabled right away.
        session.saving = true;
        render();
        // The session is captured so the background task keeps working with it even if this
        // activity is recreated. The listener is read only at the end, so the activity attached at
        // that moment gets the update.
        final ReaderExportSession currentSession = session;
        currentSession.io.execute(() -> {
            int failed = 0;
            for (Object property : taskFiles) {
                File source = (File) property;
                // Files already saved by name are skipped, so saving again writes no duplicates.
                // Skipped files count as neither new saves nor failures.
                if (currentSession.saved.contains(source.getName())) continue;
                // Once the session is no longer active, the remaining files count as failures and
                // are not written.
                if (!currentSession.active || !GeneratedPngExporter.saveFileToGallery(currentSession.app, source)) {
                    failed++;
                } else {
                    currentSession.saved.add(source.getName());
                }
            }
            int failedCount = failed;
            // The result is posted to the main thread and shown with the application context,
            // because the activity that started the save may be gone. The notice reports the total
            // saved across all runs and the failures of this run only.
            currentSession.main.post(() -> {
                currentSession.saving = false;
                ReaderExportSession.Listener activeListener = currentSession.listener;
                if (activeListener != null) {
                    activeListener.changed();
                }
                Context application = currentSession.app;
                PaperNotice.makeText(application, application.getString(R.string.export_gallery_result, currentSession.saved.size(), failedCount),
                        1).show();
            });
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // 401 is the request code used by save.
        if (code == 401) {
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                save();
            } else {
                new AlertDialog.Builder(this).setMessage(R.string.export_gallery_permission)
                        .setPositiveButton(R.string.settings, (d, n) -> startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))))
                        .setNegativeButton(R.string.cancel, null).show();
            }
        }
    }

    /**
     * A PDF opens in an external viewer, and if no app can open it the file is offered for sharing
     * instead. An image is shown in a zoomable WebView inside a dialog.
     */
    private void preview(File file) {
        if (session.pdf) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri(file), "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            } catch (Exception browser) {
                shareFiles(Collections.singletonList(file));
            }
            return;
        }
        WebView previewWeb = new WebView(this);
        previewWeb.getSettings().setBuiltInZoomControls(true);
        previewWeb.getSettings().setDisplayZoomControls(false);
        previewWeb.getSettings().setUseWideViewPort(true);
        previewWeb.getSettings().setLoadWithOverviewMode(true);
        previewWeb.getSettings().setAllowFileAccess(true);
        // The file URL goes inside a single-quoted HTML attribute, so & and ' are escaped to keep
        // the markup intact.
        String source = Uri.fromFile(file).toString().replace("&", "&amp;").replace("'", "&#39;");
        // The base URL is the file's folder with a trailing slash, and file access is turned on so
        // the file: image can load.
        previewWeb.loadDataWithBaseURL(Uri.fromFile(file.getParentFile()).toString() + "/",
                "<meta name='viewport' content='width=device-width,initial-scale=1'>" +
                        "<img style='width:100%' src='" + source + "'>", "text/html", "utf-8", null);
        Dialog viewer = new AlertDialog.Builder(this).setTitle(file.getName()).setView(previewWeb)
                .setPositiveButton(R.string.close, null).create();
        // The WebView is destroyed when the dialog closes, whether by button or by cancel.
        viewer.setOnDismissListener(canceled -> previewWeb.destroy());
        viewer.show();
    }

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, 12dp becomes 33px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private class ResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return session.results.size();
        }

        @Override
        public Object getItem(int position) {
            return session.results.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View old, ViewGroup parent) {
            // A reused row is cleared and gets a new checkbox, so no listener bound to an older
            // position stays attached.
            LinearLayout row = old instanceof LinearLayout ? (LinearLayout) old : new LinearLayout(ReaderExportActivity.this);
            row.removeAllViews();
            row.setOrientation(LinearLayout.VERTICAL);
            File file = session.results.get(position);
            CheckBox checkbox = new CheckBox(ReaderExportActivity.this);
            checkbox.setTextColor(AppThemeColors.color(ReaderExportActivity.this, R.color.primary_text));
            checkbox.setText(file.getName());
            checkbox.setChecked(session.selected.contains(position));
            // Changes the shared selection in place without re-rendering. share and save read it
            // when they run.
            checkbox.setOnCheckedChangeListener((v, c) -> {
                if (c) {
                    session.selected.add(position);
                } else {
                    session.selected.remove(position);
                }
            });
            row.addView(checkbox);
            ImageView image = new ImageView(ReaderExportActivity.this);
            image.setContentDescription(getString(session.pdf ? R.string.export_preview_pdf : R.string.export_preview, position + 1));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(image, new LinearLayout.LayoutParams(-1, dp(session.pdf ? 48 : 140)));
            image.setOnClickListener(v -> preview(file));
            // Thumbnails are decoded on the io executor to keep file reads and decoding off the
            // main thread.
            if (!session.pdf) {
                session.io.execute(() -> {
                    // Downsample the thumbnail until it fits within 384x512
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), options);
                    options.inSampleSize = 1;
                    // Doubles the sample size until both scaled sides fit. For example, a
                    // 1080×4000 image tries 1, 2, 4 and then stops at 8, where 4000/8 = 500 ≤ 512
                    // and 1080/8 = 135 ≤ 384, so it decodes at about 135×500.
                    while (options.outWidth / options.inSampleSize > 384 || options.outHeight / options.inSampleSize > 512) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                    // The bitmap is handed back to the main thread because views may only be
                    // changed there.
                    session.main.post(() -> image.setImageBitmap(bitmap));
                });
            } else {
                // PDF rows show a stock icon in a shorter 48dp row instead of a decoded thumbnail.
                image.setImageResource(android.R.drawable.ic_menu_view);
            }
            return row;
        }
    }
}
