/*
 * Decides whether the privacy-policy consent screen must be shown and when storage permission
 * requests should fire. Every decision is a pure function of the stored accepted version, the SDK
 * level and flags the caller passes in. createGateIntent wraps the intended destination intent as
 * an extra on an intent for the consent activity. It copies the destination's URIs onto the gate
 * intent and adds read or write grants only where this process holds them. After consent,
 * getWrappedDestination recovers the destination and startActivityWithHeldReadGrant launches it
 * with grants cut down to those still held.
 */
package net.daldania.markor.privacy;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import net.daldania.markor.activity.MainActivity;
import net.daldania.markor.activity.PrivacyConsentActivity;
import net.daldania.markor.model.AppSettings;

public final class PrivacyConsentGate {
    public static final String EXTRA_WRAPPED_DESTINATION = "net.daldania.markor.extra.WRAPPED_DESTINATION";
    /**
     * Compared by exact string equality with the stored accepted version, so changing this value
     * makes every earlier acceptance require consent again.
     */
    public static final String CURRENT_POLICY_VERSION = "2026-11-05";
    public static final String MAIN_DESTINATION_CLASS_NAME = "net.daldania.markor.activity.MainActivity";

    /**
     * Only the current version is trimmed, and only for the blank test. The comparison is exact,
     * so an accepted " v1" against a current "v1" still requires consent.
     */
    public static boolean requiresConsent(final String acceptedPolicyVersion, final String currentPolicyVersion) {
        return currentPolicyVersion == null
                || currentPolicyVersion.trim().isEmpty()
                || acceptedPolicyVersion == null
                || !currentPolicyVersion.equals(acceptedPolicyVersion);
    }

    public static boolean requiresConsent(final AppSettings appSettings) {
        return appSettings == null || requiresConsent(appSettings.getAcceptedPrivacyPolicyVersion(), CURRENT_POLICY_VERSION);
    }

    /**
     * Null or empty permission arrays always yield false; otherwise the result follows
     * legacyStoragePermissionMissing.
     */
    public static boolean shouldRequestStartupLegacyStoragePermission(
            final String[] permissionsToRequest,
            final boolean legacyStoragePermissionMissing) {
        return permissionsToRequest != null
                && permissionsToRequest.length > 0
                && legacyStoragePermissionMissing;
    }

    /**
     * Same as the two-argument form, but false whenever the caller reports that the startup
     * request was already made.
     */
    public static boolean shouldRequestStartupLegacyStoragePermission(
            final String[] permissionsToRequest,
            final boolean legacyStoragePermissionMissing,
            final boolean hasAlreadyRequestedStartupLegacyStoragePermission) {
        return !hasAlreadyRequestedStartupLegacyStoragePermission
                && shouldRequestStartupLegacyStoragePermission(permissionsToRequest, legacyStoragePermissionMissing);
    }

    /**
     * All four conditions must hold, so for example sdkInt 29 always gives false, whatever the
     * other flags are.
     */
    public static boolean shouldRequestAllFilesAccessPermission(
            final boolean hasRequestedInitialPermissions,
            final boolean allFilesAccessGranted,
            final int sdkInt,
            final boolean hasDismissedAllFilesAccessPermission) {
        return sdkInt >= Build.VERSION_CODES.R
                && hasRequestedInitialPermissions
                && !allFilesAccessGranted
                && !hasDismissedAllFilesAccessPermission;
    }

    /**
     * Unlike shouldRequestAllFilesAccessPermission, this ignores whether initial permissions were
     * requested or the prompt was dismissed.
     */
    public static boolean shouldRequestStartupAllFilesAccessPermission(
            final int sdkInt,
            final boolean allFilesAccessGranted) {
        return sdkInt >= Build.VERSION_CODES.R && !allFilesAccessGranted;
    }

    public static boolean shouldRequestStartupAllFilesAccessPermission(
            final int sdkInt,
            final boolean allFilesAccessGranted,
            final boolean hasAlreadyRequestedStartupAllFilesAccessPermission) {
        return !hasAlreadyRequestedStartupAllFilesAccessPermission
                && shouldRequestStartupAllFilesAccessPermission(sdkInt, allFilesAccessGranted);
    }

    /**
     * Asks again at file open only below API R and only after the startup request was made. Write
     * access further needs API P or lower, so a write open on API 29 gives false while a read open
     * on API 29 can give true.
     */
    public static boolean shouldRequestFileOpenLegacyStoragePermission(
            final String[] permissionsToRequest,
            final boolean legacyStoragePermissionMissing,
            final boolean hasOpenedFileUri,
            final boolean hasRequestedStartupLegacyStoragePermission,
            final boolean isWriteAccessLevel,
            final int sdkInt) {
        return shouldRequestStartupLegacyStoragePermission(permissionsToRequest, legacyStoragePermissionMissing)
                && hasOpenedFileUri
                && sdkInt < Build.VERSION_CODES.R
                && hasRequestedStartupLegacyStoragePermission
                && (!isWriteAccessLevel || sdkInt <= Build.VERSION_CODES.P);
    }

