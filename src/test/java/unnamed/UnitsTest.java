/*
 * Drives a running game through the static Phone helpers and checks the shared static canvas after
 * each input. Every test starts with newGame, looks up entities by number with MapTest.find, then
 * issues key presses and cursor moves. Timed state changes are checked with waitFor or polling
 * loops with time limits rather than fixed delays.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MapTest.find;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Jobs 8-11: select and toolbar, combat, harvest, destroy own unit.
 */
public class UnitsTest {

    /**
     * Scans a strip 12 rows high just above the toolbar, x from 2 to 59, and returns true on the
     * first pure white pixel; no white means no label is drawn.
     */
    private static boolean labelShown() {
        for (int y = canvas.toolbar.y - 12; y < canvas.toolbar.y; y++) {
            for (int x = 2; x < 60; x++) {
                if (pixel(x, y) == 0xffffff) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void job8SelectStepsThroughItemsAndStarDeselects() {
        newGame();
        Unit unit = (Unit) find(canvas.playerUnits, 101);
        select(unit);
        assertSame(unit, canvas.selectedEntity);
        assertTrue(unit.active);
        assertEquals(50, canvas.toolbar.getSelectedItem());
        // After 2500 ms with no key pressed, no label may be drawn; pressing SOFT_LEFT then moves
        // the item from 50 to 51 and must bring the label back within 1500 ms.
        sleep(2500);
        assertFalse(labelShown());
        press(SOFT_LEFT);
        assertEquals(51, canvas.toolbar.getSelectedItem());
        waitFor("the item's label", () -> labelShown(), 1500);

        // Selecting the HQ must deactivate the unit and reset the toolbar to item 0, and STAR then
        // clears the selection so the toolbar reports -1.
        Building hq = (Building) find(canvas.playerStructures, 0);
        select(hq);
        assertSame(hq, canvas.selectedEntity);
        assertFalse(unit.active);
        assertEquals(0, canvas.toolbar.getSelectedItem());
        press(STAR);
        assertNull(canvas.selectedEntity);
        assertFalse(hq.active);
        assertEquals(-1, canvas.toolbar.getSelectedItem());
    }

    @Test
    public void job9OrderedUnitDestroysEnemyThatFiresBackThenGuards() {
        newGame();
        Unit tank = (Unit) find(canvas.playerUnits, 102);
        Unit enemy = (Unit) canvas.findEntityAt(canvas.enemyUnits, null, 425, 215);
        // Moves the tank to within about 125 pixels of the enemy found at 425,215.
        place(tank, 300, 210);
        select(tank);
        item(52);
        // The 7-pixel offset puts the cursor inside the enemy, so FIRE picks it as the target.
        cursorTo(enemy.left + 7, enemy.top + 7);
        press(FIRE);
        assertSame(enemy, tank.attackTarget);
        boolean missiles = false;
        boolean firedAt = false;
        // Polls every 10 ms for up to 25 s, and the |= makes each flag stay true once any shot has
        // been seen, even if the shot list empties later.
        long end = System.currentTimeMillis() + 25000;
        while (enemy.alive && System.currentTimeMillis() < end) {
            missiles |= canvas.playerShots.size() > 0;
            firedAt |= canvas.enemyShots.size() > 0;
            sleep(10);
        }
        assertFalse("destroyed", enemy.alive);
        assertFalse(canvas.enemyUnits.contains(enemy));
        assertTrue(missiles);
        assertTrue("the enemy fired back", firedAt);
        assertEquals("an explosion's sound", 1, field(SoundPlayer.class, null, "currentTrack"));
        assertTrue("an explosion", canvas.effects.size() > 0);
        waitFor("the attack order ends", () -> tank.getState() == 51, 1000);
        assertTrue("hits lower strength", tank.strength < tank.hitPoints);

        Sprite other = (Sprite) canvas.enemyUnits.elementAt(0);
        waitFor("standing", () -> !tank.pathing, 3000);
        int x = tank.left;
        int y = tank.top;
        tank.attackTarget = other;
        tank.bounceOff();
        // The dot product is positive when the new target lies on the far side of the tank from
        // the other sprite: with the tank centre 50 right of other.left and targetX 10 past x, it
        // gives 500 > 0.
        assertTrue("a miss steps away from the target", (tank.targetX - x) * (x + tank.halfWidth - other.left)
                + (tank.targetY - y) * (y + tank.halfHeight - other.top) > 0);
    }

    @Test
    public void job10HarvesterFillsUpCarriesTheLoadHomeAndGoesBack() {
        newGame();
        BuildingSprite harvester = (BuildingSprite) find(canvas.playerUnits, 104);
        Sprite field = (Sprite) canvas.resources.elementAt(0);
        select(harvester);
        item(53);
        cursorTo(field.left + 15, field.top + 15);
        press(FIRE);
        // A full load must not be paid yet, so the money stays at 1000.
        waitFor("a full load", () -> harvester.range2 == 49);
        assertEquals(1000, canvas.money);
        // The harvester is unavailable while inside the HQ; after unloading, the money rises from
        // 1000 to 1098 and it becomes available again.
        waitFor("inside the HQ", () -> !harvester.available);
        assertTrue(harvester.collidesWith(find(canvas.playerStructures, 0), 2));
        waitFor("the money", () -> canvas.money == 1098);
        assertTrue(harvester.available);
        // A nonzero range2 while touching the field shows it has gone back to gathering.
        waitFor("back at the field", () -> harvester.range2 > 0 && field.collidesWith(harvester, 2));
    }

    @Test
    public void job11DestroyAsksToConfirmAndTheLeftSoftKeyCancels() {
        newGame();
        Unit unit = (Unit) find(canvas.playerUnits, 101);
        select(unit);
        item(54);
        press(FIRE);
        assertTrue(canvas.confirmMode);
        assertEquals(GameUtils.gameTexts[19], canvas.messageText);
        // SOFT_LEFT cancels, so the unit stays; SOFT_RIGHT later confirms and removes it.
        press(SOFT_LEFT);
        assertFalse(canvas.messageVisible);
        assertTrue(canvas.playerUnits.contains(unit));
        item(54);
        press(FIRE);
        press(SOFT_RIGHT);
        assertFalse(canvas.playerUnits.contains(unit));
        assertFalse(unit.alive);
        assertNull(canvas.selectedEntity);
        assertFalse(canvas.messageVisible);
    }
}
