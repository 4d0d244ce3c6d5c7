/*
 * Exercises building, producing, selling and repairing through the HQ's toolbar, and the end of a
 * step by win or by loss. preview stores the HQ in the shared hq field and returns its
 * linkedBuilding, the site that buildHere confirms. A site costs 300, locks the HQ and blocks the
 * cell it covers until it completes; cell (7, 1) is the one under a site placed at (112, 22).
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MapTest.find;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Jobs 12-15: build, produce, sell and repair, win, lose; the rules of placing and building.
 */
public class StructuresTest {

    /**
     * Set by preview or by the test itself; tests that read it after preview rely on that call.
     */
    private static Building hq;

    /** Selects the HQ and steps to the item, which puts the preview at the cursor. */
    private static Building preview(int item) {
        hq = (Building) find(canvas.playerStructures, 0);
        select(hq);
        item(item);
        return (Building) hq.linkedBuilding;
    }

    /** Fire at the cursor, then the right soft key for yes. */
    private static void buildHere() {
        // While a message shows, fire only closes it (see job13), so the wait keeps this press for
        // the build; gameTexts[19] is the question asked.
        waitFor("the message to go", () -> !canvas.messageVisible);
        press(FIRE);
        assertEquals(GameUtils.gameTexts[19], canvas.messageText);
        press(SOFT_RIGHT);
    }

    @Test
    public void job12PreviewShowsWhereTheHqCanBuildAndTheBarracksGrows() {
        newGame();
        Building site = preview(0);
        assertEquals(1, site.kind);
        cursorTo(hq.left + 15, hq.top + 15);
        // Map positions become screen pixels by subtracting viewLeft and viewTop; the preview is
        // red where it may not stand, here over the HQ, and white where it may.
        waitFor("a red preview over the HQ", () -> pixel(site.left + 29 - canvas.mapView.viewLeft, site.top + 1 - canvas.mapView.viewTop) == 0xff0000);
        cursorTo(112, 22);
        // 105 is 7 cells of 15; 112/15 and 22/15 round down to cell (7, 1), which stepCost reports
        // as -1 below.
        assertEquals(105, site.left);
        waitFor("a white preview", () -> pixel(site.left + 29 - canvas.mapView.viewLeft, site.top + 1 - canvas.mapView.viewTop) == 0xffffff);
        buildHere();
        assertEquals(700, canvas.money);
        assertTrue(canvas.playerStructures.contains(site));
        assertTrue(hq.locked);
        assertTrue(site.strength < site.hitPoints);
        assertEquals(-1, canvas.mapView.stepCost(7, 1, true, false));
        // Strength grows to hitPoints within 6 s, then the HQ unlocks and its preview returns
        // within 1 s for a second site, 300 more.
        waitFor("full strength", () -> site.complete, 6000);
        assertEquals(site.hitPoints, site.strength);
        assertFalse(hq.locked);

        waitFor("the preview back at the cursor", () -> hq.linkedBuilding != null, 1000);
        Building second = (Building) hq.linkedBuilding;
        assertEquals(1, second.kind);
        cursorTo(142, 22);
        waitFor("a white preview again", () -> pixel(second.left + 29 - canvas.mapView.viewLeft, second.top + 1 - canvas.mapView.viewTop) == 0xffffff);
        buildHere();
        assertEquals(400, canvas.money);
        assertTrue(canvas.playerStructures.contains(second));
    }

    @Test
    public void job13ProduceSellAndRepairForMoney() {
        newGame();
        // Item 6 needs no confirmation: one fire makes a kind 104 unit for 200, at a margin of 15
        // from the HQ, which walks to the cursor.
        preview(6);
        cursorTo(150, 135);
        int x = canvas.cursorX;
        int y = canvas.cursorY;
        press(FIRE);
        assertEquals(800, canvas.money);
        Unit harvester = (Unit) canvas.playerUnits.lastElement();
        assertEquals(104, harvester.kind);
        assertTrue(hq.collidesWith(harvester, 15));
        waitFor("the unit at the cursor", () -> harvester.contains(x, y) && !harvester.pathing);

        // Item 4 on the wall at (5, 185) sells it for 10 and frees its cell (0, 12).
        Building wall = (Building) canvas.findEntityAt(canvas.playerStructures, null, 5, 185);
        select(wall);
        item(4);
        press(FIRE);
        assertEquals(810, canvas.money);
        assertFalse(canvas.playerStructures.contains(wall));
        assertEquals(1, canvas.mapView.stepCost(0, 12, true, false));

        Building damaged = (Building) canvas.findEntityAt(canvas.playerStructures, null, 20, 185);
        damaged.strength = 10;
        select(damaged);
        item(10);
        // With 30 the repair is refused with gameTexts[15] and strength stays 10; with 100 the
        // first fire only closes that message and the second repairs to hitPoints for 50.
        canvas.money = 30;
        press(FIRE);
        assertEquals(GameUtils.gameTexts[15], canvas.messageText);
        assertEquals(10, damaged.strength);
        canvas.money = 100;
        press(FIRE);
        assertFalse("fire closes the message", canvas.messageVisible);
        press(FIRE);
        assertEquals(50, canvas.money);
        assertEquals(damaged.hitPoints, damaged.strength);
    }

