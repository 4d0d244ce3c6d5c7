/*
 * Walks the main menu from the MIDlet's launch to its exit. The tests run in name order because
 * job1 must see the launch and splashes and job4 ends the MIDlet, which Phone starts only once per
 * JVM; the others reach the menu through toMenu. Private fields of the canvas, dialog and sound
 * player are read by reflection through Phone.field.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 1-4: start, settings, About and Help, Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    /**
     * The caller must have a dialog open, as the lines are read from the canvas's current dialog.
     */
    private static String dialogText() {
        return String.join(" ", (String[]) field(MessageBox.class, field(CalraVikCanvas.class, canvas, "dialog"), "lines"));
    }

    @Test
    public void job1StartShowsSplashesThenMenuWithIntro() {
        start();
        // By the time the splash state is reached, the loaded byte count already equals the total.
        assertEquals("the loading bar is full", GameUtils.bytesTotal, GameUtils.bytesLoaded);
        waitFor("the first splash", () -> pixel(88, 88) == 0xc82020);
        sleep(1100);
        press(FIRE);
        waitFor("the second splash", () -> pixel(88, 88) == 0x2850c8);
        sleep(1100);
        press(FIRE);
        assertTrue(canvas.inMenu);
        assertEquals(canvas.menu.labels[0], canvas.menu.items[0].text);
        // The intro music is entry 3 of SoundPlayer's players, and the MIDP Player it wraps must
        // already be started.
        Object[] players = (Object[]) field(SoundPlayer.class, null, "players");
        Player intro = (Player) field(com.siemens.mp.media.Player.class, players[3], "player");
        assertEquals(Player.STARTED, intro.getState());
    }

    @Test
    public void job2SettingsToggleAndAreReadBack() {
        toMenu();
        choose(canvas.menu.labels[2]);
        // Fire toggles Sound and writes byte 2 of record 1 of SETTINGS at once; right and left set
        // the value rather than toggle it, so a second left leaves Vibration off.
        assertFalse("fire toggles Sound off", canvas.soundOn);
        assertEquals(0, GameUtils.readRecord("SETTINGS", 1)[2]);
        press(RIGHT);
        assertTrue("right sets it on", canvas.soundOn);
        choose(canvas.menu.labels[3]);
        press(LEFT);
        assertFalse("left sets Vibration off", canvas.vibrationOn);
        press(LEFT);
        assertFalse(canvas.vibrationOn);
        byte[] saved = GameUtils.readRecord("SETTINGS", 1);
        // The store now holds Sound on in byte 2 and Vibration off in byte 1.
        assertEquals(1, saved[2]);
        assertEquals(0, saved[1]);

        // A new start knows only the record store: the in-game menu reads the settings back.
        canvas.vibrationOn = true;
        choose(canvas.menu.labels[0]);
        waitFor("play", () -> canvas.gameState == 2);
        press(SOFT_RIGHT);
        assertFalse(canvas.vibrationOn);
        assertFalse(canvas.menu.findItem(canvas.menu.labels[3]).enabled);
        assertTrue(canvas.menu.findItem(canvas.menu.labels[2]).enabled);
        choose(canvas.menu.labels[8]);
        // After labels[8] leaves play, the main menu no longer offers labels[5].
        assertNull(canvas.menu.findItem(canvas.menu.labels[5]));
    }

    @Test
    public void job3AboutAndHelpOpenScrollAndClose() {
        toMenu();
        choose(canvas.menu.labels[6]);
        assertTrue(isDialogOpen());
        assertTrue(dialogText().contains("1.0.0"));
        press(SOFT_RIGHT);
        assertFalse("the right soft key closes it", isDialogOpen());

        choose(canvas.menu.labels[7]);
        Object dialog = field(CalraVikCanvas.class, canvas, "dialog");
        keyDown(DOWN);
        sleep(400);
        keyUp(DOWN);
        // The offset grows while down is held 400 ms and shrinks with 200 ms of up; the Help item
        // stays selected behind the dialog.
        int scrolled = (Integer) field(MessageBox.class, dialog, "scrollOffset");
        assertTrue("down scrolls", scrolled > 0);
        keyDown(UP);
        sleep(200);
        keyUp(UP);
        assertTrue("up scrolls back", (Integer) field(MessageBox.class, dialog, "scrollOffset") < scrolled);
        assertEquals("the menu keeps its place", canvas.menu.labels[7], canvas.menu.items[canvas.menu.selected].text);
        press(FIRE);
        assertFalse("fire closes it", isDialogOpen());
    }

    @Test
    public void job4ExitEndsTheMidlet() {
        toMenu();
        assertSame(midlet(), MIDletBridge.getCurrentMIDlet());
        choose(canvas.menu.labels[4]);
        // Exit is seen as the bridge no longer returning this MIDlet as current.
        waitFor("the end", () -> MIDletBridge.getCurrentMIDlet() != midlet());
    }
}
