/*
 * Checks the first step's map after a new game, the cursor and view, a unit's walk round the
 * river, and Ticker's search run by hand on the game's map. find, shared with the other test
 * classes, returns the first sprite of a kind in a list, or null. Screen and sprite positions are
 * pixels, 30 per tile, while stepCost and SearchNode take 15-pixel cells, so the ford is row 18
 * for a path and a top of 270 for a unit.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Vector;

import org.junit.Test;

/**
 * Jobs 5-7: new game, cursor, view and minimap, move; the paths, view and fog they rest on.
 */
public class MapTest {

    static Sprite find(Vector sprites, int kind) {
        for (int i = 0; i < sprites.size(); i++) {
            if (((Sprite) sprites.elementAt(i)).kind == kind) {
                return (Sprite) sprites.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void job5NewGameLoadsStepOneWithFogRoundThePlayersThings() {
        toMenu();
        // toMenu leaves a game already in play where it is, so newGame is used then; from the main
        // menu labels[0] is chosen by hand to see the step's name.
        if (canvas.gameState == 2) {
            newGame();
        } else {
            choose(canvas.menu.labels[0]);
            waitFor("the step's name", () -> "Mission 1: The river".equals(canvas.messageText));
            waitFor("the description", () -> isDialogOpen());
            press(FIRE);
        }
        assertEquals(16 * 30, canvas.mapView.mapWidth);
        assertEquals(1000, canvas.money);
        assertEquals(4, canvas.playerUnits.size());
        assertEquals(4, canvas.playerStructures.size());
        assertEquals(1, canvas.resources.size());
        assertEquals(2, canvas.enemyUnits.size());
        assertEquals(2, canvas.enemyStructures.size());
        Sprite hq = find(canvas.playerStructures, 0);
        assertEquals(hq.left, canvas.cursorX);
        assertFalse(canvas.mapView.isHidden(hq.left, hq.top));
        for (int i = 0; i < canvas.enemyUnits.size(); i++) {
            Sprite enemy = (Sprite) canvas.enemyUnits.elementAt(i);
            assertTrue(canvas.mapView.isHidden(enemy.left, enemy.top));
        }
        assertTrue(canvas.mapView.isHidden(find(canvas.enemyStructures, 4).left, 270));
        // Gives the screen time to repaint before its pixels are read.
        sleep(300);
        assertEquals("a lifted tile shows the ground", 0x3c7a28, pixel(10, 10));
        assertEquals("a hidden tile is black", 0, pixel(165, 190));
    }

    @Test
    public void job6CursorSpeedsUpTheViewFollowsAndTheMinimapToggles() {
        newGame();
        int start = canvas.cursorX;
        keyDown(RIGHT);
        sleep(150);
        // The first 150 ms of holding right give the base distance; the 300 ms after a further 700
        // ms must cover more than that plus 5 pixels.
        int first = canvas.cursorX - start;
        sleep(700);
        int later = canvas.cursorX;
        sleep(300);
        assertTrue("faster while held", canvas.cursorX - later > first + 5);
        waitFor("the right edge", () -> canvas.cursorX == canvas.mapView.mapWidth);
        keyUp(RIGHT);
        assertEquals("the view stops at the map's edge", canvas.mapView.mapWidth - canvas.mapView.viewWidth, canvas.mapView.viewLeft);

        press('0');
        int barY = canvas.getHeight() - canvas.mapView.getMinimapHeight() - 15;
        waitFor("the minimap", () -> pixel(6, barY + 8) == 0xff0000);
        int x = canvas.cursorX;
        press(LEFT);
        // With the minimap shown, one press moves the cursor by whole 30-pixel tiles.
        assertTrue("a tile a step", x > canvas.cursorX && (x - canvas.cursorX) % 30 == 0);
        press('0');
        waitFor("the map again", () -> pixel(6, barY + 8) != 0xff0000);
    }

    @Test
    public void job7UnitWalksRoundTheRiverLiftingTheFog() {
        newGame();
        Unit unit = (Unit) find(canvas.playerUnits, 101);
        // Start (210, 210) and the hidden goal (285, 210) share a row, yet the loop below requires
        // the unit's top to reach 270, the ford, on the way.
        place(unit, 210, 210);
        select(unit);
        assertSame(unit, canvas.selectedEntity);
        assertEquals(50, canvas.toolbar.getSelectedItem());
        assertTrue(canvas.mapView.isHidden(285, 210));
        cursorTo(285, 210);
        int x = canvas.cursorX;
        int y = canvas.cursorY;
        press(FIRE);
        long end = System.currentTimeMillis() + 30000;
        int lowest = 0;
        while (!unit.contains(x, y) || unit.pathing) {
            // canMove with no offset tests the unit's current spot every 30 ms, so any frame on
            // water fails; the loop ends once the unit covers the goal and has stopped pathing, or
            // fails after 30 s.
            assertTrue("never in the water", canvas.mapView.canMove(unit, 0, 0, true));
            lowest = Math.max(lowest, unit.top);
            assertTrue("arrives", System.currentTimeMillis() < end);
            sleep(30);
        }
        assertTrue("round by the ford", lowest >= 270);
        assertFalse(canvas.mapView.isHidden(285, 210));
        // Arrival lifts fog at the goal and at (255, 285) by the ford it passed.
        assertFalse(canvas.mapView.isHidden(255, 285));
    }

    @Test
    public void pathsGoRoundWaterAndWaterIsNoGoal() {
        newGame();
        // A separate Ticker is driven by hand: findRequest is null until process runs, then hands
        // the result over once, as it removes it from the finished list.
        Ticker ticker = new Ticker(canvas.mapView);
        Object owner = new Object();
        SearchNode goal = new SearchNode(null, null, 0, 20, 4);
        ticker.add(new Connection(owner, new SearchNode(null, goal, 0, 14, 4), goal));
        assertNull("not searched yet", ticker.findRequest(owner));
        ticker.process(1);
        Connection found = ticker.findRequest(owner);
        assertEquals(0, found.status);
        SearchNode previous = (SearchNode) found.path.firstElement();
        assertEquals(14, previous.column);
        assertTrue(goal.samePosition((SearchNode) found.path.lastElement()));
        int lowest = 0;
        for (int i = 1; i < found.path.size(); i++) {
            SearchNode node = (SearchNode) found.path.elementAt(i);
            // Each step moves exactly one cell across or down, never diagonally, onto a cell of
            // positive stepCost.
            assertEquals(1, Math.abs(node.column - previous.column) + Math.abs(node.row - previous.row));
            assertTrue(canvas.mapView.stepCost(node.column, node.row, true, false) > 0);
            lowest = Math.max(lowest, node.row);
            previous = node;
        }
        assertTrue("through the ford", lowest >= 18);

        // The estimate is 0 at the goal and equal for (17, 2) and (23, 6), each 3 columns and 2
        // rows from (20, 4).
        assertEquals("no estimate at the goal", 0, new SearchNode(null, goal, 0, 20, 4).heuristic);
        SearchNode before = new SearchNode(null, goal, 0, 17, 2);
        assertTrue(before.heuristic > 0);
        assertEquals("the same on either side", before.heuristic, new SearchNode(null, goal, 0, 23, 6).heuristic);

        // Cell (16, 4) is water, so the search empties its open list without reaching it and
        // reports status 1.
        SearchNode water = new SearchNode(null, null, 0, 16, 4);
        ticker.add(new Connection(owner, new SearchNode(null, water, 0, 14, 4), water));
        ticker.process(1);
        assertEquals(1, ticker.findRequest(owner).status);
    }
}