    /**
     * Without a Context the gate intent is addressed by package and class name. A null destination
     * yields a bare gate intent with no extra and no grants.
     */
    public static Intent createGateIntent(final Context context, final Intent destinationIntent) {
        final Intent gateIntent = context != null
                ? new Intent(context, PrivacyConsentActivity.class)
                : new Intent().setClassName("net.daldania.markor", PrivacyConsentActivity.class.getName());
        if (destinationIntent != null) {
            carryReadGrantToGateIntent(context, gateIntent, destinationIntent);
            gateIntent.putExtra(EXTRA_WRAPPED_DESTINATION, destinationIntent);
        }
        return gateIntent;
    }

    public static Intent createMainDestinationIntent(final Context context) {
        return context != null
                ? new Intent(context, MainActivity.class)
                : new Intent().setClassName("net.daldania.markor", MAIN_DESTINATION_CLASS_NAME);
    }

    /**
     * Read is granted only if every content URI in data, EXTRA_STREAM and the clip items is held
     * for read. Write also requires the destination itself to carry the write flag. An existing
     * clip is reused; otherwise the data URI is wrapped as a single raw-URI clip, so the grant
     * flags have a URI to apply to.
     */
    private static void carryReadGrantToGateIntent(Context context, Intent gateIntent,
                                                   Intent destination) {
        final Uri data = destination.getData();
        final ClipData clipData = destination.getClipData();
        if (data == null && clipData == null) {
            return;
        }
        if (hasOnlyHeldReadUris(context, destination)) {
            gateIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if ((destination.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0
                && hasOnlyHeldUris(context, destination, Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            gateIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (clipData != null) {
            gateIntent.setClipData(clipData);
            return;
        }
        gateIntent.setClipData(ClipData.newRawUri("open-document", data));
    }

    /** Whether this process currently holds a grant with {@code modeFlags} for {@code uri} (non-content URIs pass). */
    private static boolean holdsUri(Context context, Uri uri, int modeFlags) {
        // A null URI or any non-content scheme counts as held. A content URI with a null Context
        // counts as not held.
        return uri == null
                || !ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())
                || (context != null && context.checkUriPermission(
                uri, android.os.Process.myPid(), android.os.Process.myUid(), modeFlags)
                == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Checks data, then the EXTRA_STREAM extra, then each clip item, and stops at the first
     * content URI not held for modeFlags. An intent carrying no URIs passes.
     */
    private static boolean hasOnlyHeldUris(Context context, Intent intent, int modeFlags) {
        if (!holdsUri(context, intent.getData(), modeFlags)) return false;
        if (!holdsUri(context, intent.getParcelableExtra(Intent.EXTRA_STREAM), modeFlags)) return false;
        final ClipData clipData = intent.getClipData();
        if (clipData != null) {
            for (int i = 0; i < clipData.getItemCount(); i++) {
                if (!holdsUri(context, clipData.getItemAt(i).getUri(), modeFlags)) return false;
            }
        }
        return true;
    }

    private static boolean hasOnlyHeldReadUris(Context context, Intent intent) {
        return hasOnlyHeldUris(context, intent, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Keeps only those grant flags whose URIs this process still holds; if the start is refused,
     * retries once without any grant flags.
     */
    public static void startActivityWithHeldReadGrant(Context context, Intent destination) {
        // Each grant bit survives only if it was already set and every URI is held in that mode;
        // other flags are kept. Example: READ|WRITE|NEW_TASK with read held but write not becomes
        // READ|NEW_TASK.
        final int requested = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        destination.setFlags(heldGrantFlags(
                destination.getFlags(),
                hasOnlyHeldReadUris(context, destination),
                hasOnlyHeldUris(context, destination, Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                | (destination.getFlags() & ~requested));
        try {
            context.startActivity(destination);
        } catch (SecurityException exception) {
            // A refusal with no grant bits set is rethrown. Otherwise the start is retried once
            // with both grant bits cleared, and a second SecurityException propagates.
            if ((destination.getFlags() & requested) == 0) {
                throw exception;
            }
            destination.setFlags(destination.getFlags() & ~requested);
            context.startActivity(destination);
        }
    }

    /**
     * Every non-grant bit is dropped here, so callers must OR the other flags back in.
     */
    static int heldGrantFlags(int flags, boolean canReadDestinationUris, boolean canWriteDestinationUris) {
        return ((canReadDestinationUris ? flags & Intent.FLAG_GRANT_READ_URI_PERMISSION : 0)
                | (canWriteDestinationUris ? flags & Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
    }

    public static Intent getWrappedDestination(final Intent gateIntent) {
        return gateIntent == null ? null : gateIntent.getParcelableExtra(EXTRA_WRAPPED_DESTINATION);
    }

    /**
     * With null settings nothing is stored, and requiresConsent(AppSettings) keeps returning true.
     */
    public static void accept(final AppSettings appSettings) {
        if (appSettings != null) {
            appSettings.acceptPrivacyPolicy(CURRENT_POLICY_VERSION);
        }
    }
}
