package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A structure or a resource field. As in Unit, hitPoints is the full strength and strength the
 * strength now. enemyOwned marks an enemy structure. linkedBuilding is the HQ's
 * placement preview or the structure it builds, a structure's builder while it is built, or a gun
 * tower's target.
 */
public class Building extends Sprite {

    public boolean seen;
    public boolean enemyOwned;
    public boolean locked;
    public boolean complete;
    public int variant;
    public Sprite linkedBuilding;
    private long buildStart;
    private long lastShot;

    // Per kind: cost, strength, reach (px), reload (ms), build time (ms). Rows 0-7 are the
    // structures, rows 8-12 the units 100-104.
    private static final int[][] values = {
        {0, 200, 0, 0, 0},        // 0 HQ
        {300, 150, 0, 0, 3000},   // 1 barracks
        {500, 200, 0, 0, 4000},   // 2 factory
        {0, 0, 0, 0, 0},          // 3 none
        {0, 200, 0, 0, 0},        // 4 enemy HQ
        {0, 1, 0, 0, 0},          // 5 resource field
        {20, 60, 0, 0, 1000},     // 6 wall
        {200, 120, 50, 1000, 2000}, // 7 gun tower
        {0, 40, 45, 1000, 0},     // 100 enemy unit
        {100, 40, 45, 800, 0},    // 101 infantry
        {150, 60, 60, 1200, 0},   // 102 light tank
        {250, 80, 65, 1500, 0},   // 103 heavy tank
        {200, 50, 0, 0, 0}};      // 104 harvester

    private static final int[][] items = {{0, 1, 2, 3, 6, 10}, {7, 10, 4}, {8, 9, 10, 4}, null, null, null, {10, 4}, {5, 10, 4}};
    // The kind each item makes: 0-3 structures, 6-9 units.
    private static final int[] madeKinds = {1, 2, 6, 7, -1, -1, 104, 101, 102, 103};

    public Building(int kind) {
        super(0, 0, kind < 6 ? GameUtils.cellWidth : GameUtils.halfCellWidth, kind < 6 ? GameUtils.cellHeight : GameUtils.halfCellHeight);
        this.kind = kind;
        hitPoints = valuesOf(kind)[1];
        strength = hitPoints;
    }

    public static int[] valuesOf(int kind) {
        return values[kind < 100 ? kind : kind - 92];
    }

    public int[] getItems() {
        return items[kind];
    }

    public static boolean isBuildable(int item) {
        return item >= 0 && item <= 3;
    }

    /**
     * A buildable item puts a new structure of its kind on the half cell under (x, y) as the
     * preview; another item drops it. Nothing changes while the HQ builds.
     */
    public void previewAt(int item, int x, int y) {
        if (locked) {
            return;
        }
        if (linkedBuilding != null) {
            game.mapView.invalidateRect(linkedBuilding.left, linkedBuilding.top, linkedBuilding.width, linkedBuilding.height);
        }
        linkedBuilding = null;
        if (isBuildable(item)) {
            Building preview = new Building(madeKinds[item]);
            preview.game = game;
            preview.left = x / GameUtils.halfCellWidth * GameUtils.halfCellWidth;
            preview.top = y / GameUtils.halfCellHeight * GameUtils.halfCellHeight;
            linkedBuilding = preview;
        }
    }

    private boolean pay(int cost) {
        if (game.money < cost) {
            return false;
        }
        game.money -= cost;
        return true;
    }

