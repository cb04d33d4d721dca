/*
 * Statement kinds; BaseFilterQuery reads the query's mode once at construction.
 */
package LordaLin;

/**
 * The kind of statement a query runs on a table.
 */
public enum Mode {
	SELECT, INSERT, UPDATE, DELETE
}
