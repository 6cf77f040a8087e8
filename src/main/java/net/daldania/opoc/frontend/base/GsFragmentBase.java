package net.daldania.opoc.frontend.base;

import android.content.Context;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import net.daldania.markor.util.MarkorContextUtils;

/**
 * Base of the fragments an activity shows in its content area. The activity hands back presses
 * and key presses to the visible fragment first.
 */
public abstract class GsFragmentBase extends Fragment {
    /** Context helpers of the fragment, set when it is attached. */
    public MarkorContextUtils _cu;

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        _cu = new MarkorContextUtils(context);
    }

    /** The tag under which the fragment is added, so the activity can find it again. */
    public String getFragmentTag() {
        return getClass().getSimpleName();
    }

    /** Returns true when the fragment consumed the back press. */
    public boolean onBackPressed() {
        return false;
    }

    /** Returns true when the fragment consumed the key press. */
    public boolean onReceiveKeyPress(final int keyCode, final KeyEvent event) {
        return false;
    }
}
