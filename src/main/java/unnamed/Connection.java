package unnamed;

import java.util.Vector;

public class Connection {

	public Object data;
	public SearchNode source;
	public SearchNode target;
	public Vector children;
	public byte flags;

	/**
	 * children starts null rather than an empty Vector.
	 */
	public Connection(Object obj, SearchNode src, SearchNode dest) {
		data = obj;
		source = src;
		target = dest;
		children = null;
	}
}
