/*
 * Finds a shortest four-directional tile path for an actor using A*. A grid the size of the map
 * holds one Node per visited tile, so the open and closed lists share objects and a node's parent
 * can be rewritten. Each round takes the open node of least f, closes it, and offers its
 * neighbours through prepareNeighbours and addNodeIfFree, which test the map and the stage's
 * actors against the mover's footprint. The search stops once the target tile enters the open
 * list, then follows parent links back to build the path.
 */
package com.zalnerex.roli.utils;

import com.zalnerex.roli.actors.DungeonMap;
import com.zalnerex.roli.actors.TBActor;
import com.zalnerex.roli.stages.DungeonStage;

import java.awt.Point;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps a fixed stage for actor lookups and a map that setMap can replace; each findPath call
 * builds its own grid and lists, so no search state carries over between calls.
 */
public class AStar {
    private final DungeonStage stage;
    private DungeonMap map;

    public AStar(DungeonMap map, DungeonStage stage) {
        this.map = map;
        this.stage = stage;
    }

    /**
     * Returns the tiles from the first step up to and including the target, leaving out the
     * mover's own tile, or null when the open list empties first.
     */
    public List<Point> findPath(TBActor mover, int targetX, int targetY) {
        Node[][] nodes = new Node[map.getW()][map.getH()];
        List<Node> open = new LinkedList<>();
        List<Node> closed = new LinkedList<>();

        // The start node has no parent, so its g is 1 and its f stays 0; it is alone in open on
        // the first round, so findMinF picks it.
        Node startNode = new Node(null, mover.getTileX(), mover.getTileY(), targetX, targetY);
        open.add(startNode);
        nodes[startNode.x][startNode.y] = startNode;

        Node node;
        Node neighbour;
        boolean done = false;
        while (!done) {
            if (open.size() == 0) { // doesn't have path to target
                return null;
            }

            // pick min F
            node = findMinF(open);
            open.remove(node);
            closed.add(node);
            List<Node> neighbours = prepareNeighbours(mover, node, nodes, targetX, targetY);
            for (Node aNeighbours : neighbours) {
                neighbour = aNeighbours;
                if (closed.contains(neighbour)) {
                    continue;
                }
                if (open.contains(neighbour)) {
                    // For example, a neighbour held with g 5 and seen again from a node with g 3
                    // is reparented and gets g 4 and a new f.
                    if (neighbour.g > node.g) { // path through current node is not longer
                        neighbour.setParent(node);
                    }
                } else {
                    open.add(neighbour);
                    // The target is accepted as soon as it is first added, not when it is later
                    // picked with the least f.
                    if (neighbour.x == targetX && neighbour.y == targetY) {
                        done = true;
                    }
                }
            }
        }

        // return path
        List<Point> path = new ArrayList<>();
        // The walk prepends each node and stops at the parentless start, so the start tile is not
        // in the result.
        node = nodes[targetX][targetY];
        while (node.parent != null) {
            path.add(0, new Point(node.x, node.y));
            node = node.parent;
        }

        return path;
    }

    public void setMap(DungeonMap map){
        this.map = map;
    }

    /**
     * Only the four orthogonal tiles are offered, so each step adds exactly 1 to g.
     */
    private List<Node> prepareNeighbours(TBActor mover, Node of, Node[][] nodes, int tX, int tY) {
        final LinkedList<Node> res = new LinkedList<>();

        addNodeIfFree(mover, res, nodes, of, of.x - 1, of.y, tX, tY);
        addNodeIfFree(mover, res, nodes, of, of.x + 1, of.y, tX, tY);
        addNodeIfFree(mover, res, nodes, of, of.x, of.y - 1, tX, tY);
        addNodeIfFree(mover, res, nodes, of, of.x, of.y + 1, tX, tY);

        return res;
    }

    private void addNodeIfFree(TBActor mover, List<Node> list, Node[][] allNodes, Node parent, int x, int y, int tX, int tY) {
        // A tile size below 1 checks only map bounds and ignores passability and actors. Otherwise
        // every tile of the size-by-size square starting at (x, y) toward larger x and y must
        // pass.
        if (mover.getTileSize() < 1) {
            if (!map.contains(x, y)) {
                return;
            }
        } else {
            for (int yTile = 0; yTile < mover.getTileSize(); yTile++) {
                for (int xTile = 0; xTile < mover.getTileSize(); xTile++) {
                    if (!map.isPassable(x +  xTile, y + yTile, !mover.canOpenDoors())) {
                        return;
                    } else if (!(x +  xTile == tX && y + yTile == tY)) {
                        TBActor actor = stage.actorAt(x +  xTile, y + yTile);
                        if (actor != null && actor != mover) {
                            return;
                        }
                    }
                }
            }
        }
        // Reusing the grid's node keeps one object per tile, so the first parent set here stays
        // unless findPath reparents it.
        if (allNodes[x][y] == null) {
            allNodes[x][y] = new Node(parent, x, y, tX, tY);
        }
        list.add(allNodes[x][y]);
    }

    /**
     * Scans the whole open list for the least f and keeps the earlier node on ties, because the
     * test is strict; a minF of 0 stands for no pick yet.
     */
    private Node findMinF(List<Node> open) {
        int minF = 0;
        Node foundNode = null;
        for (Node node : open) {
            if (minF == 0 || node.f < minF) {
                minF = node.f;
                foundNode = node;
            }
        }

        return foundNode;
    }

    private class Node {
        Node parent;
        final int x;
        final int y;
        int f;
        int g;
        final int h;
        
        Node(Node parent, int x, int y, int tX, int tY) {
            this.x = x;
            this.y = y;
            // Manhattan distance: node (2, 3) with target (5, 1) gives h = 3 + 2 = 5, and with a
            // parent of g 1 it gets g 2 and f 7.
            h = Math.abs(tX - x) + Math.abs(tY - y);
            if (parent == null) {
                g = 1;
            } else {
                setParent(parent);
            }
        }

        void setParent(Node parent) {
            this.parent = parent;
            g = parent.g + 1;
            f = g + h;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality by coordinates only, which the contains checks on the open and closed lists
            // rely on.
            return obj instanceof Node && ((Node) obj).x == x && ((Node) obj).y == y;
        }
    }
}
