// Stand-in for rlforj's Point2I (rlforj is served by no registry reachable here): a cell of a line.
package rlforj.math;

public class Point2I {
    public int x, y;

    public Point2I(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
