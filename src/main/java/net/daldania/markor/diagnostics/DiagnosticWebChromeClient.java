package net.daldania.markor.diagnostics;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Hands a WebView's console messages to DiagnosticWebErrors. Each WebView gets its own client,
 * so the client stands for its WebView in DiagnosticWebErrors' per-view bookkeeping. Each loaded
 * page is armed with the error capture script, which reports through the console.
 */
public class DiagnosticWebChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress == 100) DiagnosticWebErrors.arm(view);
        super.onProgressChanged(view, newProgress);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return DiagnosticWebErrors.console(consoleMessage, this) || super.onConsoleMessage(consoleMessage);
    }
}
