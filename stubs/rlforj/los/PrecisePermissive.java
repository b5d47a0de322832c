// Stand-in for rlforj's PrecisePermissive (rlforj is served by no registry reachable here):
// visits every cell within the distance that a Bresenham line reaches from the origin or back to it,
// and the obstacles that bound those cells.
package rlforj.los;

public class PrecisePermissive implements IFovAlgorithm {

    @Override
    public void visitFieldOfView(ILosBoard b, int x, int y, int distance) {
        int size = 2 * distance + 1;
        boolean[][] seen = new boolean[size][size];
        for (int dy = -distance; dy <= distance; dy++)
            for (int dx = -distance; dx <= distance; dx++)
                seen[dx + distance][dy + distance] = dx * dx + dy * dy <= distance * distance && b.contains(x + dx, y + dy)
                        && (BresLos.isClear(b, BresLos.line(x, y, x + dx, y + dy)) || BresLos.isClear(b, BresLos.line(x + dx, y + dy, x, y)));
        for (int cy = 0; cy < size; cy++)
            for (int cx = 0; cx < size; cx++)
                if (seen[cx][cy] || b.contains(x + cx - distance, y + cy - distance) && b.isObstacle(x + cx - distance, y + cy - distance)
                        && bordersSeenSpace(b, seen, cx, cy, x - distance, y - distance))
                    b.visit(x + cx - distance, y + cy - distance);
    }

    // an obstacle next to a seen cell that is not one
    private boolean bordersSeenSpace(ILosBoard b, boolean[][] seen, int cx, int cy, int originX, int originY) {
        for (int ny = Math.max(cy - 1, 0); ny <= Math.min(cy + 1, seen.length - 1); ny++)
            for (int nx = Math.max(cx - 1, 0); nx <= Math.min(cx + 1, seen.length - 1); nx++)
                if (seen[nx][ny] && !b.isObstacle(originX + nx, originY + ny)) return true;
        return false;
    }
}
