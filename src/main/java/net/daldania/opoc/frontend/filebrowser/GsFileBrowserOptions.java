package net.daldania.opoc.frontend.filebrowser;

import android.content.Context;
import android.widget.FrameLayout;

import java.io.File;

/**
 * Configuration of a file browser (fragment or dialog) and the callbacks it reports to.
 */
public class GsFileBrowserOptions {

    /** Decides whether a file is listed. Folders are always listed, so they stay reachable. */
    public interface FileFilter {
        boolean accept(Context context, File file);
    }

    /**
     * Callbacks of a browser. The request is the tag of the browser that reports, so one
     * listener can tell several apart.
     */
    public interface SelectionListener {
        void onFsViewerSelected(String request, File file, Integer lineNumber);

        void onFsViewerMultiSelected(String request, File... files);

        void onFsViewerCancel(String request);

        /** Called when a browser is set up with these options; the listener may change them. */
        void onFsViewerConfig(Options options);

        /** Called after the listing or the selection changed. */
        void onFsViewerDoUiUpdate(GsFileBrowserListAdapter adapter);

        void onFsViewerNeutralButtonPressed(File currentFolder);

        /** The string resource of an action offered for the folder, or 0 for none. */
        int getFsViewerFolderAction(File folder);

        void onFsViewerFolderAction(File folder);

        boolean isFsViewerItemVisible(File file);

        void onFsViewerFolderLoad(File folder);

        /** Called after the browser created, renamed, moved or deleted files. */
        void onFsViewerFilesChanged();
    }

    public static class SelectionListenerAdapter implements SelectionListener {
        @Override
        public void onFsViewerSelected(String request, File file, Integer lineNumber) {
        }

        @Override
        public void onFsViewerMultiSelected(String request, File... files) {
        }

        @Override
        public void onFsViewerCancel(String request) {
        }

        @Override
        public void onFsViewerConfig(Options options) {
        }

        @Override
        public void onFsViewerDoUiUpdate(GsFileBrowserListAdapter adapter) {
        }

        @Override
        public void onFsViewerNeutralButtonPressed(File currentFolder) {
        }

        @Override
        public int getFsViewerFolderAction(File folder) {
            return 0;
        }

        @Override
        public void onFsViewerFolderAction(File folder) {
        }

        @Override
        public boolean isFsViewerItemVisible(File file) {
            return true;
        }

        @Override
        public void onFsViewerFolderLoad(File folder) {
        }

        @Override
        public void onFsViewerFilesChanged() {
        }
    }

    /**
     * An advertisement row the app may place in the listing. The browser asks it for the current
     * consent and suppression state and hands it the row's container.
     */
    public interface FeedAd {
        boolean hasConsent(Context context);

        long disabledUntilMs(Context context);

        /** Fills the container; unavailable runs when no ad can be shown. */
        void attach(FrameLayout container, Runnable unavailable);

        void destroy();
    }

    public static class Options {
        public SelectionListener listener;
        public FeedAd feedAd;

        public File rootFolder;
        public File startFolder;
        /** Navigation never leaves rootFolder. */
        public boolean restrictNavigationToRoot;
        public FileFilter fileOverallFilter;

        public boolean doSelectFile = true;
        public boolean doSelectFolder;
        public boolean doSelectMultiple;
        /** A dialog closes after it reported a selection. */
        public boolean dismissAfterCallback = true;

        /** String resources; 0 leaves the element out. */
        public int titleText;
        public int searchHint;
        public int locationText;
        public int neutralButtonText;
        /** Color resources. */
        public int titleTextColor;
        public int folderColor;
        /** Horizontal padding of the list items in dp. */
        public int itemSidePadding = 16;

        public boolean okButtonEnable = true;
        public boolean cancelButtonEnable = true;
        public boolean homeButtonEnable = true;
        public boolean newDirButtonEnable = true;
        public boolean fullScreenMode;
        /** Denser rows for the notebook. */
        public boolean compactNotebookMode;
        /** Item descriptions show the modification time instead of the parent folder. */
        public boolean descModtimeInsteadOfParent;
        /** Each item has a button that opens its actions. */
        public boolean showItemActions;
    }
}
