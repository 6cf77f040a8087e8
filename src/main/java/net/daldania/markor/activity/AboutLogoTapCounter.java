package net.daldania.markor.activity;

import java.util.ArrayDeque;

/**
 * Counts taps on the about page logo. A run of requiredTaps taps within windowMs reports true once
 * and starts counting anew.
 */
final class AboutLogoTapCounter {
    private final int _requiredTaps;
    private final long _windowMs;
    private final ArrayDeque<Long> _taps = new ArrayDeque<>();

    AboutLogoTapCounter(int requiredTaps, long windowMs) {
        _requiredTaps = requiredTaps;
        _windowMs = windowMs;
    }

    /**
     * Taps older than the window are forgotten, so a long gap restarts the count. A clock that went
     * backwards also forgets every earlier tap.
     */
    boolean recordTap(long nowMs) {
        if (!_taps.isEmpty() && nowMs < _taps.peekLast()) {
            _taps.clear();
        }
        while (!_taps.isEmpty() && nowMs - _taps.peekFirst() > _windowMs) {
            _taps.removeFirst();
        }
        _taps.addLast(nowMs);
        if (_taps.size() >= _requiredTaps) {
            _taps.clear();
            return true;
        }
        return false;
    }
}
