/*
 * Runs the parent editor-opening setup, then starts the shortcut/widget trampoline with a send
 * action that carries empty text.
 */
package net.daldania.markor.activity.openeditor;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

public class OpenShareIntoActivity extends OpenEditorActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, OpenFromShortcutOrWidgetActivity.class)
                .setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_TEXT, "");

        _cu.animateToActivity(this, intent, true, 1);
    }

}
