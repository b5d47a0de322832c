// Stand-in for rlforj's BresLos (rlforj is served by no registry reachable here):
// line of sight along a Bresenham line, blocked by an obstacle strictly between the two ends.
package rlforj.los;

import java.util.ArrayList;
import java.util.List;

import rlforj.math.Point2I;

public class BresLos implements ILosAlgorithm {

    private final boolean symmetric;
    private List<Point2I> projectPath = new ArrayList<>();

    public BresLos(boolean symmetric) {
        this.symmetric = symmetric;
    }

    @Override
    public boolean existsLineOfSight(ILosBoard b, int startX, int startY, int endX, int endY, boolean calculateProject) {
        List<Point2I> line = line(startX, startY, endX, endY);
        if (calculateProject) projectPath = line;
        return isClear(b, line) || symmetric && isClear(b, line(endX, endY, startX, startY));
    }

    @Override
    public List<Point2I> getProjectPath() {
        return projectPath;
    }

    // the cells of the line from the start to the end, both included
    static List<Point2I> line(int x0, int y0, int x1, int y1) {
        List<Point2I> line = new ArrayList<>();
        int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        while (true) {
            line.add(new Point2I(x0, y0));
            if (x0 == x1 && y0 == y1) return line;
            int e2 = 2 * err;
            if (e2 >= dy) {
                err += dy;
                x0 += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    static boolean isClear(ILosBoard b, List<Point2I> line) {
        for (int i = 1; i < line.size() - 1; i++)
            if (b.isObstacle(line.get(i).x, line.get(i).y)) return false;
        return true;
    }
}
