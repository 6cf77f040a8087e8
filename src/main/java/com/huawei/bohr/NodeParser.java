/*
 * Turns a whole token stream into one root node, failing with ParseException.
 */
package com.huawei.bohr;

import com.huawei.bohr.api.exception.ParseException;

public interface NodeParser {

    Node2 parse(TokenStream tokens) throws ParseException;
}
