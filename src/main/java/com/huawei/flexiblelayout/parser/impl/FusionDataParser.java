/*
 * Builds a DataItem tree from one JSON object of a data stream. Each object first gets its group
 * item from getGroupData. Its type then decides whether it becomes a registered node, whose
 * children array is parsed recursively, or a card found by findCard. Top-level cards go through
 * parseCompatCard; nested cards go through parseCard, which also requires
 * FLResolverRegistry.isDefinedCard. Objects matching neither are logged, skipped and set the
 * stream result to 2.
 */
package com.huawei.flexiblelayout.parser.impl;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.huawei.flexiblelayout.FLEngine;
import com.huawei.flexiblelayout.creator.FLResolverRegistry;
import com.huawei.flexiblelayout.json.Jsons;
import com.huawei.flexiblelayout.log.Log;
import com.huawei.flexiblelayout.parser.DataItem;
import com.huawei.flexiblelayout.parser.FLDataStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class FusionDataParser extends DataParserBase {
    private static final String TAG = "FusionDataParser";

    public FusionDataParser(@NonNull FLEngine engine) {
        super(engine);
    }

    /**
     * Returns the type only when it is a registered node type and otherwise an empty string, so
     * callers fall through to card lookup; for example an unregistered type "row" yields "" and
     * the object is tried as a card.
     */
    String resolveNodeType(JSONObject json) {
        String type = json.optString(keyAttrs().type(), "");
        if (TextUtils.isEmpty(type)) {
            return "";
        }
        return (FLResolverRegistry.isDefinedNode(type)) ? type : "";
    }

    @Override
    protected void parseObject(JSONObject json, @NonNull FLDataStream dataStream) {
        DataItem item = getGroupData(json, dataStream);
        // Without a group item there is nothing to attach to, so the object is dropped without
        // changing the stream result.
        if (item == null) {
            return;
        }
        final String nodeType = resolveNodeType(json);
        if (!TextUtils.isEmpty(nodeType)) {
            parseNode(item, nodeType, json, dataStream);
            return;
        }
        String cardType = findCard(json);
        if (!TextUtils.isEmpty(cardType)) {
            parseCompatCard(item, cardType, json);
            return;
        }
        dataStream.setResult(2);
        Log.w(TAG, "Ignore, Failed to load node or card, type: " + json.optString(keyAttrs().type()) + ".");
    }

    private void parseNode(DataItem item, String nodeType, JSONObject json, @NonNull FLDataStream dataStream) {
        Object nodeData = json.opt(keyAttrs().data());
        Object nodeStyle = json.opt(keyAttrs().style());
        DataItem nodeItem = prepareNode(item, DataItem.nodeIt(nodeType).setData(Jsons.toJson(nodeData)).setStyle(nodeStyle));
        // If prepareNode returns null, the node and all of its children are skipped.
        if (nodeItem == null) {
            return;
        }
        JSONArray jsonArr = json.optJSONArray(keyAttrs().children());
        if (jsonArr != null) {
            parseChildren(item, nodeItem, jsonArr, dataStream);
        }
    }

    private void parseChildren(DataItem parent, DataItem current, JSONArray jsonArr, @NonNull FLDataStream dataStream) {
        for (int i = 0; i < jsonArr.length(); i++) {
            JSONObject jsonObj = jsonArr.optJSONObject(i);
            // Array entries that are not JSON objects are skipped silently, without setting the
            // stream result.
            if (jsonObj != null) {
                parseChild(current, jsonObj, dataStream);
            }
        }
        // A node that ended up with no children is not attached, so a node whose entries were all
        // invalid disappears from the tree.
        if (!current.getChildList().isEmpty()) {
            parent.addChild(current);
        }
    }

    private void parseChild(DataItem parent, JSONObject json, @NonNull FLDataStream dataStream) {
        String nodeType = resolveNodeType(json);
        if (!TextUtils.isEmpty(nodeType)) {
            // Nested nodes recurse through parseNode with the current node as parent, so the
            // empty-node rule applies at every depth.
            parseNode(parent, nodeType, json, dataStream);
            return;
        }
        String cardType = findCard(json);
        if (!TextUtils.isEmpty(cardType)) {
            parseCard(parent, cardType, json);
            return;
        }
        dataStream.setResult(2);
        Log.w(TAG, "Ignore, Failed to load node or card, type: " + json.optString(keyAttrs().type()) + ".");
    }

    private void parseCard(DataItem item, String cardType, JSONObject json) {
        Object cardData = json.opt(keyAttrs().data());
        Object cardStyle = json.opt(keyAttrs().style());
        DataItem subItem = DataItem.cardIt(cardType).setData(Jsons.toJson(cardData)).setStyle(cardStyle);
        if (subItem == null || subItem.getType() == null) {
            return;
        }
        // A nested card is attached only if its type is a registered card; otherwise it is dropped
        // without a log or result change.
        if (FLResolverRegistry.isDefinedCard(subItem.getType())) {
            item.addChild(subItem);
        }
    }
}
