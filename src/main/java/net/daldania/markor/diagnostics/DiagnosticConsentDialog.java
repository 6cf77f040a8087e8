/*
 * Shows a scrollable review dialog with the incident notice, its description and the consent text,
 * plus one checkbox for each earlier diagnostic offered with it. Every candidate starts checked,
 * and the checkbox listeners keep a set of the selected ids in step with the boxes. The confirm
 * button label tracks how many are selected. Confirming passes the chosen ids to the consent
 * callback, and any dismissal, including after a confirm, runs the dismissed callback.
 */
package net.daldania.markor.diagnostics;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.daldania.markor.R;

import org.json.JSONObject;

/** Review dialog asking consent before sending an incident together with selected prior diagnostics. */
abstract class DiagnosticConsentDialog {
    static void show(
            Activity activity,
            JSONObject incident,
            List<JSONObject> candidates,
            Consumer<List<String>> consent,
            Runnable dismissed) {
        // Insertion-ordered, so the ids reach the consent callback in candidate order.
        Set<String> selected = new LinkedHashSet<>();
        List<CheckBox> boxes = new ArrayList<>();
        // A one-element array lets the checkbox lambdas reach the dialog, which is only created
        // after they are defined.
        final AlertDialog[] holder = new AlertDialog[1];
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels; at density 2.0 that is 48 px.
        int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, 0, pad, pad / 2);
        scroll.addView(root);
        addText(root, activity.getString(Diagnostics.noticeText(incident)));
        addText(root, Diagnostics.describe(activity, incident));
        addText(root, activity.getString(R.string.diagnostic_consent));
        // With no candidates, the "empty" history text is shown only when the incident has a
        // positive occurrence count and a non-empty version; otherwise the history is reported as
        // unknown.
        if (candidates.isEmpty()) addText(root, activity.getString(DiagnosticReview.occurrence(
                        incident.optJSONObject("incident")) > 0 && !DiagnosticReview.version(incident).isEmpty() ?
                R.string.diagnostic_history_empty : R.string.diagnostic_history_unknown));
        else addText(root, activity.getString(R.string.diagnostic_history_heading));

        // The scroll view is attached here while its content is still being filled; the boxes
        // added afterwards still appear because the same view is used. The negative button has no
        // listener and only dismisses.
        holder[0] = new AlertDialog.Builder(activity)
                .setTitle(R.string.diagnostic_review_title).setView(scroll)
                .setNegativeButton(R.string.diagnostic_later, null)
                .setPositiveButton(R.string.diagnostic_send_primary, (dialog, which) ->
                        consent.accept(new ArrayList<>(selected)))
                .create();

        if (!candidates.isEmpty()) {
            AppCompatButton choose = new AppCompatButton(activity);
            choose.setText(R.string.diagnostic_choose_primary);
            // Unchecking each box fires its listener, which removes the id and updates the label,
            // so after one tap the selection is empty and the label is back to the plain send
            // text.
            choose.setOnClickListener(v -> {
                for (CheckBox box : boxes) {
                    box.setChecked(false);
                }
            });
            root.addView(choose);
        }
        for (JSONObject candidate : candidates) {
            String id = DiagnosticReview.id(candidate);
            // Adding the id here matches the box being checked before any listener exists, so the
            // set and the boxes start out consistent.
            selected.add(id);
            AppCompatCheckBox box = new AppCompatCheckBox(activity);
            box.setText(Diagnostics.describe(activity, candidate));
            box.setChecked(true);
            box.setMinHeight(Math.round(48 * activity.getResources().getDisplayMetrics().density));
            box.setOnCheckedChangeListener((b, checked) -> {
                if (checked) {
                    selected.add(id);
                } else {
                    selected.remove(id);
                }
                setConfirmText(activity, holder[0], selected.size());
            });
            boxes.add(box);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            root.addView(box, new LinearLayout.LayoutParams(-1, -2));
        }
        AlertDialog dialog = holder[0];
        // The positive button exists only once the dialog is shown, so the first label is set
        // here; earlier calls return early on a null button.
        dialog.setOnShowListener(d -> setConfirmText(activity, dialog, selected.size()));
        dialog.setOnDismissListener(d -> dismissed.run());
        dialog.show();
    }

    private static void addText(LinearLayout root, String value) {
        TextView text = new TextView(root.getContext());
        text.setText(value);
        int vertical = Math.round(6 * root.getResources().getDisplayMetrics().density);
        text.setPadding(0, vertical, 0, vertical);
        root.addView(text);
    }

    private static void setConfirmText(Activity activity, AlertDialog dialog, int count) {
        TextView button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button == null) return;
        // A count of 0 keeps the plain send label, and a count of 3 picks the plural form with 3
        // filled in.
        button.setText(count == 0 ? activity.getString(R.string.diagnostic_send_primary) :
                activity.getResources().getQuantityString(R.plurals.diagnostic_send_with_history, count, count));
    }
}
