/*
 * Holds a grid cell's row and column, whether it can be walked, and its search parent and costs,
 * which reset clears between searches.
 */
package game;

/**
 * A tile of the path search grid.
 */
public final class PathNode
{

    public int row, col;
    public boolean passable;
    public PathNode parent;
    public int cost, heuristic;

    public final void init(int row, int col)
    {
        this.row = row;
        this.col = col;
        reset();
    }

    public final void reset()
    {
        parent = null;
        cost = 0;
        heuristic = 0;
    }

    public final int getTotalCost()
    {
        return cost + heuristic;
    }
}
