package com.huawei.bohr.api;

/**
 * Where a token or node sits in the source: line number and the start/end columns on that line.
 * -1 in every part means the position is unknown.
 */
public final class Position {
    private final int line;
    private final short start;
    private final short end;

    public Position(int line, short start, short end) {
        this.line = line;
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "line " + line + ", column " + start + "-" + end;
    }
}
