// Stand-in for rlforj's ILosBoard (rlforj is served by no registry reachable here): the board that sight is traced on.
package rlforj.los;

public interface ILosBoard {
    boolean contains(int x, int y);

    boolean isObstacle(int x, int y);

    void visit(int x, int y);
}
