/*
 * A PaperEditText subclass that adds only a constructor taking a Context.
 */
package net.daldania.markor.activity;

import android.content.Context;

import net.daldania.markor.frontend.PaperEditText;

final class WechatColorNameEditor extends PaperEditText {
    WechatColorNameEditor(final Context context) {
        super(context);
    }
}
