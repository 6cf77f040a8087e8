package net.daldania.markor.ad;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class AdGracePolicyTest {
    private static final long DAY = 24L * 60L * 60L * 1000L;

    private long _wallMs = 1_700_000_000_000L;
    private long _elapsedMs = 1_000L;
    private AdGraceState _stored;
    private boolean _failReads;
    private boolean _failWrites;

    private final AdGracePolicy.Clock _clock = new AdGracePolicy.Clock() {
        @Override
        public long wallTimeMs() {
            return _wallMs;
        }

        @Override
        public long elapsedTimeMs() {
            return _elapsedMs;
        }
    };

    private final AdGracePolicy.Storage _storage = new AdGracePolicy.Storage() {
        @Override
        public AdGraceState read() throws IOException {
            if (_failReads) throw new IOException("unreadable");
            return _stored;
        }

        @Override
        public void write(AdGraceState state) throws IOException {
            if (_failWrites) throw new IOException("disk full");
            _stored = state;
        }
    };

    private void advance(long ms) {
        _wallMs += ms;
        _elapsedMs += ms;
    }

    @Test
    public void installAndEachUpgradeSuppressAdsForSevenDays() {
        AdGracePolicy policy = new AdGracePolicy(_clock, _storage);
        assertTrue(policy.beginUserLaunch(42));
        advance(7 * DAY - 1);
        assertTrue(policy.isActive());
        advance(1);
        assertFalse(policy.isActive());

        // A later start of the same version keeps the ended period; an upgrade starts a new one.
        assertFalse(new AdGracePolicy(_clock, _storage).beginUserLaunch(42));
        AdGracePolicy upgraded = new AdGracePolicy(_clock, _storage);
        assertTrue(upgraded.beginUserLaunch(43));
        advance(7 * DAY);
        assertFalse(upgraded.isActive());
    }

    @Test
    public void settingTheClockBackNeitherProlongsNorRestartsTheGrace() {
        AdGracePolicy policy = new AdGracePolicy(_clock, _storage);
        assertTrue(policy.beginUserLaunch(42));
        advance(3 * DAY);
        _wallMs -= 2 * DAY;
        // Four more days of uptime end the period although the wall clock only shows day five.
        advance(4 * DAY);
        assertFalse(policy.isActive());

        // After a reboot with the clock still set back, the saved observation keeps it ended.
        _wallMs -= 5 * DAY;
        _elapsedMs = 10L;
        assertFalse(new AdGracePolicy(_clock, _storage).beginUserLaunch(42));
    }

    @Test
    public void unreadableStateUnsavedStateOrAnUnknownVersionKeepAdsSuppressed() {
        assertTrue(new AdGracePolicy(_clock, _storage).beginUserLaunch(-1));

        _failReads = true;
        AdGracePolicy unreadable = new AdGracePolicy(_clock, _storage);
        advance(8 * DAY);
        assertTrue(unreadable.beginUserLaunch(42));
        _failReads = false;

        _failWrites = true;
        AdGracePolicy unsaved = new AdGracePolicy(_clock, _storage);
        assertTrue(unsaved.beginUserLaunch(42));
        advance(8 * DAY);
        assertTrue(unsaved.isActive());
        // Saves are retried once a minute; once the expired state is saved, ads may show.
        _failWrites = false;
        advance(60_000L);
        assertFalse(unsaved.isActive());
    }
}
