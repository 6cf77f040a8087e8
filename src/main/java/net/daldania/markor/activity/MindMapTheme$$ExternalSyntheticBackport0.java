/*
 * Declares an empty abstract class with no members in this package.
 */
package net.daldania.markor.activity;

public abstract class MindMapTheme$$ExternalSyntheticBackport0 {}
