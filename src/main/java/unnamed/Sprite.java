/*
 * Holds the position, size and state shared by the game's map objects, and provides the rectangle
 * tests used for hits and overlap. create maps a numeric kind code to a concrete subclass.
 * readKind takes that code from a saved record, so a loader can build the right object before
 * calling its load. Subclasses supply saving, loading and selection.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

abstract public class Sprite {
    public CalraVikCanvas game;
    public int width, height;
    public int left, top;
    public int halfWidth, halfHeight;
    public boolean alive;
    public boolean active;
    public int hitPoints;
    public int kind;
    public int strength;
    public boolean dirty;
    public boolean inView;
    public int counter;
    public long timestamp;

    public Sprite(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        // The half sizes are computed only here, from the constructor arguments.
        halfWidth = width / 2;
        halfHeight = height / 2;
        alive = true;
        counter = 0;
        inView = true;
    }

    /**
     * Kinds 0 to 2 and 4 to 7 become buildings, 100 a base, and 101 to 104 building sprites. Any
     * other code, including 3, gives null.
     */
    public static Sprite create(int kind) {
        Sprite sprite = null;

        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
                sprite = new Building(kind);
                break;

            case 100:
                sprite = new BaseSprite();
                break;

            case 101:
            case 102:
            case 103:
            case 104:
                sprite = new BuildingSprite(kind);
                break;
        }
        return sprite;
    }

    public static int readKind(byte[] data, int offset) {
        // The kind byte sits 4 bytes into a record and is sign-extended, so stored values above
        // 127 read back negative.
        return (int)data[4 + offset];
    }

    public static boolean inRange(int min, int max, int value) {
        return value >= min && value <= max;
    }

    public boolean contains(int x, int y) {
        return overlaps(x, y, 1, 1);
    }

    // true when the given area overlaps this sprite
    public boolean overlaps(int x, int y, int w, int h) {
        if (left - x > 0 || left - x + width <= 0) {
            if (left - x <= 0 || left - x - w >= 0) {
                return false;
            }
        } else if (left - x + width <= 0) {
            return false;
        }
        if (top - y > 0 || top - y + height <= 0) {
            if (top - y <= 0 || top - y - h >= 0) {
                return false;
            }
        } else if (top - y + height <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Tests only the four corners of other against this rectangle grown by margin on every side.
     * For example, left 0, width 10 and margin 2 accept x from -2 to 11. Another sprite that
     * covers this one without a corner inside it is not reported.
     */
    public boolean collidesWith(Sprite other, int margin) {
        boolean check = false;

        // other's left-top corner is inside this area
        if (inRange(left - margin, left + margin + width - 1, other.left)
                && inRange(top - margin, top + margin + height - 1, other.top)
                // other's right-top corner is inside this area
                || inRange(left - margin, left + margin + width - 1, other.left + other.width - 1)
                && inRange(top - margin, top + margin + height - 1, other.top)
                // other's right-bottom corner is inside this area
                || inRange(left - margin, left + margin + width - 1, other.left + other.width - 1)
                && inRange(top - margin, top + margin + height - 1, other.top + other.height - 1)
                // other's left-bottom corner is inside this area
                || inRange(left - margin, left + margin + width - 1, other.left)
                && inRange(top - margin, top + margin + height - 1, other.top + other.height - 1)
        ) {
            check = true;
        }

        return check;
    }

    public boolean touches(Sprite other) {
        return overlaps(other.left, other.top, other.width, other.height);
    }

    public abstract int save(ByteArrayOutputStream output, int viewX);
    public abstract int load(byte[] data, int offset);
    public abstract int loadExtra(byte[] data, int offset);
    public abstract void setSelected(boolean value);
}
