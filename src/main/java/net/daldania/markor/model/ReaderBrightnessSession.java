/*
 * Tracks reader brightness for one session. Until customize is called, the displayed percent
 * follows the given saturation; afterwards it stays at the user's value. Both are clamped to
 * 10..100, so 5 becomes 10 and 150 becomes 100.
 */
package net.daldania.markor.model;

public final class ReaderBrightnessSession {
    public static final int MIN_PERCENT = 10;
    public static final int MAX_PERCENT = 100;
    public static final int DEFAULT_PERCENT = 60;

    private boolean _customized;
    private int _customPercent = DEFAULT_PERCENT;

    public boolean isCustomized() {
        return _customized;
    }

    public int getDisplayPercent(int saturationPercent) {
        return _customized ? _customPercent : normalizePercent(saturationPercent);
    }

    public void customize(int percent) {
        _customPercent = normalizePercent(percent);
        _customized = true;
    }

    public static int normalizePercent(int percent) {
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, percent));
    }
}
