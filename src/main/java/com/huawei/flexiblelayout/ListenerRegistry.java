/*
 * Keeps FLDNode listeners in registration order and lets a caller dispatch to each of them, newest
 * first.
 */
package com.huawei.flexiblelayout;

import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.card.dnode.FLDNodeListener;
import com.huawei.flexiblelayout.card.dnode.FLDNodeService;

import java.util.ArrayList;
import java.util.List;

public class ListenerRegistry implements FLDNodeService {

    public interface ListenerDispatch {
        void notifyListener(FLDNodeListener listener);
    }

    /**
     * Duplicates and nulls are stored as given; removeListener drops only the first matching
     * entry.
     */
    private final List<FLDNodeListener> listeners = new ArrayList<>();

    // Walks the listeners from the most recently added to the first
    public void forEachListener(ListenerDispatch dispatch) {
        // Walking backward means that if a dispatch removes the current listener, the shift only
        // moves entries already visited, so index - 1 is still the next one.
        for (int index = listeners.size() - 1; index >= 0; --index) {
            dispatch.notifyListener(listeners.get(index));
        }
    }

    @Override
    public void addListener(@Nullable FLDNodeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@Nullable FLDNodeListener listener) {
        listeners.remove(listener);
    }
}
