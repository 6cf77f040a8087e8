/*
 * Shows a two-button alert suggesting that the reader switch to a dark or light theme. The night
 * flag and the display profile are passed through the fragment arguments, so both survive when the
 * system recreates the fragment. The positive button hands both values back to
 * ReaderActivity.applySuggestedReaderTheme, and the negative button only dismisses the alert.
 */
package net.daldania.markor.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import net.daldania.markor.R;
import net.daldania.markor.model.ReaderDisplayProfile;

public final class ReaderSystemThemeDialog extends DialogFragment {
    /**
     * The profile is stored by its enum name and restored with valueOf, so it must be non-null
     * here, and its constant must still exist when the dialog is rebuilt.
     */
    static ReaderSystemThemeDialog create(final boolean night,
                                          final ReaderDisplayProfile profile) {
        final ReaderSystemThemeDialog dialog = new ReaderSystemThemeDialog();
        final Bundle arguments = new Bundle();
        arguments.putBoolean("night", night);
        arguments.putString("profile", profile.name());
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final boolean night = requireArguments().getBoolean("night");
        // Wrapping the activity with AppTheme_Interface gives the alert that style rather than the
        // activity's own reader theme.
        return new AlertDialog.Builder(new ContextThemeWrapper(requireActivity(), R.style.AppTheme_Interface))
                .setTitle(R.string.reader_system_theme_title)
                .setMessage(night
                        ? R.string.reader_system_theme_dark_message
                        : R.string.reader_system_theme_light_message)
                .setNegativeButton(R.string.reader_system_theme_keep, (dialog, which) -> {
                })
                .setPositiveButton(
                        night
                                ? R.string.reader_system_theme_use_dark
                                : R.string.reader_system_theme_use_light,
                        (dialog, which) -> {
                            // The instanceof check is false for a null activity, so a click that
                            // arrives after the fragment has detached does nothing.
                            if (getActivity() instanceof ReaderActivity) {
                                ((ReaderActivity) getActivity()).applySuggestedReaderTheme(
                                        night,
                                        ReaderDisplayProfile.valueOf(
                                                requireArguments().getString("profile")));
                            }
                        })
                .create();
    }
}