    /**
     * Carries out an item at (x, y): builds the preview, makes a unit, sells, repairs or picks the
     * tower's target. Lacking money or room, a message says so.
     */
    public void useItem(int item, int x, int y) {
        if (isBuildable(item)) {
            if (locked || linkedBuilding == null) {
                return;
            }
            Building site = (Building) linkedBuilding;
            if (!game.mapView.isPlaceable(site) || !pay(valuesOf(site.kind)[0])) {
                game.showMessage(GameUtils.gameTexts[15], false);
                return;
            }
            site.strength = 1;
            site.complete = false;
            site.seen = true;
            site.linkedBuilding = this;
            site.buildStart = System.currentTimeMillis();
            site.inView = game.mapView.isVisible(site);
            game.playerStructures.addElement(site);
            game.mapView.setFree(site, false);
            game.mapView.reveal(site.left, site.top, site.width / GameUtils.halfCellWidth * 2);
            setLocked(true, true);
        } else if (item >= 6 && item <= 9) {
            BuildingSprite unit = new BuildingSprite(madeKinds[item]);
            unit.game = game;
            if (!placeBeside(unit) || !pay(valuesOf(unit.kind)[0])) {
                game.showMessage(GameUtils.gameTexts[15], false);
                return;
            }
            unit.inView = game.mapView.isVisible(unit);
            game.playerUnits.addElement(unit);
            game.mapView.reveal(unit.left, unit.top, 2);
            unit.moveTo(x, y);
        } else if (item == 4) {
            game.money += valuesOf(kind)[0] / 2;
            alive = false;
            game.removeEntity(this);
        } else if (item == 10) {
            if (!pay(hitPoints - strength)) {
                game.showMessage(GameUtils.gameTexts[15], false);
                return;
            }
            strength = hitPoints;
        } else if (item == 5) {
            linkedBuilding = game.findEntityAt(game.enemyUnits, game.enemyStructures, x, y);
        }
    }

    /**
     * Puts the unit on the first free half cell round this structure.
     */
    private boolean placeBeside(Unit unit) {
        for (int y = top - GameUtils.halfCellHeight; y <= top + height; y += GameUtils.halfCellHeight) {
            for (int x = left - GameUtils.halfCellWidth; x <= left + width; x += GameUtils.halfCellWidth) {
                if (game.mapView.isFree(x, y, true)) {
                    unit.left = x;
                    unit.top = y;
                    return true;
                }
            }
        }
        return false;
    }

    public void setLocked(boolean locked, boolean keepLink) {
        this.locked = locked;
        if (!keepLink) {
            linkedBuilding = null;
        }
    }

    /**
     * Returns false when the hit destroys the structure.
     */
    public boolean absorbHit(int damage) {
        strength -= damage;
        if (strength <= 0) {
            strength = 0;
            alive = false;
            return false;
        }
        return true;
    }

