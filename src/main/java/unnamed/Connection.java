package unnamed;

import java.util.Vector;

public class Connection {

	public Object owner;
	public SearchNode source;
	public SearchNode target;
	public Vector path;
	public byte status;

	/**
	 * path starts null rather than an empty Vector.
	 */
	public Connection(Object obj, SearchNode src, SearchNode dest) {
		owner = obj;
		source = src;
		target = dest;
		path = null;
	}
}
