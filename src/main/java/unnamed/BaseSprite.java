package unnamed;

/**
 * An enemy unit, kind 100: it attacks the nearest player unit or structure in sight.
 */
public class BaseSprite extends Unit {

    private static final int sight = 90;

    public BaseSprite() {
        super(null, 100, 0, 0, 0);
        hitPoints = Building.valuesOf(100)[1];
        strength = hitPoints;
    }

    public void update(long now) {
        super.update(now);
        if (pathing) {
            move();
        }
        attackTarget = BuildingSprite.nearest(this, game.playerUnits, game.playerStructures, sight);
        if (attackTarget != null) {
            BuildingSprite.engage(this, attackTarget, now);
        }
    }
}
