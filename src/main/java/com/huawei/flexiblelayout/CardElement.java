/*
 * Wraps card data as a tree element that counts as live only while bound to a cell. bindCell marks
 * the element ready and reset clears both the cell and readiness, so the two are paired across a
 * cell's lifetime. Parent and child navigation fetches ElementFactory's element for each data node
 * and skips any whose element is not a CardElement with a bound cell. As a result, the tree seen
 * through these methods holds only bound cards.
 */
package com.huawei.flexiblelayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.card.FLCell;
import com.huawei.flexiblelayout.card.interation.ControllerProvider;
import com.huawei.flexiblelayout.card.interation.Element;
import com.huawei.flexiblelayout.data.FLCardData;
import com.huawei.flexiblelayout.data.FLNodeData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CardElement extends Element<FLCardData> {

    @Nullable
    private FLCell<?> cell = null;

    public CardElement(@NonNull FLCardData data) {
        super(data);
    }

    public void bindCell(@NonNull FLCell<?> newCell) {
        cell = newCell;
        // Readiness is tied to having a cell; reset undoes both together.
        setReady(true);
    }

    public void reset() {
        setReady(false);
        cell = null;
    }

    @Override
    public List<Element<FLCardData>> getChildren() {
        // Data without children gives an empty immutable list.
        if (!(data instanceof FLNodeData)) {
            return Collections.emptyList();
        }

        List<Element<FLCardData>> list = new ArrayList<>();
        FLNodeData nodeData = (FLNodeData) data;

        int size = nodeData.getSize();
        // Unbound children are skipped, not replaced, so positions in the returned list can differ
        // from the data's child indices.
        for (int index = 0; index < size; index++) {
            FLCardData child = nodeData.getChild(index);
            Element<FLCardData> element = ElementFactory.getInstance().getElement(child);
            // Only children that are bound to a cell are reported
            if (!(element instanceof CardElement) || ((CardElement) element).getCell() == null) {
                continue;
            }
            list.add(element);
        }
        return list;
    }

    @Nullable
    @Override
    @SuppressWarnings("unchecked")
    public <CTRL> CTRL getController() {
        // Only cells implementing ControllerProvider expose a controller; with no bound cell or
        // another kind of cell the result is null. The cast to CTRL is unchecked, so a wrong type
        // argument fails where the caller uses the value.
        if (cell instanceof ControllerProvider) {
            return (CTRL) ((ControllerProvider) cell).getController();
        }
        return null;
    }

    @Override
    public Element<FLCardData> getParent() {
        FLCardData parentData = data.getParent();
        if (parentData == null) {
            return null;
        }

        Element<FLCardData> parent = ElementFactory.getInstance().getElement(parentData);
        // An unbound or non-card parent is reported as no parent, matching the child filter above.
        if (!(parent instanceof CardElement) || ((CardElement) parent).getCell() == null) {
            return null;
        }

        return parent;
    }

    @Nullable
    public FLCell<?> getCell() {
        return cell;
    }
}
