/*
 * Represents one grid cell in a best-first path search, holding its parent link, the cost to reach
 * it and an estimate of the total cost to a goal. expand asks the level for the cost of each of
 * the four neighbouring cells and appends a child node to the caller's list for every passable
 * one. Following parent links from a node leads back to the start.
 */
package unnamed;

import java.util.Vector;

public class SearchNode {
    public SearchNode parent;
    public int costSoFar;
    public int estimate;
    public int heuristic;
    public int column, row;

    public SearchNode(SearchNode parent, SearchNode goal, int costSoFar, int column, int row) {
        this.parent = parent;
        this.costSoFar = costSoFar;
        this.column = column;
        this.row = row;
        heuristic = heuristicTo(goal);
        estimate = this.costSoFar + heuristic;
    }

    public SearchNode() {
        column = row = 0;
    }

    // weighted distance estimate in 1/1024 fixed point
    private int heuristicTo(SearchNode goal) {
        if (goal == null) {
            return 0;
        }
        // Uses the distances along each axis weighted 964/1024 and 420/1024. For example, dx 10 and
        // dy 5 give (9640 + 2100) >> 10 = 11.
        int dx = Math.abs(column - goal.column);
        int dy = Math.abs(row - goal.row);
        return ((dx * 964) + (dy * 420)) >> 10;
    }

    public void expand(Level level, Vector moves, SearchNode goal) {
        int cost;

        // A step cost of -1 marks a blocked cell. Neighbours are tried right, left, down, then up.
        // The cell the node came from is skipped, but only the direct parent is checked, not older
        // ancestors.
        if ((cost = level.stepCost(column + 1, row, true, false)) != -1) {
            if (parent == null || (parent.column != column + 1 || parent.row != row)) {
                moves.addElement(new SearchNode(this, goal, costSoFar + cost, column + 1, row));
            }
        }

        if ((cost = level.stepCost(column - 1, row, true, false)) != -1) {
            if (parent == null || (parent.column != column - 1 || parent.row != row)) {
                moves.addElement(new SearchNode(this, goal, costSoFar + cost, column - 1, row));
            }
        }

        if ((cost = level.stepCost(column, row + 1, true, false)) != -1) {
            if (parent == null || (parent.column != column || parent.row != row + 1)) {
                moves.addElement(new SearchNode(this, goal, costSoFar + cost, column, row + 1));
            }
        }

        if ((cost = level.stepCost(column, row - 1, true, false)) != -1) {
            if (parent == null || (parent.column != column || parent.row != row - 1)) {
                moves.addElement(new SearchNode(this, goal, costSoFar + cost, column, row - 1));
            }
        }
    }

    /**
     * Compares coordinates only, so nodes reached by different paths and costs still match.
     */
    public boolean samePosition(SearchNode other) {
        return (column == other.column && row == other.row);
    }

}
