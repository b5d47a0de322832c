// Stand-in for rlforj's IFovAlgorithm (rlforj is served by no registry reachable here): field of view from a cell.
package rlforj.los;

public interface IFovAlgorithm {
    void visitFieldOfView(ILosBoard b, int x, int y, int distance);
}
