package unnamed;

import java.util.Vector;

/**
 * Path requests on the half-cell grid. Requests wait in a queue, a few are searched each frame,
 * and each result waits until its owner collects it with findRequest.
 */
public class Ticker {

    private Level level;
    private Vector queued;
    private Vector finished;

    public Ticker(Level level) {
        this.level = level;
        queued = new Vector();
        finished = new Vector();
    }

    /**
     * A new request of an owner replaces the owner's older ones, searched or not.
     */
    public void add(Connection request) {
        remove(queued, request.owner);
        remove(finished, request.owner);
        queued.addElement(request);
    }

    private static Connection remove(Vector requests, Object owner) {
        for (int i = 0; i < requests.size(); i++) {
            Connection request = (Connection) requests.elementAt(i);
            if (request.owner == owner) {
                requests.removeElementAt(i);
                return request;
            }
        }
        return null;
    }

    /**
     * Searches up to count queued requests, oldest first.
     */
    public void process(int count) {
        for (; count > 0 && queued.size() > 0; count--) {
            Connection request = (Connection) queued.elementAt(0);
            queued.removeElementAt(0);
            search(request);
            finished.addElement(request);
        }
    }

    public Connection findRequest(Object owner) {
        return remove(finished, owner);
    }

    /**
     * A* from source to target: the open node of the lowest estimate is expanded next, and a
     * position is expanded once. Found: status 0 and path holds the nodes from the start to the
     * goal. Not found: status 1.
     */
    private void search(Connection request) {
        Vector open = new Vector();
        Vector closed = new Vector();
        open.addElement(request.source);
        while (open.size() > 0) {
            int best = 0;
            for (int i = 1; i < open.size(); i++) {
                if (((SearchNode) open.elementAt(i)).estimate < ((SearchNode) open.elementAt(best)).estimate) {
                    best = i;
                }
            }
            SearchNode node = (SearchNode) open.elementAt(best);
            open.removeElementAt(best);
            if (isClosed(closed, node)) {
                continue;
            }
            if (node.samePosition(request.target)) {
                request.path = new Vector();
                for (; node != null; node = node.parent) {
                    request.path.insertElementAt(node, 0);
                }
                request.status = 0;
                return;
            }
            closed.addElement(node);
            node.expand(level, open, request.target);
        }
        request.status = 1;
    }

    private static boolean isClosed(Vector closed, SearchNode node) {
        for (int i = closed.size() - 1; i >= 0; i--) {
            if (node.samePosition((SearchNode) closed.elementAt(i))) {
                return true;
            }
        }
        return false;
    }
}
