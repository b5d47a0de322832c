// Stand-in for rlforj's ILosAlgorithm (rlforj is served by no registry reachable here): line of sight between two cells.
package rlforj.los;

import java.util.List;

import rlforj.math.Point2I;

public interface ILosAlgorithm {
    boolean existsLineOfSight(ILosBoard b, int startX, int startY, int endX, int endY, boolean calculateProject);

    List<Point2I> getProjectPath();
}
