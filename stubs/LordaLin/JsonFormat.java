// Stands in for the JSON value formats of the outside JSON document component: how JsonBuilder writes a value.
package LordaLin;

public enum JsonFormat {
	/** A JSON string */
	STRING
}
