/*
 * Names where in a query an error arises; only Where exists.
 */
package LordaLin;

/**
 * The part of a query an error is about.
 */
public enum ErrorLocation {
	Where
}
