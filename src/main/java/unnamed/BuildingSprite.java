package unnamed;

import java.util.Vector;

/**
 * A player's unit, kinds 101-104. Its order is Unit's state: 50 move (hold fire), 51 guard, 52
 * attack, 53 harvest; 54 (destroy) is carried out by Unit itself.
 */
public class BuildingSprite extends Unit {

    public int[] items;
    // false while a harvester is inside the HQ unloading
    public boolean available;

    public BuildingSprite(int kind) {
        super(null, kind, 0, 0, 0);
        items = kind == 104 ? new int[] {50, 53, 54} : new int[] {50, 51, 52, 54};
        available = true;
        hitPoints = Building.valuesOf(kind)[1];
        strength = hitPoints;
    }

    /**
     * A harvester saved inside the HQ (active2 off) goes on unloading.
     */
    public int load(byte[] data, int index) {
        index = super.load(data, index);
        available = active2;
        return index;
    }

    public void update(long now) {
        super.update(now);
        if (!available) {
            unload(now);
            return;
        }
        if (pathing) {
            move();
            game.mapView.reveal(left, top, 2);
        }
        switch (getState()) {
            case 52:
                // A destroyed target ends the attack order; with no target given, the unit guards.
                if (attackTarget != null) {
                    if (!attackTarget.alive) {
                        setOrderAt(51, -1, -1);
                    } else {
                        engage(this, attackTarget, now);
                    }
                    break;
                }
            case 51:
                if (kind != 104 && !pathing) {
                    fire(this, nearest(this, game.enemyUnits, game.enemyStructures, Building.valuesOf(kind)[2]), now);
                }
                break;
            case 53:
                harvest(now);
                break;
        }
    }

    /**
     * ammo is the harvester's leg: 1 to the resource field and filling, 2 carrying the load to the
     * HQ, 3 inside the HQ.
     */
    private void harvest(long now) {
        if (attackTarget == null && game.resources.size() > 0) {
            attackTarget = (Sprite) game.resources.elementAt(0);
        }
        if (ammo == 2 && (building == null || !building.alive)) {
            building = game.findHeadquarters();
        }
        Sprite goal = ammo == 1 ? attackTarget : building;
        if (goal == null) {
            return;
        }
        if (!goal.collidesWith(this, 2)) {
            if (!pathing && !requestPending) {
                moveTo(goal.left + goal.width / 2, goal.top + goal.height / 2);
            }
            return;
        }
        stop();
        if (ammo == 2) {
            // In through the door: hidden until unloaded.
            available = false;
            active2 = false;
            actionTime = now;
            game.mapView.invalidateRect(left - 1, top - 9, width + 2, height + 9);
        } else if (now - actionTime > 50) {
            actionTime = now;
            range2++;
            if (range2 >= 49) {
                ammo = 2;
            }
        }
    }

    private void unload(long now) {
        if (now - actionTime > 1000) {
            game.money += range2 * 2;
            range2 = 0;
            ammo = 1;
            available = true;
            active2 = true;
            dirty = true;
        }
    }

    private void stop() {
        if (pathing) {
            clearPath();
            pathing = false;
        }
    }

    /**
     * Out of reach the unit chases the target; in reach it stops, unless it is stepping aside after
     * a miss (Unit.bounceOff sets steppingAside), and fires.
     */
    static void engage(Unit unit, Sprite target, long now) {
        if (!unit.pathing) {
            unit.steppingAside = false;
        }
        if (!inReach(unit, target, Building.valuesOf(unit.kind)[2])) {
            if (!unit.pathing && !unit.requestPending) {
                unit.moveTo(target.left + target.width / 2, target.top + target.height / 2);
            }
            return;
        }
        if (unit.pathing && !unit.steppingAside) {
            unit.clearPath();
            unit.pathing = false;
        }
        if (!unit.pathing) {
            fire(unit, target, now);
        }
    }

    /**
     * Faces the target and shoots, at most once a reload time.
     */
    static void fire(Unit unit, Sprite target, long now) {
        if (target == null || now - unit.actionTime < Building.valuesOf(unit.kind)[3]) {
            return;
        }
        int direction = unit.game.mapView.nextDirection(unit.direction, unit.left + unit.halfWidth, unit.top + unit.halfHeight,
                target.left + target.width / 2, target.top + target.height / 2);
        if (direction != -1) {
            unit.actionTime = now;
            unit.direction = direction;
            unit.shoot();
        }
    }

    private static int distance2(Sprite from, Sprite to) {
        int dx = from.left + from.width / 2 - to.left - to.width / 2;
        int dy = from.top + from.height / 2 - to.top - to.height / 2;
        return dx * dx + dy * dy;
    }

    static boolean inReach(Sprite from, Sprite to, int reach) {
        return distance2(from, to) <= reach * reach;
    }

    /**
     * The nearest sprite of the two lists within reach of from, or null.
     */
    static Sprite nearest(Sprite from, Vector first, Vector second, int reach) {
        Sprite found = null;
        int best = reach * reach;
        for (int i = first.size() + second.size() - 1; i >= 0; i--) {
            Sprite sprite = (Sprite) (i < first.size() ? first.elementAt(i) : second.elementAt(i - first.size()));
            if (distance2(from, sprite) <= best) {
                best = distance2(from, sprite);
                found = sprite;
            }
        }
        return found;
    }
}
