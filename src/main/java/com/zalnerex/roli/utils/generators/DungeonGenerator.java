/*
 * Grows a dungeon of rectangular rooms outward from a 4x4 start room in the map centre. Each step
 * takes a random unused side of the current room and tries up to ten random sizes for a new room
 * one tile away on that side. On a fit it carves the room, puts a door in the gap and continues
 * from the new room; a room with no sides left sends the search back through the room list.
 * Afterwards extra doors are punched through thin walls, dead ends are filled, one-tile-wide rooms
 * are trimmed, the down stairs go in a random room, and earth wall touching floor becomes plain
 * wall.
 */
package com.zalnerex.roli.utils.generators;

import com.badlogic.gdx.math.MathUtils;
import com.zalnerex.roli.utils.MapGenerator;
import com.zalnerex.roli.utils.Variables;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class DungeonGenerator extends Generator {

    /**
     * Rooms in creation order; backtracking steps to the previous index, so this order decides
     * where growth resumes.
     */
    protected List<Room> rooms = new LinkedList<>();
    /**
     * New room sides are drawn from 1 up to this value.
     */
    protected static final int maxRoomSize = 8;

    public DungeonGenerator(int w, int h) {
        super(w,h);
    }

    @Override
    public MapGenerator.TileTypes[][] gen() {
        clearMap();
        // Start room
        int roomX = w / 2 - 2;
        int roomY = h / 2 - 2;
        int roomW = 4;
        int roomH = 4;
        int dx = 0, dy = 0;
        Room currentRoom = createRectRoom(roomX, roomY, roomW, roomH);
        // Offset 2 lies inside the 4x4 room, one tile past its centre.
        map[roomX + 2][roomY + 2] = MapGenerator.TileTypes.stairsUp;
        entryX = roomX + 2;
        entryY = roomY + 2;

        // The attempt counter is also advanced inside the size loop, so each size tried uses up
        // one of the 1000 attempts.
        int totalAttempts = 1000;
        int sideAttempts = 10;
        int sA = 0;
        for (int i = 0; i < totalAttempts; i++) {
            // Step back to earlier rooms until one has available directions
            while (currentRoom.availableDirections.size() == 0 && !(rooms.indexOf(currentRoom) == 0))
                currentRoom = rooms.get(rooms.indexOf(currentRoom) - 1);

            // Create room with door at random available direction
            Variables.Dir randomDirection;
            // With no directions left even after backing up to the first room, no room can grow
            // and generation stops early.
            if (currentRoom.availableDirections.size() < 2) {
                if (currentRoom.availableDirections.size() < 1) break;
                else {
                    randomDirection = currentRoom.availableDirections.getFirst();
                }
            } else randomDirection = currentRoom.availableDirections.get(MathUtils.random(currentRoom.availableDirections.size()-1));
            // Delete used up directions
            currentRoom.availableDirections.remove(randomDirection);

            // Try several room sizes in the chosen direction
            while (sA++ < sideAttempts) {
                i++;
                // A side of 2 is bumped to 3, so sides are 1 or 3 to 8.
                roomW = MathUtils.random(1, maxRoomSize);
                if (roomW == 2) roomW = 3;
                roomH = MathUtils.random(1, maxRoomSize);
                if (roomH == 2) roomH = 3;
                // Generate new room position
                switch (randomDirection) {
                    // The new room sits one tile past the current room's edge, leaving a gap for
                    // the door, and is centred on its span; e.g. current h 4 and roomH 8 give
                    // roomY = currentRoom.y - 2.
                    case RIGHT:
                        roomX = currentRoom.x + currentRoom.w + 1;
                        roomY = currentRoom.y - (roomH - currentRoom.h) / 2;
                        break;
                    case LEFT:
                        roomX = currentRoom.x - roomW - 1;
                        roomY = currentRoom.y - (roomH - currentRoom.h) / 2;
                        break;
                    case UP:
                        roomX = currentRoom.x - (roomW - currentRoom.w) / 2;
                        roomY = currentRoom.y - roomH - 1;
                        break;
                    case DOWN:
                        roomX = currentRoom.x - (roomW - currentRoom.w) / 2;
                        roomY = currentRoom.y + currentRoom.h + 1;
                        break;
                }
                // On a misfit the next size is tried; after ten misses this direction is lost,
                // since it was already removed.
                if (!checkSpaceForRectRoom(roomX, roomY, roomW, roomH)) continue;
                //Add door
                boolean dh = false;
                switch (randomDirection) {
                    // The door goes in the gap at a random spot within the overlap of both rooms'
                    // spans, so it has room floor on each side.
                    case RIGHT:
                        dx = currentRoom.x + currentRoom.w;
                        dy = MathUtils.random(Math.max(roomY, currentRoom.y), Math.min(roomY + roomH - 1, currentRoom.y + currentRoom.h - 1));
                        break;
                    case LEFT:
                        dx = currentRoom.x - 1;
                        dy = MathUtils.random(Math.max(roomY, currentRoom.y), Math.min(roomY + roomH - 1, currentRoom.y + currentRoom.h - 1));
                        break;
                    case UP:
                        dx = MathUtils.random(Math.max(roomX, currentRoom.x), Math.min(roomX + roomW - 1, currentRoom.x + currentRoom.w - 1));
                        dy = currentRoom.y - 1;
                        dh = true;
                        break;
                    case DOWN:
                        dx = MathUtils.random(Math.max(roomX, currentRoom.x), Math.min(roomX + roomW - 1, currentRoom.x + currentRoom.w - 1));
                        dy = currentRoom.y + currentRoom.h;
                        dh = true;
                        break;
                }
                // Left and right doors get vertical true, up and down doors false.
                map[dx][dy] = door(!dh);
                // The new room becomes current, so growth is depth-first.
                currentRoom = createRectRoom(roomX, roomY, roomW, roomH);
                break;
            }
            sA = 0;

        }
        createSomeAdditionalDoors(0.15f);
        removeDeadEnds();
        // Exit choose
        Room exitRoom;
        // Rooms one tile wide or high are rejected, as is the entry tile, and drawing repeats
        // until both tests pass.
        do {
            exitRoom = rooms.get(MathUtils.random(rooms.size() - 1));
            exitX = exitRoom.x + MathUtils.random(exitRoom.w - 1);
            exitY = exitRoom.y + MathUtils.random(exitRoom.h - 1);
        } while (exitRoom.w == 1 || exitRoom.h == 1 || exitX == entryX && exitY == entryY);
        map[exitX][exitY] = MapGenerator.TileTypes.stairsDown;
        addWalls();
        return map;
    }

    // with two additional rows/columns of earthWall surroundings
    protected boolean checkSpaceForRectRoom(int roomX, int roomY, int roomW, int roomH) {
        // The one-tile ring around the room must lie within 1..w-1 and 1..h-1, and only floor
        // tiles block the room.
        for (int y = roomY - 1; y < roomY + roomH + 1; y++) {
            for (int x = roomX - 1; x < roomX + roomW + 1; x++) {
                if (x < 1 || x > w - 1 || y < 1 || y > h - 1) return false;
                if (map[x][y] == MapGenerator.TileTypes.floor) return false;
            }
        }
        return true;
    }

    /**
     * Carves the rectangle as floor and records it; callers check space first.
     */
    protected Room createRectRoom(int roomX, int roomY, int roomW, int roomH) {
        for (int y = roomY; y < roomY + roomH; y++)
            for (int x = roomX; x < roomX + roomW; x++)
                map[x][y] = MapGenerator.TileTypes.floor;
        Room room = new Room(roomX, roomY, roomW, roomH);
        rooms.add(room);
        return room;
    }

    /**
     * A single earth wall between floors left and right, with walls above and below, may become a
     * door with the given chance; the vertical case is the same turned. Only plain floor counts,
     * so stairs and doors never trigger it.
     */
    private void createSomeAdditionalDoors(float everyDoorChance) {
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                if (map[x][y] != MapGenerator.TileTypes.earthWall) continue;
                if (map[x - 1][y] == MapGenerator.TileTypes.floor && map[x + 1][y] == MapGenerator.TileTypes.floor
                        && map[x][y - 1] == MapGenerator.TileTypes.earthWall && map[x][y + 1] == MapGenerator.TileTypes.earthWall) {
                    if (MathUtils.randomBoolean(everyDoorChance)) map[x][y] = door(true);
                } else if (map[x][y - 1] == MapGenerator.TileTypes.floor && map[x][y + 1] == MapGenerator.TileTypes.floor
                        && map[x - 1][y] == MapGenerator.TileTypes.earthWall && map[x + 1][y] == MapGenerator.TileTypes.earthWall) {
                    if (MathUtils.randomBoolean(everyDoorChance)) map[x][y] = door(false);
                }
            }
        }
    }

    /**
     * Any non-wall tile with 3 or 4 earth wall neighbours is filled, and passes repeat until one
     * finds nothing, because filling a tile can make its neighbour a new dead end.
     */
    private void removeDeadEnds() {
        boolean deadEndFound = true;
        while (deadEndFound) {
            deadEndFound = false;
            for (int y = 1; y < h - 1; y++) {
                for (int x = 1; x < w - 1; x++) {
                    if (map[x][y] == MapGenerator.TileTypes.earthWall) continue;
                    int walls = 0;
                    if (map[x - 1][y] == MapGenerator.TileTypes.earthWall) walls++;
                    if (map[x + 1][y] == MapGenerator.TileTypes.earthWall) walls++;
                    if (map[x][y - 1] == MapGenerator.TileTypes.earthWall) walls++;
                    if (map[x][y + 1] == MapGenerator.TileTypes.earthWall) walls++;
                    if (walls >= 3) {
                        deadEndFound = true;
                        map[x][y] = MapGenerator.TileTypes.earthWall;
                    }
                }
            }
        }

        // Rooms one tile wide or high are shrunk to the span still open after filling, and removed
        // when none is left; i-- keeps the index on the next room after a removal.
        for (int i = 0; i < rooms.size(); i++) {
            Room room = rooms.get(i);
            if (room.w == 1) {
                // Example: y 5, h 6 with only rows 7 and 8 still open gives newY 7, newLY 9, so h
                // becomes 2.
                int newY = room.y + room.h;
                int newLY = room.y;
                for (int wY = room.y; wY < room.y + room.h; wY++) {
                    if (map[room.x][wY] != MapGenerator.TileTypes.earthWall) {
                        if (newY > wY) newY = wY;
                        newLY = wY + 1;
                    }
                }
                if (newLY > newY) {
                    room.y = newY;
                    room.h = newLY - newY;
                    rooms.set(i, room);
                } else {
                    rooms.remove(i--);
                    continue;
                }
            } if (room.h == 1) {
                int newX = room.x + room.w;
                int newLX = room.x;
                for (int wX = room.x; wX < room.x + room.w; wX++) {
                    if (map[wX][room.y] != MapGenerator.TileTypes.earthWall) {
                        if (newX > wX) newX = wX;
                        newLX = wX + 1;
                    }
                }
                if (newLX > newX) {
                    room.x = newX;
                    room.w = newLX - newX;
                    rooms.set(i, room);
                } else rooms.remove(i--);
            }
        }

    }

    /**
     * Doors do not count here, so walls around doors are set only by the floor next to them.
     */
    private boolean isFloor(int x, int y) {
        return map[x][y] == MapGenerator.TileTypes.floor || map[x][y] == MapGenerator.TileTypes.stairsDown || map[x][y] == MapGenerator.TileTypes.stairsUp;
    }

    /**
     * Earth wall tiles with floor or stairs among their eight neighbours become plain wall, and
     * the rest stay earth wall.
     */
    protected void addWalls() {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (map[x][y] != MapGenerator.TileTypes.earthWall) continue;
                if (x - 1 > 0) {
                    if (isFloor(x - 1, y))
                        map[x][y] = MapGenerator.TileTypes.wall;
                    else if (y - 1 > 0 && isFloor(x - 1, y - 1))
                        map[x][y] = MapGenerator.TileTypes.wall;
                    else if (y + 1 < h && isFloor(x - 1, y + 1))
                        map[x][y] = MapGenerator.TileTypes.wall;
                }
                if (x + 1 < w) {
                    if (isFloor(x + 1, y))
                        map[x][y] = MapGenerator.TileTypes.wall;
                    else if (y - 1 > 0 && isFloor(x + 1, y - 1))
                        map[x][y] = MapGenerator.TileTypes.wall;
                    else if (y + 1 < h && isFloor(x + 1, y + 1))
                        map[x][y] = MapGenerator.TileTypes.wall;
                }
                if (y - 1 > 0 && isFloor(x, y - 1))
                    map[x][y] = MapGenerator.TileTypes.wall;
                else if (y + 1 < h && isFloor(x, y + 1))
                    map[x][y] = MapGenerator.TileTypes.wall;
            }
        }
    }


    /**
     * Resets the room list and fills every tile with earth wall, so repeated gen calls start
     * fresh.
     */
    protected void clearMap() {
        rooms.clear();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                map[x][y] = MapGenerator.TileTypes.earthWall;
            }
        }
    }

    /**
     * Returns a doorVC or doorHC tile with chance 0.8, otherwise doorVO or doorHO.
     */
    protected MapGenerator.TileTypes door(boolean vertical) {
        if (MathUtils.randomBoolean(0.8f)) {
            if (vertical) return MapGenerator.TileTypes.doorVC;
            else return MapGenerator.TileTypes.doorHC;
        } else {
            if (vertical) return MapGenerator.TileTypes.doorVO;
            else return MapGenerator.TileTypes.doorHO;
        }
    }

    /**
     * Room rectangle in tile coordinates plus the sides not yet tried for growing a further room.
     */
    protected class Room {
        public int x, y, w, h;
        // Directions that lead to further rooms are 'available'
        LinkedList<Variables.Dir> availableDirections;

        Room(int x, int y, int w, int h) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            availableDirections = new LinkedList<>(Arrays.asList(Variables.Dir.values()));
        }

        /**
         * Equality by rectangle lets indexOf and remove on the room list find a room by its
         * position and size.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof Room) {
                Room r = (Room) obj;
                return x == r.x && y == r.y && w == r.w && h == r.h;
            } else return false;
        }
    }
}
