package unnamed;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

import calravik.CalraVikMIDlet;

/**
 * Test harness: starts calravik.CalraVikMIDlet in MicroEmulator's headless device, as the phone
 * loads it, and presses the default device's keys. One MIDlet per test JVM.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static final int STAR = 42, POUND = 35;

    public static CalraVikCanvas canvas;

    public static CalraVikCanvas start() {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "calravik.CalraVikMIDlet"});
            waitFor("the splash", () -> CalraVikCanvas.instance != null && CalraVikCanvas.instance.gameState == 5);
            canvas = CalraVikCanvas.instance;
        }
        return canvas;
    }

    /** Starts the game and skips the splashes to the main menu. */
    public static CalraVikCanvas toMenu() {
        start();
        while (canvas.gameState == 5) {
            sleep(1100);
            press(FIRE);
        }
        return canvas;
    }

    /** New game from wherever the game is, then past the step's name and its description dialog. */
    public static CalraVikCanvas newGame() {
        toMenu();
        if (canvas.gameState == 2) {
            press(SOFT_RIGHT);
        }
        if (canvas.menu.findItem(canvas.menu.labels[8]) != null) {
            choose(canvas.menu.labels[8]);
        }
        choose(canvas.menu.labels[0]);
        waitFor("map 1 step 1", () -> canvas.gameState == 2 && !canvas.messageVisible);
        waitFor("the description", () -> isDialogOpen());
        press(FIRE);
        return canvas;
    }

    /** Puts the cursor on the sprite and presses fire. */
    public static void select(Sprite sprite) {
        cursorTo(sprite.left + sprite.width / 2, sprite.top + sprite.height / 2);
        press(FIRE);
    }

    /** Steps the toolbar with the left soft key to the item. */
    public static void item(int code) {
        for (int i = 0; i < 8 && canvas.toolbar.getSelectedItem() != code; i++) {
            press(SOFT_LEFT);
        }
    }

    /** Sets a sprite down elsewhere on the map: the setting of a test. */
    public static void place(Sprite sprite, int x, int y) {
        canvas.mapView.invalidateRect(sprite.left, sprite.top - 9, sprite.width, sprite.height + 9);
        sprite.left = x;
        sprite.top = y;
    }

    public static boolean isDialogOpen() {
        return field(CalraVikCanvas.class, canvas, "dialog") != null;
    }

    /** A private field of the game, read as a player reads the screen. */
    public static Object field(Class owner, Object object, String name) {
        try {
            java.lang.reflect.Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Moves the menu selection down to the item and fires it. */
    public static void choose(String label) {
        waitFor("the message to go", () -> !canvas.messageVisible);
        for (int i = 0; i < 20 && !canvas.menu.items[canvas.menu.selected].text.equals(label); i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    public static void press(int key) {
        keyDown(key);
        keyUp(key);
    }

    public static void keyDown(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        sleep(150);
    }

    public static void keyUp(int key) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        sleep(150);
    }

    public static void type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            press(keys.charAt(i));
        }
    }

    /** Moves the cursor to map (x, y) with the arrow keys, held while far and tapped when near. */
    public static void cursorTo(int x, int y) {
        for (int i = 0; i < 60; i++) {
            int dx = x - canvas.cursorX;
            int dy = y - canvas.cursorY;
            if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3) {
                return;
            }
            boolean horizontal = Math.abs(dx) > 3;
            int key = horizontal ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
            int from = horizontal ? canvas.cursorX : canvas.cursorY;
            int target = horizontal ? x : y;
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
            waitFor("the cursor", () -> {
                int now = horizontal ? canvas.cursorX : canvas.cursorY;
                return now != from && Math.abs(target - now) < Math.max(4, Math.abs(target - from) / 2 + 1);
            }, 5000);
            keyUp(key);
        }
        throw new AssertionError("the cursor did not reach " + x + ", " + y);
    }

    /** What the player sees: the device's screen. */
    public static int pixel(int x, int y) {
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
        return image.getRGB(x, y) & 0xffffff;
    }

    public static CalraVikMIDlet midlet() {
        return CalraVikMIDlet.instance;
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
