/*
 * A single-method callback that receives each ChangeEvent.
 */
package LordaLin;

/**
 * Receives each change of a tree.
 */
interface ChangeListener {
	void onChange(ChangeEvent event);
}
