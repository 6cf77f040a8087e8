/*
 * Wraps a parsed program tree and picks out its top-level function declarations whose modifiers
 * equal exactly 8, turning each one into a callable BohrFunction.
 */
package com.huawei.bohr.api;

import com.huawei.bohr.Node2;
import com.huawei.bohr.FunctionDeclaration;

import java.util.ArrayList;
import java.util.List;

public class Bhc {

    private final Node2 program;

    public Bhc(Node2 program) {
        this.program = program;
    }

    Node2 getProgram() {
        return program;
    }

    public BohrFunction[] getExportFunctions() {
        List<BohrFunction> exportFunctions = new ArrayList<>();
        // Only direct children of the root are checked, in source order. The result is an empty
        // array, never null, when none match.
        for (Node2 statement : program.getChildren()) {
            if (statement instanceof FunctionDeclaration) {
                FunctionDeclaration functionDeclaration = (FunctionDeclaration) statement;
                // modifier value 8 marks an exported function
                if (functionDeclaration.getModifiers() == 8) {
                    exportFunctions.add(new BohrFunction(functionDeclaration));
                }
            }
        }
        return exportFunctions.toArray(new BohrFunction[0]);
    }
}
