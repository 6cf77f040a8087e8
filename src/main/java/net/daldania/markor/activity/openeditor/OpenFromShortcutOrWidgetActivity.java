/*
 * Trampoline activity that closes itself and passes the intent that started it on to
 * DocumentActivity.launch.
 */
package net.daldania.markor.activity.openeditor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.daldania.markor.activity.DocumentActivity;

public class OpenFromShortcutOrWidgetActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        DocumentActivity.launch(this, getIntent());
    }
}
