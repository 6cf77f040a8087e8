package android.print;

/**
 * App-owned helper placed in the framework's package, because the public SDK hides the
 * constructors of the print adapter's result callbacks. It turns plain listeners into those
 * callbacks, so an app can drive a PrintDocumentAdapter itself (as ReaderExportSession does to
 * write a PDF without the system print dialog).
 */
public final class PrintDocumentAdapterCallbacks {
    public interface LayoutListener {
        void onFinished(PrintDocumentInfo info, boolean changed);

        void onFailed(CharSequence error);

        void onCancelled();
    }

    public interface WriteListener {
        void onFinished(PageRange[] pages);

        void onFailed(CharSequence error);

        void onCancelled();
    }

    private PrintDocumentAdapterCallbacks() {
    }

    public static PrintDocumentAdapter.LayoutResultCallback layout(final LayoutListener listener) {
        return new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(final PrintDocumentInfo info, final boolean changed) {
                listener.onFinished(info, changed);
            }

            @Override
            public void onLayoutFailed(final CharSequence error) {
                listener.onFailed(error);
            }

            @Override
            public void onLayoutCancelled() {
                listener.onCancelled();
            }
        };
    }

    public static PrintDocumentAdapter.WriteResultCallback write(final WriteListener listener) {
        return new PrintDocumentAdapter.WriteResultCallback() {
            @Override
            public void onWriteFinished(final PageRange[] pages) {
                listener.onFinished(pages);
            }

            @Override
            public void onWriteFailed(final CharSequence error) {
                listener.onFailed(error);
            }

            @Override
            public void onWriteCancelled() {
                listener.onCancelled();
            }
        };
    }
}
