package net.daldania.markor.activity.openeditor;

import net.daldania.markor.activity.MarkorBaseActivity;

/**
 * Base of the entry activities that only hand their launch on to the document router.
 */
public class OpenEditorActivity extends MarkorBaseActivity {
}
