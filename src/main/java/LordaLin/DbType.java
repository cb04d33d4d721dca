/*
 * The database kinds a user registry can serve; only MySQL exists.
 */
package LordaLin;

/**
 * The kind of database a user registry serves.
 */
public enum DbType {
	MySQL
}
