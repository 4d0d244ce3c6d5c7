package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The map: its tiles, the fog over them, the half-cell grid that blocks movement and placing, and
 * the view into the map. Tiles are drawn only while marked dirty; left and top of the view are map
 * coordinates.
 */
public class Level {

    public CalraVikCanvas game;
    public int mapWidth, mapHeight;
    public int viewLeft, viewTop;
    public int viewWidth, viewHeight;

    private int miniWidth, miniHeight;
    private int columns, rows;
    private byte[] tiles;
    private boolean[] hidden;
    private boolean[] dirty;
    // One entry per half cell, columns * 2 of them in a row.
    private boolean[] blocked;
    private byte[] data;
    private Vector steps;
    private String[] texts;
    private int flashX, flashY, flashCount;

    // Tile codes: 0 plain, 1 rough, 2 water. Minimap colours by code.
    private static final int[] terrainColors = {0x3c7a28, 0x8a6a3a, 0x2848c8};
    private static final int[] stepX = {0, 1, 1, 1, 0, -1, -1, -1};
    private static final int[] stepY = {-1, -1, 0, 1, 1, 1, 0, -1};

    public Level(CalraVikCanvas game, int viewWidth, int viewHeight, int miniWidth, int miniHeight) {
        this.game = game;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.miniWidth = miniWidth;
        this.miniHeight = miniHeight;
    }

    /**
     * Records start with type, 0, and the whole record's length as a big-endian pair.
     */
    public static int peekType(byte[] data, int offset) {
        return data[offset];
    }

    private static int readPair(byte[] data, int offset) {
        return ((data[offset] & 255) << 8) + (data[offset + 1] & 255);
    }

    /**
     * Reads the map record and notes where each step record starts. The data is kept for
     * loadLevel.
     */
    public void loadTiles(byte[] data, int offset) {
        this.data = data;
        steps = new Vector();
        for (int pos = offset; pos < data.length - 3; pos += readPair(data, pos + 2)) {
            if (peekType(data, pos) == 0) {
                setTiles(data, pos + 6, data[pos + 4] & 255, data[pos + 5] & 255);
            } else if (peekType(data, pos) == 1) {
                steps.addElement(new Integer(pos));
            }
        }
    }

    /**
     * Every tile starts hidden and dirty; water blocks its four half cells.
     */
    private void setTiles(byte[] source, int pos, int cols, int rowCount) {
        columns = cols;
        rows = rowCount;
        mapWidth = columns * GameUtils.cellWidth;
        mapHeight = rows * GameUtils.cellHeight;
        tiles = new byte[columns * rows];
        System.arraycopy(source, pos, tiles, 0, tiles.length);
        hidden = new boolean[tiles.length];
        dirty = new boolean[tiles.length];
        blocked = new boolean[tiles.length * 4];
        for (int i = 0; i < tiles.length; i++) {
            hidden[i] = true;
            dirty[i] = true;
            if (tiles[i] == 2) {
                int half = (i / columns) * 4 * columns + (i % columns) * 2;
                blocked[half] = blocked[half + 1] = true;
                blocked[half + columns * 2] = blocked[half + columns * 2 + 1] = true;
            }
        }
    }

    public int getLevelCount() {
        return steps.size();
    }

    public void loadTexts(String name) {
        texts = GameUtils.readTextLines(name);
    }

    /**
     * Steps count from 1. The text file holds a name and a description line per step.
     */
    public UnitRoster loadLevel(int step) {
        UnitRoster roster = new UnitRoster(this);
        roster.load(data, ((Integer) steps.elementAt(step - 1)).intValue());
        roster.name = texts[(step - 1) * 2];
        roster.description = texts[(step - 1) * 2 + 1];
        return roster;
    }

    /**
     * Centres the view on (cx, cy), kept inside the map. Returns true when it moved.
     */
    public boolean scrollTo(int cx, int cy) {
        int left = Math.max(0, Math.min(cx - viewWidth / 2, mapWidth - viewWidth));
        int top = Math.max(0, Math.min(cy - viewHeight / 2, mapHeight - viewHeight));
        if (left == viewLeft && top == viewTop) {
            return false;
        }
        viewLeft = left;
        viewTop = top;
        invalidateRect(viewLeft, viewTop, viewWidth, viewHeight);
        return true;
    }

    public boolean isVisible(Sprite sprite) {
        return sprite.left < viewLeft + viewWidth && sprite.left + sprite.width > viewLeft
                && sprite.top < viewTop + viewHeight && sprite.top + sprite.height > viewTop;
    }

    /**
     * Marks the tiles under the rectangle, grown by 2 px on each side, to be drawn again.
     */
    public void invalidateRect(int x, int y, int w, int h) {
        if (dirty == null) {
            return;
        }
        int lastColumn = Math.min(columns - 1, (x + w + 1) / GameUtils.cellWidth);
        int lastRow = Math.min(rows - 1, (y + h + 1) / GameUtils.cellHeight);
        for (int row = Math.max(0, (y - 2) / GameUtils.cellHeight); row <= lastRow; row++) {
            for (int col = Math.max(0, (x - 2) / GameUtils.cellWidth); col <= lastColumn; col++) {
                dirty[row * columns + col] = true;
            }
        }
    }

