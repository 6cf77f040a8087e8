package other.writeily.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.util.function.Consumer;

import net.daldania.markor.R;
import net.daldania.opoc.util.FileMutationLock;

/**
 * Asks for a new name of a file and renames it within its folder. The callback receives the
 * renamed file.
 */
public class WrRenameDialog extends DialogFragment {
    private static final String EXTRA_FILE = "EXTRA_FILE";

    private Consumer<File> _callback;

    public static WrRenameDialog newInstance(final File file, final Consumer<File> callback) {
        final WrRenameDialog dialog = new WrRenameDialog();
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_FILE, file);
        dialog.setArguments(args);
        dialog._callback = callback;
        return dialog;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback does not survive recreation, and a rename nobody hears of would leave the
        // caller showing the old name.
        if (_callback == null) dismissAllowingStateLoss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        final File file = (File) requireArguments().getSerializable(EXTRA_FILE);
        final View content = LayoutInflater.from(requireContext()).inflate(R.layout.rename__dialog, null, false);
        final TextView message = content.findViewById(R.id.dialog_message);
        final EditText input = content.findViewById(R.id.new_name);
        message.setVisibility(View.GONE);
        input.setHint(R.string.name);
        input.setText(file.getName());
        // The name without its extension is preselected, so typing keeps ".md".
        final int dot = file.getName().lastIndexOf('.');
        input.setSelection(0, dot > 0 ? dot : file.getName().length());
        final AlertDialog dialog = new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.rename)
                .setView(content)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // The positive button is wired after show so that an invalid name keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final int error = rename(file, input.getText().toString().trim());
            if (error == 0) {
                dialog.dismiss();
            } else {
                message.setText(error);
                message.setVisibility(View.VISIBLE);
            }
        }));
        return dialog;
    }

    /** Returns 0 on success or unchanged name, else the message that explains the failure. */
    private int rename(final File file, final String name) {
        if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
            return R.string.rename_invalid_name;
        }
        if (name.equals(file.getName())) return 0;
        final File target = new File(file.getParentFile(), name);
        // A name differing only in case is the same file on case-insensitive storage.
        if (target.exists() && !name.equalsIgnoreCase(file.getName())) return R.string.rename_name_exists;
        try (FileMutationLock.Guard guard = FileMutationLock.tryAcquire(file, target)) {
            if (guard == null) return R.string.file_operation_busy;
            if (!file.renameTo(target)) return R.string.rename_failed;
        }
        if (_callback != null) _callback.accept(target);
        return 0;
    }
}