    @Test
    public void job14DestroyingTheEnemyHqCompletesEachStepThenTheEndDialog() {
        newGame();
        Building enemyHq = (Building) find(canvas.enemyStructures, 4);
        Unit tank = (Unit) find(canvas.playerUnits, 103);
        place(tank, 330, 270);
        // At strength 1 any hit destroys the enemy HQ; item 52, then fire on it, sends the tank.
        enemyHq.strength = 1;
        select(tank);
        item(52);
        cursorTo(enemyHq.left + 15, enemyHq.top + 15);
        press(FIRE);
        waitFor("mission complete", () -> GameUtils.gameTexts[18].equals(canvas.messageText));
        assertFalse(enemyHq.alive);
        waitFor("step 2", () -> "Mission 2: The lakes".equals(canvas.messageText) && canvas.money == 800);
        waitFor("its description", () -> isDialogOpen());
        press(FIRE);

        // Completing step 2 by cheat ends the game: the end dialog over the main menu in state -1.
        type("1298#");
        waitFor("the end dialog", () -> canvas.inMenu && isDialogOpen());
        assertEquals(-1, canvas.gameState);
        press(FIRE);
        assertEquals(canvas.menu.labels[0], canvas.menu.items[0].text);
    }

    @Test
    public void job15LosingTheHqIsGameOverAndAKeyReturnsToTheMenu() {
        newGame();
        hq = (Building) find(canvas.playerStructures, 0);
        hq.strength = 1;
        // An enemy unit moved to (30, 60) destroys the HQ of strength 1 with no key pressed.
        place((Sprite) canvas.enemyUnits.elementAt(0), 30, 60);
        waitFor("game over", () -> canvas.gameState == 4 && GameUtils.gameTexts[16].equals(canvas.messageText));
        assertFalse(canvas.playerStructures.contains(hq));
        sleep(2000);
        assertTrue("it stays", canvas.messageVisible);
        press(FIRE);
        assertTrue(canvas.inMenu);
        assertEquals(canvas.menu.labels[0], canvas.menu.items[0].text);

        newGame();
        hq = (Building) find(canvas.playerStructures, 0);
        hq.strength = 1;
        place((Sprite) canvas.enemyUnits.elementAt(0), 30, 60);
        waitFor("the HQ gone", () -> !canvas.playerStructures.contains(hq));
        // Fire pressed as soon as the HQ is gone, before game over shows, already leaves to the
        // menu, and that loss must not end the next game 2.5 s later.
        press(FIRE);
        assertTrue("a key before game over shows leaves too", canvas.inMenu);
        press(DOWN);
        assertEquals("the menu answers", 1, canvas.menu.selected);
        newGame();
        sleep(2500);
        assertEquals("the next game goes on", 2, canvas.gameState);
    }

    @Test
    public void noBuildingUnderFogOnWaterOrWithoutMoney() {
        newGame();
        preview(0);
        // (300, 60) is under fog and refused with gameTexts[15]; after the fog cheat, (245, 60) is
        // visible water and refused free; at (112, 22) with 100 the same text shows, nothing is
        // charged and the HQ stays free.
        cursorTo(300, 60);
        buildHere();
        assertEquals("under fog", 4, canvas.playerStructures.size());
        assertEquals(GameUtils.gameTexts[15], canvas.messageText);
        type("1298*");
        cursorTo(245, 60);
        assertFalse(canvas.mapView.isHidden(245, 60));
        buildHere();
        assertEquals("on water", 4, canvas.playerStructures.size());
        assertEquals(1000, canvas.money);
        canvas.money = 100;
        cursorTo(112, 22);
        buildHere();
        assertEquals("without money", 4, canvas.playerStructures.size());
        assertEquals(GameUtils.gameTexts[15], canvas.messageText);
        assertEquals(100, canvas.money);
        assertFalse(hq.locked);
    }

    @Test
    public void structureGoneUnderConstructionFreesTheHq() {
        newGame();
        Building site = preview(0);
        cursorTo(112, 22);
        buildHere();
        assertTrue(hq.locked);
        select(site);
        item(4);
        press(FIRE);
        assertFalse(canvas.playerStructures.contains(site));
        // Selling the unfinished site clears the HQ's lock and preview link within 1 s and makes
        // cell (7, 1) passable again.
        waitFor("the HQ free", () -> !hq.locked && hq.linkedBuilding == null, 1000);
        assertEquals(1, canvas.mapView.stepCost(7, 1, true, false));
    }

    @Test
    public void enemyTowerFiresAtThePlayer() {
        newGame();
        Building tower = (Building) find(canvas.enemyStructures, 7);
        Unit unit = (Unit) find(canvas.playerUnits, 101);
        // One tile left of the tower, the unit must draw a missile from it within 3 s, then lose
        // strength within 3 s more.
        place(unit, tower.left - 30, tower.top);
        waitFor("the tower's shot", () -> {
            for (int i = 0; i < canvas.enemyShots.size(); i++) {
                if (((Missile) canvas.enemyShots.elementAt(i)).shooter == tower) {
                    return true;
                }
            }
            return false;
        }, 3000);
        waitFor("a hit", () -> unit.strength < unit.hitPoints, 3000);
    }
}