    /**
     * Draws the dirty tiles in view from the terrain sheet, a column per tile code, and clears
     * their marks.
     */
    public void paintTiles(Graphics g, int x, int y) {
        int lastColumn = Math.min(columns - 1, (viewLeft + viewWidth - 1) / GameUtils.cellWidth);
        int lastRow = Math.min(rows - 1, (viewTop + viewHeight - 1) / GameUtils.cellHeight);
        for (int row = viewTop / GameUtils.cellHeight; row <= lastRow; row++) {
            for (int col = viewLeft / GameUtils.cellWidth; col <= lastColumn; col++) {
                int i = row * columns + col;
                if (!dirty[i]) {
                    continue;
                }
                dirty[i] = false;
                int sx = col * GameUtils.cellWidth - viewLeft + x;
                int sy = row * GameUtils.cellHeight - viewTop + y;
                GameUtils.clipTo(g, sx, sy, GameUtils.cellWidth, GameUtils.cellHeight);
                g.drawImage(GameUtils.images[5], sx - tiles[i] * GameUtils.cellWidth, sy, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Drawn after the sprites: black over the hidden tiles in view, then the flash.
     */
    public void paintOverlay(Graphics g) {
        g.setColor(0);
        int lastColumn = Math.min(columns - 1, (viewLeft + viewWidth - 1) / GameUtils.cellWidth);
        int lastRow = Math.min(rows - 1, (viewTop + viewHeight - 1) / GameUtils.cellHeight);
        for (int row = viewTop / GameUtils.cellHeight; row <= lastRow; row++) {
            for (int col = viewLeft / GameUtils.cellWidth; col <= lastColumn; col++) {
                if (hidden[row * columns + col]) {
                    g.fillRect(col * GameUtils.cellWidth - viewLeft, row * GameUtils.cellHeight - viewTop, GameUtils.cellWidth, GameUtils.cellHeight);
                }
            }
        }
        if (flashCount > 0) {
            g.setColor(0xffffff);
            g.fillRect(flashX - viewLeft, flashY - viewTop, 5, 5);
            flashCount--;
            if (flashCount == 0) {
                invalidateRect(flashX, flashY, 5, 5);
            }
        }
    }

    /**
     * A small white flash at map (x, y) for the next count paints.
     */
    public void flashAt(int x, int y, int count) {
        if (flashCount > 0) {
            invalidateRect(flashX, flashY, 5, 5);
        }
        flashX = x;
        flashY = y;
        flashCount = count;
    }

    /**
     * The minimap: a cell per tile in its terrain's colour, black where hidden, and a frame round
     * the view.
     */
    public void paintMinimap(Graphics g, int x, int y) {
        for (int i = 0; i < tiles.length; i++) {
            g.setColor(hidden[i] ? 0 : terrainColors[tiles[i]]);
            g.fillRect(x + (i % columns) * miniWidth, y + (i / columns) * miniHeight, miniWidth, miniHeight);
        }
        g.setColor(0xffffff);
        g.drawRect(x + viewLeft * miniWidth / GameUtils.cellWidth, y + viewTop * miniHeight / GameUtils.cellHeight,
                viewWidth * miniWidth / GameUtils.cellWidth, viewHeight * miniHeight / GameUtils.cellHeight);
    }

    public int getMinimapWidth() {
        return columns * miniWidth;
    }

    public int getMinimapHeight() {
        return rows * miniHeight;
    }

    /**
     * Reveals the tiles within radius tiles of the tile under map point (x, y).
     */
    public void reveal(int x, int y, int radius) {
        int column = x / GameUtils.cellWidth;
        int row = y / GameUtils.cellHeight;
        for (int r = Math.max(0, row - radius); r <= Math.min(rows - 1, row + radius); r++) {
            for (int c = Math.max(0, column - radius); c <= Math.min(columns - 1, column + radius); c++) {
                int i = r * columns + c;
                if (hidden[i] && (r - row) * (r - row) + (c - column) * (c - column) <= radius * radius) {
                    hidden[i] = false;
                    dirty[i] = true;
                }
            }
        }
    }

    public boolean isHidden(int x, int y) {
        return hidden[(y / GameUtils.cellHeight) * columns + x / GameUtils.cellWidth];
    }

    /**
     * Reveals the whole map.
     */
    public void revealAll() {
        for (int i = 0; i < hidden.length; i++) {
            hidden[i] = false;
        }
        refreshFog(false);
    }

    /**
     * true covers every tile again; either way every tile is drawn again.
     */
    public void refreshFog(boolean hide) {
        for (int i = 0; i < dirty.length; i++) {
            hidden[i] = hidden[i] || hide;
            dirty[i] = true;
        }
    }

    /**
     * -1, 0 or 1 along x for directions 0 (north) to 7 (north-west) clockwise; 0 for -1.
     */
    public int deltaX(int direction) {
        return direction < 0 ? 0 : stepX[direction];
    }

    public int deltaY(int direction) {
        return direction < 0 ? 0 : stepY[direction];
    }

    /**
     * The one of eight directions nearest the line toward (toX, toY), or -1 when the points are
     * equal. Lines within about 22.5 degrees (tan ~ 5/12) of an axis keep to that axis.
     */
    public int nextDirection(int current, int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        if (dx == 0 && dy == 0) {
            return -1;
        }
        if (Math.abs(dy) * 12 < Math.abs(dx) * 5) {
            return dx > 0 ? 2 : 6;
        }
        if (Math.abs(dx) * 12 < Math.abs(dy) * 5) {
            return dy > 0 ? 4 : 0;
        }
        if (dx > 0) {
            return dy > 0 ? 3 : 1;
        }
        return dy > 0 ? 5 : 7;
    }

    /**
     * The half cells under the sprite become free (a structure removed) or blocked (placed).
     */
    public void setFree(Sprite sprite, boolean free) {
        for (int row = sprite.top / GameUtils.halfCellHeight; row <= (sprite.top + sprite.height - 1) / GameUtils.halfCellHeight; row++) {
            for (int col = sprite.left / GameUtils.halfCellWidth; col <= (sprite.left + sprite.width - 1) / GameUtils.halfCellWidth; col++) {
                blocked[row * columns * 2 + col] = !free;
            }
        }
    }

    private boolean inside(int x, int y, int w, int h) {
        return x >= 0 && y >= 0 && x + w <= mapWidth && y + h <= mapHeight;
    }

    private boolean isAreaBlocked(int x, int y, int w, int h) {
        for (int row = y / GameUtils.halfCellHeight; row <= (y + h - 1) / GameUtils.halfCellHeight; row++) {
            for (int col = x / GameUtils.halfCellWidth; col <= (x + w - 1) / GameUtils.halfCellWidth; col++) {
                if (blocked[row * columns * 2 + col]) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isFree(int x, int y, boolean solid) {
        return inside(x, y, 1, 1) && !(solid && isAreaBlocked(x, y, 1, 1));
    }

    /**
     * The sprite moved by (dx, dy) stays inside the map and, when solid, on no blocked half cell.
     * A unit reaches a waypoint within 1 px of it, so the blocked test spares a 1 px border.
     */
    public boolean canMove(Sprite sprite, int dx, int dy, boolean solid) {
        int x = sprite.left + dx;
        int y = sprite.top + dy;
        return inside(x, y, sprite.width, sprite.height)
                && !(solid && isAreaBlocked(x + 1, y + 1, sprite.width - 2, sprite.height - 2));
    }

    /**
     * -1 outside the map or, when solid, on a blocked half cell; else 2 on rough ground and 1 on
     * the rest.
     */
    public int stepCost(int column, int row, boolean solid, boolean other) {
        if (column < 0 || row < 0 || column >= columns * 2 || row >= rows * 2
                || (solid && blocked[row * columns * 2 + column])) {
            return -1;
        }
        return tiles[(row / 2) * columns + column / 2] == 1 ? 2 : 1;
    }

    /**
     * Inside the map, on no blocked half cell and on no hidden tile.
     */
    public boolean isPlaceable(Building building) {
        if (!inside(building.left, building.top, building.width, building.height)
                || isAreaBlocked(building.left, building.top, building.width, building.height)) {
            return false;
        }
        int right = building.left + building.width - 1;
        int bottom = building.top + building.height - 1;
        return !isHidden(building.left, building.top) && !isHidden(right, building.top)
                && !isHidden(building.left, bottom) && !isHidden(right, bottom);
    }

    /**
     * Size, view position, tiles and fog. Like the sprites' save, the returned position is not
     * advanced.
     */
    public int save(ByteArrayOutputStream out, int pos) {
        out.write(columns);
        out.write(rows);
        out.write(viewLeft / 256);
        out.write(viewLeft % 256);
        out.write(viewTop / 256);
        out.write(viewTop % 256);
        out.write(tiles, 0, tiles.length);
        for (int i = 0; i < hidden.length; i++) {
            out.write(hidden[i] ? 1 : 0);
        }
        return pos;
    }

    /**
     * Reads what save wrote and returns the offset after it. Water blocks again from the tiles;
     * everything is drawn again.
     */
    public int loadState(byte[] data, int pos) {
        setTiles(data, pos + 6, data[pos] & 255, data[pos + 1] & 255);
        viewLeft = readPair(data, pos + 2);
        viewTop = readPair(data, pos + 4);
        pos += 6 + tiles.length;
        for (int i = 0; i < hidden.length; i++) {
            hidden[i] = data[pos++] == 1;
        }
        return pos;
    }
}
