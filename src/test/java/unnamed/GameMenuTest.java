/*
 * Drives a running game through its in-game menu with the Phone key helpers and checks the canvas
 * fields afterwards. Save and load are compared through state(), a text snapshot of money, cursor,
 * view, every sprite list and the fog. Each test begins with newGame(), so none depends on what an
 * earlier test left behind.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MapTest.find;
import static unnamed.Phone.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import calravik.CalraVikMIDlet;

/**
 * Jobs 16-19: the in-game menu, save and load, cheats, pause.
 */
public class GameMenuTest {

    /** Everything a load must bring back, as text, but for the units on their way; _ is out of view. */
    private static String state() {
        StringBuilder text = new StringBuilder();
        text.append(canvas.money).append(' ').append(canvas.cursorX).append(',').append(canvas.cursorY).append(' ')
                .append(canvas.mapView.viewLeft).append(',').append(canvas.mapView.viewTop).append('\n');
        Vector[] lists = {canvas.playerUnits, canvas.playerStructures, canvas.enemyUnits, canvas.enemyStructures, canvas.resources};
        for (int i = 0; i < lists.length; i++) {
            for (int k = 0; k < lists[i].size(); k++) {
                Sprite sprite = (Sprite) lists[i].elementAt(k);
                // After a load, a moving unit's spot can be a few pixels off (job17 allows a
                // summed distance under 10), so only its presence is recorded.
                if (sprite instanceof Unit && ((Unit) sprite).pathing) {
                    text.append("moving ");
                    continue;
                }
                text.append(sprite.kind).append('@').append(sprite.left).append(',').append(sprite.top).append('=').append(sprite.strength)
                        .append(sprite.inView ? " " : "_ ");
            }
            text.append('\n');
        }
        // Fog is sampled once per 30-pixel step in each direction, one character per sample, '#'
        // for hidden; job18 checks that no '#' is left after the fog cheat.
        for (int y = 0; y < canvas.mapView.mapHeight; y += 30) {
            for (int x = 0; x < canvas.mapView.mapWidth; x += 30) {
                text.append(canvas.mapView.isHidden(x, y) ? '#' : '.');
            }
        }
        return text.toString();
    }

    /**
     * Expects gameTexts[17] after labels[9]; the in-game menu stays open, which is why job17 then
     * chooses labels[5] and load() can be called directly.
     */
    private static void save() {
        press(SOFT_RIGHT);
        choose(canvas.menu.labels[9]);
        assertEquals(GameUtils.gameTexts[17], canvas.messageText);
    }

    /**
     * Needs the in-game menu open: labels[8] leaves to the main menu, labels[10] loads, then up to
     * 20 s for state 2.
     */
    private static void load() {
        choose(canvas.menu.labels[8]);
        choose(canvas.menu.labels[10]);
        waitFor("play", () -> canvas.gameState == 2);
    }

    @Test
    public void job16InGameMenuContinuesRestartsAndLeaves() {
        newGame();
        press(SOFT_RIGHT);
        assertEquals(3, canvas.gameState);
        assertEquals(canvas.menu.labels[5], canvas.menu.items[0].text);
        press(FIRE);
        assertEquals(2, canvas.gameState);
        assertFalse(canvas.inMenu);
        // A money of 5 marks the game, so 1000 after labels[12] shows the step restarted and
        // reopened its description dialog.
        canvas.money = 5;
        press(SOFT_RIGHT);
        choose(canvas.menu.labels[12]);
        waitFor("the step again", () -> canvas.money == 1000 && isDialogOpen());
        press(FIRE);
        press(SOFT_RIGHT);
        choose(canvas.menu.labels[8]);
        assertEquals(-1, canvas.gameState);
        assertEquals(canvas.menu.labels[0], canvas.menu.items[0].text);
    }

    @Test
    public void job17LoadBringsBackTheSavedGameWithTheUnitStillOnItsWay() {
        newGame();
        Unit unit = (Unit) find(canvas.playerUnits, 101);
        select(unit);
        // A far destination keeps the unit pathing, with its top past 140, when the save is taken.
        cursorTo(200, 240);
        press(FIRE);
        waitFor("on its way", () -> unit.pathing && unit.top > 140);
        save();
        String saved = state();
        choose(canvas.menu.labels[5]);
        press(SOFT_RIGHT);
        assertNotNull("Load in the in-game menu", canvas.menu.findItem(canvas.menu.labels[10]));
        // The destination is read before the load; afterwards the unit checked is whatever
        // selectedEntity holds.
        int x = unit.targetX;
        int y = unit.targetY;
        load();
        assertEquals(saved, state());
        Unit loaded = (Unit) canvas.selectedEntity;
        assertEquals(101, loaded.kind);
        assertTrue(loaded.pathing);
        assertTrue(Math.abs(loaded.left - unit.left) + Math.abs(loaded.top - unit.top) < 10);
        assertSame(loaded, canvas.selectedEntity);
        waitFor("there", () -> loaded.contains(x, y) && !loaded.pathing);
    }

    @Test
    public void unfinishedStructureIsNotSavedAndLeavesTheHqFree() {
        newGame();
        Building hq = (Building) find(canvas.playerStructures, 0);
        select(hq);
        cursorTo(112, 22);
        press(FIRE);
        // As in StructuresTest.buildHere, fire at (112, 22) and the right soft key for yes start a
        // site, which is saved unfinished.
        press(SOFT_RIGHT);
        assertTrue(hq.locked);
        save();
        load();
        assertNull(find(canvas.playerStructures, 1));
        // 1000 less the 300 a site costs: the money stays spent though the site is not restored,
        // and cell (7, 1) under it is passable again.
        assertEquals(700, canvas.money);
        assertFalse(((Building) find(canvas.playerStructures, 0)).locked);
        assertEquals(1, canvas.mapView.stepCost(7, 1, true, false));
    }

    @Test
    public void job18Cheats() {
        newGame();
        // 12986 takes money from 1000 to 2000, 12989 restores the selected unit's strength to
        // hitPoints, 1298* lifts all fog, 1298# completes the step.
        type("12986");
        assertEquals(2000, canvas.money);
        Unit unit = (Unit) find(canvas.playerUnits, 102);
        select(unit);
        unit.strength = 5;
        type("12989");
        assertEquals(unit.hitPoints, unit.strength);
        type("1298*");
        assertEquals(-1, state().indexOf('#'));
        type("1298#");
        assertEquals(GameUtils.gameTexts[18], canvas.messageText);
        waitFor("step 2", () -> "Mission 2: The lakes".equals(canvas.messageText) && canvas.money == 800);
    }

    @Test
    public void job19HidingTheGameDuringPlayPausesIt() {
        newGame();
        // Showing another Displayable hides the canvas; play stays in state 2 while hidden, and
        // the in-game menu opens only on return.
        CalraVikMIDlet.display.setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        waitFor("hidden", () -> canvas.hidden);
        assertEquals(2, canvas.gameState);
        CalraVikMIDlet.display.setCurrent(canvas);
        waitFor("the in-game menu", () -> canvas.gameState == 3 && canvas.inMenu);
        assertEquals(canvas.menu.labels[5], canvas.menu.items[0].text);
    }
}
