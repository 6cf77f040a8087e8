/*
 * Pure threshold checks for the reader banner: reopen after 20 manual closes, rotate after one
 * close and 30 seconds' stay.
 */
package net.daldania.markor.ad;

/**
 * 阅读页横幅的重新展开与轮换阈值。
 */
public final class ReaderBannerPagingPolicy {

    public static boolean shouldReopenAfterManualClose(int closeCount) {
        return closeCount >= 20;
    }

    public static boolean shouldRotate(int closeCount, long stayedMs) {
        return closeCount >= 1
                && stayedMs >= 30000L;
    }
}
