/*
 * Holds money and a list of sprites read from a level byte array. load skips a 4-byte header and
 * reads money, then hands each following type 2 record to a new sprite's loadExtra, which returns
 * where the next record starts.
 */
package unnamed;

import java.util.Vector;

public class UnitRoster {

    private Level level;
    public String name;
    public int money;
    private Vector units;
    public String description;


    public UnitRoster(Level level) {
        this.level = level;
        money = 0;
        units = new Vector();
    }


    /**
     * units becomes null, so the roster can't be read or loaded again afterwards.
     */
    public void clear() {
        units.removeAllElements();
        units = null;
        System.gc();
    }


    public Sprite getUnit(int index) {
        return (Sprite) units.elementAt(index);
    }


    public int getCount() {
        return units.size();
    }


    public int load(byte[] data, int Index) {
        Sprite unit = null;
        int count = 0;
        Index += 4;
        name = "";
        // Big-endian 16-bit amount: bytes 3 and 232 give 1000.
        money = ((data[Index] & 255) << 8) + (data[Index + 1] & 255);
        Index += 2;
        // The loop stops at the first record whose peeked type is not 2.
        while (Index < data.length - 1 && Level.peekType(data, Index) == 2) {
            unit = Sprite.create(Sprite.readKind(data, Index));
            unit.game = level.game;
            Index = unit.loadExtra(data, Index);
            units.addElement(unit);
        }
        return Index;
    }
}
