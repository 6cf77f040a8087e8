package net.daldania.markor.diagnostics;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Hands a WebView's console messages to DiagnosticWebErrors. Each WebView gets its own client,
 * so the client stands for its WebView in DiagnosticWebErrors' per-view bookkeeping.
 */
public class DiagnosticWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return DiagnosticWebErrors.console(consoleMessage, this) || super.onConsoleMessage(consoleMessage);
    }
}
