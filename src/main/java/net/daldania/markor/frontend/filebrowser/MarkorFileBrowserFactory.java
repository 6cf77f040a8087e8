package net.daldania.markor.frontend.filebrowser;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdConfig;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.ad.FeedAdController;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserDialog;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserOptions;

/** The app's defaults for its file browsers. */
public final class MarkorFileBrowserFactory {

    /** Options for a browser of the notebook that reports to listener. */
    public static GsFileBrowserOptions.Options prepareFsViewerOpts(final Context context, final boolean doSelectFolder, final GsFileBrowserOptions.SelectionListener listener) {
        final GsFileBrowserOptions.Options options = new GsFileBrowserOptions.Options();
        options.listener = listener;
        options.doSelectFolder = doSelectFolder;
        options.doSelectFile = !doSelectFolder;
        options.rootFolder = options.startFolder = AppSettings.get(context).getNotebookDirectory();
        options.folderColor = R.color.folder;
        return options;
    }

    /**
     * Applied each time the main notebook browser sets itself up: its list carries the browser
     * feed ad, which follows the current consent and ad suppression.
     */
    public static void updateFsViewerOpts(final GsFileBrowserOptions.Options options, final Context context) {
        if (options.feedAd == null) options.feedAd = new BrowserFeedAd();
    }

    /** Shows a picker dialog under the tag "FilesystemViewerCreator", by which callers dismiss it. */
    public static GsFileBrowserDialog showFileDialog(final GsFileBrowserOptions.SelectionListener listener, final FragmentManager fragmentManager, final Activity activity, final GsFileBrowserOptions.FileFilter filter) {
        final GsFileBrowserOptions.Options options = prepareFsViewerOpts(activity, false, listener);
        options.fileOverallFilter = filter;
        final GsFileBrowserDialog dialog = GsFileBrowserDialog.newInstance(options);
        dialog.show(fragmentManager, "FilesystemViewerCreator");
        return dialog;
    }

    /** The feed ad row of the browser list, one ad at a time. */
    private static final class BrowserFeedAd implements GsFileBrowserOptions.FeedAd {
        private FeedAdController _controller;

        @Override
        public boolean hasConsent(final Context context) {
            return !PrivacyConsentGate.requiresConsent(AppSettings.get(context));
        }

        @Override
        public long disabledUntilMs(final Context context) {
            return AdGraceStore.adDisabledUntil(context, AppSettings.get(context).getBannerDisabledUntilMs());
        }

        @Override
        public void attach(final FrameLayout container, final Runnable unavailable) {
            if (_controller == null) _controller = new FeedAdController(AdConfig.BROWSER_FEED_SLOT_ID);
            _controller.attach(container, unavailable::run);
        }

        @Override
        public void destroy() {
            if (_controller != null) _controller.destroy();
            _controller = null;
        }
    }
}
