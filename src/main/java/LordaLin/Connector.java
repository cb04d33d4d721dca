/*
 * How CompoundValue joins its two subtrees: And or Or.
 */
package LordaLin;

/**
 * How the two operands of a compound condition are joined.
 */
public enum Connector {
	And, Or
}
