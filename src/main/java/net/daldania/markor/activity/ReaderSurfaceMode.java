/*
 * Reader surface modes, where every mode except BROWSE counts as editing.
 */
package net.daldania.markor.activity;

enum ReaderSurfaceMode {

    BROWSE,
    FORMATTED_EDIT,
    SOURCE_EDIT;

    boolean isEditing() {
        return this != BROWSE;
    }
}
