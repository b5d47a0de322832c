package com.zalnerex.roli.utils.generators;

import com.badlogic.gdx.math.MathUtils;
import com.zalnerex.roli.utils.MapGenerator;

import java.util.Arrays;
import java.util.LinkedList;

public class DungeonPreRoomsGenerator extends DungeonGenerator {

    private static final int roomAttempts = 300;
    private static final int[][] steps = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    // index of the room a floor tile belongs to, -1 outside the rooms
    private int[][] owner;

    public DungeonPreRoomsGenerator(int w, int h) {
        super(w, h);
    }

    @Override
    public MapGenerator.TileTypes[][] gen() {
        clearMap();
        // Rooms first, with three tiles between any two of them
        for (int i = 0; i < roomAttempts || rooms.size() < 2; i++) {
            int roomW = MathUtils.random(3, maxRoomSize);
            int roomH = MathUtils.random(3, maxRoomSize);
            int roomX = MathUtils.random(4, w - roomW - 3);
            int roomY = MathUtils.random(4, h - roomH - 3);
            if (checkSpaceForRectRoom(roomX - 2, roomY - 2, roomW + 4, roomH + 4))
                createRectRoom(roomX, roomY, roomW, roomH);
        }
        owner = new int[w][h];
        for (int[] column : owner) Arrays.fill(column, -1);
        for (int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);
            for (int y = room.y; y < room.y + room.h; y++)
                for (int x = room.x; x < room.x + room.w; x++)
                    owner[x][y] = i;
        }
        // Then corridors: every room is joined to the rooms before it
        for (int i = 1; i < rooms.size(); i++) dig(i);

        Room entryRoom = rooms.get(0);
        entryX = entryRoom.x + MathUtils.random(entryRoom.w - 1);
        entryY = entryRoom.y + MathUtils.random(entryRoom.h - 1);
        map[entryX][entryY] = MapGenerator.TileTypes.stairsUp;
        Room exitRoom = rooms.get(MathUtils.random(1, rooms.size() - 1));
        exitX = exitRoom.x + MathUtils.random(exitRoom.w - 1);
        exitY = exitRoom.y + MathUtils.random(exitRoom.h - 1);
        map[exitX][exitY] = MapGenerator.TileTypes.stairsDown;
        addWalls();
        return map;
    }

    // Breadth-first search from the room to the nearest floor or door already joined, then dig the path
    private void dig(int room) {
        int[][] from = new int[w][h];
        LinkedList<Integer> queue = new LinkedList<>();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                if (owner[x][y] == room) {
                    from[x][y] = -1;
                    queue.add(x * h + y);
                }
        while (!queue.isEmpty()) {
            int c = queue.poll();
            int cx = c / h, cy = c % h;
            for (int[] step : steps) {
                int nx = cx + step[0], ny = cy + step[1];
                if (nx < 1 || ny < 1 || nx > w - 2 || ny > h - 2 || from[nx][ny] != 0 || !canStep(cx, cy, nx, ny, room))
                    continue;
                if (map[nx][ny] != MapGenerator.TileTypes.earthWall && owner[nx][ny] < room) {
                    for (int p = c; owner[p / h][p % h] != room; p = from[p / h][p % h] - 1) {
                        int[] inner = innerStep(p / h, p % h);
                        map[p / h][p % h] = inner == null ? MapGenerator.TileTypes.floor : door(inner[0] != 0);
                    }
                    return;
                }
                from[nx][ny] = c + 1;
                queue.add(nx * h + ny);
            }
        }
    }

    // A room's wall is crossed straight through its side, never along it or at a corner (steps are parallel when their cross product is 0)
    private boolean canStep(int cx, int cy, int nx, int ny, int room) {
        if (owner[nx][ny] > room) return false;
        int[] inner = innerStep(cx, cy);
        if (inner != null && (nx - cx) * inner[1] != (ny - cy) * inner[0]) return false;
        if (map[nx][ny] != MapGenerator.TileTypes.earthWall) return true;
        inner = innerStep(nx, ny);
        if (inner != null) return (nx - cx) * inner[1] == (ny - cy) * inner[0];
        for (int y = ny - 1; y <= ny + 1; y++)
            for (int x = nx - 1; x <= nx + 1; x++)
                if (owner[x][y] != -1) return false;
        return true;
    }

    // the step from a room's side wall into the room, null for any other tile
    private int[] innerStep(int x, int y) {
        if (owner[x][y] != -1 || map[x][y] != MapGenerator.TileTypes.earthWall) return null;
        for (int[] step : steps)
            if (owner[x + step[0]][y + step[1]] != -1) return step;
        return null;
    }
}
