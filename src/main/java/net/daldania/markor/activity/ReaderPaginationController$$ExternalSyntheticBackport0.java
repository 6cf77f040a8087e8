/*
 * Empty abstract class with no members or behavior.
 */
package net.daldania.markor.activity;

public abstract class ReaderPaginationController$$ExternalSyntheticBackport0 {
}
