/*
 * A binary AND/OR node. It passes nulls to the QueryValue constructor because it has no comparison
 * of its own, only two subtrees.
 */
package LordaLin;

/**
 * A node of the WHERE tree joining two nodes with AND or OR.
 */
public class CompoundValue extends QueryValue {
	private final QueryValue left;
	private final Connector connector;
	private final QueryValue right;

	public CompoundValue(QueryValue left, Connector connector, QueryValue right) {
		super(null, null, null);
		this.left = left;
		this.connector = connector;
		this.right = right;
	}

	public QueryValue getLeft() {
		return left;
	}

	public Connector getConnector() {
		return connector;
	}

	public QueryValue getRight() {
		return right;
	}
}
