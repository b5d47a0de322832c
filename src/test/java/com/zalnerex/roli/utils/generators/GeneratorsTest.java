/*
 * Runs each map generator on a 40 by 40 floor hundreds of times and checks the tile arrays it
 * returns, indexed [x][y]. Each floor must have stairs up at the entry and stairs down at the
 * exit, with the exit reachable from the entry. Pre-rooms floors must also have a wall border,
 * every non-wall tile reachable, at least two doors and no earth wall touching floor.
 */
package com.zalnerex.roli.utils.generators;

import com.zalnerex.roli.utils.MapGenerator.TileTypes;

import org.junit.Test;

import java.util.ArrayDeque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GeneratorsTest {

    // as DungeonStage does, one generator of each kind makes floor after floor
    @Test
    public void everyFloorHasItsStairsAtEntryAndExitAndTheExitCanBeReached() {
        // The same generator object is reused for all 300 floors, so each gen call must set
        // entryX, entryY, exitX and exitY anew.
        for (Generator generator : new Generator[]{new CaveGenerator(40, 40), new DungeonGenerator(40, 40), new DungeonPreRoomsGenerator(40, 40)}) {
            for (int i = 0; i < 300; i++) {
                TileTypes[][] map = generator.gen();
                assertEquals(TileTypes.stairsUp, map[generator.entryX][generator.entryY]);
                assertEquals(TileTypes.stairsDown, map[generator.exitX][generator.exitY]);
                assertTrue(generator.getClass().getSimpleName(), reached(map, generator.entryX, generator.entryY)[generator.exitX][generator.exitY]);
            }
        }
    }

    @Test
    public void preRoomsFloorsAreWalledAndAllOfThemCanBeReachedThroughDoors() {
        DungeonPreRoomsGenerator generator = new DungeonPreRoomsGenerator(40, 40);
        for (int i = 0; i < 100; i++) {
            TileTypes[][] map = generator.gen();
            boolean[][] reached = reached(map, generator.entryX, generator.entryY);
            int doors = 0;
            for (int y = 0; y < 40; y++) {
                for (int x = 0; x < 40; x++) {
                    TileTypes tile = map[x][y];
                    assertTrue(tile.isWall || reached[x][y]);
                    if (x == 0 || y == 0 || x == 39 || y == 39) assertTrue(tile.isWall);
                    if (tile == TileTypes.doorVC || tile == TileTypes.doorVO || tile == TileTypes.doorHC || tile == TileTypes.doorHO) doors++;
                    // The nine values of n give offsets n % 3 - 1 and n / 3 - 1, from (-1, -1) at
                    // n = 0 to (1, 1) at n = 8, so the earth wall and its eight neighbours are all
                    // checked. The bounds keep x - 1 and x + 1 inside 0..39.
                    if (tile == TileTypes.earthWall)
                        for (int n = 0; n < 9; n++)
                            if (x + n % 3 > 0 && y + n / 3 > 0 && x + n % 3 <= 40 && y + n / 3 <= 40)
                                assertFalse(map[x + n % 3 - 1][y + n / 3 - 1] == TileTypes.floor);
                }
            }
            assertTrue(doors >= 2);
        }
    }

    // the tiles reached from a start through all but walls: floors, stairs and doors
    private static boolean[][] reached(TileTypes[][] map, int x, int y) {
        boolean[][] reached = new boolean[map.length][map[0].length];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[]{x, y});
        reached[x][y] = true;
        while (!queue.isEmpty()) {
            int[] c = queue.poll();
            // Only the four orthogonal steps are taken, so two floors that touch only at a corner
            // count as unconnected.
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int nx = c[0] + d[0], ny = c[1] + d[1];
                if (nx >= 0 && ny >= 0 && nx < map.length && ny < map[0].length && !reached[nx][ny] && !map[nx][ny].isWall) {
                    reached[nx][ny] = true;
                    queue.add(new int[]{nx, ny});
                }
            }
        }
        return reached;
    }
}