    public void paint(Graphics g) {
        if (!dirty || !inView) {
            return;
        }
        dirty = false;
        int x = left - game.mapView.viewLeft;
        int y = top - game.mapView.viewTop;
        GameUtils.clipTo(g, x, y, width, height);
        if (kind == 6) {
            g.drawImage(GameUtils.images[12], x - variant * width, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(GameUtils.images[10], x - kind * width, y, Graphics.TOP | Graphics.LEFT);
        }
        if (active) {
            // The outline blinks as in Unit: red shades for the enemy's, green for the player's.
            if (counter == 0 || counter % 2 == 1) {
                g.setColor(enemyOwned ? 16744576 : 0xff00);
            } else {
                g.setColor(enemyOwned ? 8388608 : 0x6000);
            }
            g.drawRect(x, y, width - 1, height - 1);
        }
        if (active || !complete) {
            GameUtils.clipTo(g, x, y - 4, width, 3);
            GameUtils.drawBar(g, x, y - 4, width - 1, 10551200, hitPoints, strength);
        }
    }

    public void update(long now) {
        if (counter > 0 && now - timestamp > 50) {
            counter--;
            if (counter == 0 && enemyOwned) {
                active = false;
            }
            timestamp = now;
            dirty = true;
        }
        if (!seen && !game.mapView.isHidden(left, top)) {
            seen = true;
        }
        if (!complete && linkedBuilding != null) {
            // Under construction: strength grows to full over the build time.
            strength = (int) Math.min(hitPoints, 1 + (now - buildStart) * hitPoints / valuesOf(kind)[4]);
            if (strength == hitPoints) {
                complete = true;
                ((Building) linkedBuilding).setLocked(false, false);
                if (game.selectedEntity == linkedBuilding) {
                    ((Building) linkedBuilding).previewAt(game.toolbar.getSelectedItem(), game.cursorX, game.cursorY);
                }
                linkedBuilding = null;
                game.mapView.invalidateRect(left, top - 5, width, 5);
            }
        }
        if (locked && linkedBuilding != null && !linkedBuilding.alive) {
            setLocked(false, false);
        }
        if (kind == 7 && complete && now - lastShot > valuesOf(7)[3]) {
            fire(now);
        }
    }

    /**
     * A gun tower fires at its target, or else at the nearest enemy in reach.
     */
    private void fire(long now) {
        int reach = valuesOf(7)[2];
        Sprite target = linkedBuilding;
        if (target == null || !target.alive || !BuildingSprite.inReach(this, target, reach)) {
            target = enemyOwned ? BuildingSprite.nearest(this, game.playerUnits, game.playerStructures, reach)
                    : BuildingSprite.nearest(this, game.enemyUnits, game.enemyStructures, reach);
        }
        if (target == null) {
            return;
        }
        lastShot = now;
        int direction = game.mapView.nextDirection(-1, left + halfWidth, top + halfHeight, target.left + target.width / 2, target.top + target.height / 2);
        Missile shot = new Missile(game, this, 0, left + halfWidth - 1, top + halfHeight - 1, direction);
        if (enemyOwned) {
            game.enemyShots.addElement(shot);
        } else {
            game.playerShots.addElement(shot);
        }
    }

    /**
     * Selecting starts the same 11-tick blink as Unit.
     */
    public void setSelected(boolean select) {
        active = select;
        if (select) {
            counter = 11;
            timestamp = System.currentTimeMillis();
        } else if (game != null) {
            game.mapView.invalidateRect(left, top - 5, width, height);
        }
    }

    /**
     * Starts with the kind byte, which loadSavedGame dispatches on. The returned index is not
     * advanced.
     */
    public int save(ByteArrayOutputStream out, int index) {
        out.write(kind);
        out.write(left / 256);
        out.write(left % 256);
        out.write(top / 256);
        out.write(top % 256);
        out.write(hitPoints / 256);
        out.write(hitPoints % 256);
        out.write(strength / 256);
        out.write(strength % 256);
        out.write(enemyOwned ? 1 : 0);
        out.write(variant);
        out.write(active ? 1 : 0);
        out.write(seen ? 1 : 0);
        return index;
    }

    /**
     * Reads what save wrote. Only complete structures are saved; a structure blocks its half
     * cells again.
     */
    public int load(byte[] data, int index) {
        kind = data[index++] & 255;
        left = ((data[index++] & 255) << 8) + (data[index++] & 255);
        top = ((data[index++] & 255) << 8) + (data[index++] & 255);
        hitPoints = ((data[index++] & 255) << 8) + (data[index++] & 255);
        strength = ((data[index++] & 255) << 8) + (data[index++] & 255);
        enemyOwned = data[index++] == 1;
        variant = data[index++];
        active = data[index++] == 1;
        seen = data[index++] == 1;
        complete = true;
        if (kind != 5) {
            game.mapView.setFree(this, false);
        }
        return index;
    }

    /**
     * The map record, laid out as Unit.loadExtra reads it; the byte a unit keeps its direction in
     * is the owner here, 1 for the enemy.
     */
    public int loadExtra(byte[] data, int index) {
        index += 4;
        kind = data[index++];
        left = ((data[index++] & 255) << 8) + (data[index++] & 255);
        top = ((data[index++] & 255) << 8) + (data[index++] & 255);
        index += 5;
        hitPoints = ((data[index++] & 255) << 8) + (data[index++] & 255);
        strength = hitPoints;
        index += 5;
        enemyOwned = data[index++] == 1;
        seen = !enemyOwned;
        complete = true;
        return index;
    }
}
