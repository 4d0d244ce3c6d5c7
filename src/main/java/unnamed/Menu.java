/*
 * Builds and draws a vertical list of text and check entries for the game menu, with a scrolling
 * window of rows and a selection cursor. The constructor sizes the window from the row height and
 * fills the list through buildItems, which appends entries through add and insert. next, previous
 * and select move the pressed mark and the scroll start. Each change sets dirty, so paint redraws
 * the rows and footer hints only after something changed. The font is one static instance shared
 * by every menu.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calravik.CalraVikMIDlet;

public class Menu {
    public int left, top;
    public int selected;
    public boolean focused;
    public boolean dirty;
    public CheckLabel[] items;
    public String[] labels;

    private int width;
    private int visibleCount;
    private int firstVisible;

    public static Font font;

    public Menu(int left, int top, int width, int height, boolean focused) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.focused = focused;

        selected = -1;
        firstVisible = 0;

        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }

        // Row pitch is the font height plus one pixel, so a height of 100 with a 13-pixel font
        // gives 100 / 14 = 7 visible rows.
        visibleCount = height / (font.getHeight() + 1);
        labels = GameUtils.menuTexts;
        buildItems(focused);
        dirty = true;
    }

    public void add(CheckLabel checkLabel) {
        insert(checkLabel, (items == null ? 0 : items.length));

        // The width only grows: 17 pixels of padding are added to the text width, and the menu is
        // centred again on the current canvas.
        if (font.stringWidth(checkLabel.text) + 17 > width) {
            width = font.stringWidth(checkLabel.text) + 17;
            left = (((Displayable) CalraVikMIDlet.currentCanvas).getWidth() - width) / 2;
        }
        dirty = true;
    }

    /**
     * index may range from 0 to the current length, and entries at or after it shift one place
     * down. Any selection is cleared first, so callers must select again afterwards, as buildItems
     * does with select(0).
     */
    public void insert(CheckLabel checkLabel, int index) {
        CheckLabel[] newItems;

        if (items != null) {
            if (selected != -1) {
                items[selected].pressed = false;
                selected = -1;
            }

            newItems = new CheckLabel[items.length + 1];
            for (int i = 0; i < items.length; i++) {
                // For example, inserting at 1 into [A, B, C] copies A to 0, B to 2 and C to 3,
                // leaving slot 1 for the new entry.
                newItems[i + (i >= index ? 1 : 0)] = items[i];
            }
            items = null;
        } else {
            newItems = new CheckLabel[1];
        }

        items = newItems;
        items[index] = checkLabel;
        dirty = true;
    }

    /**
     * Rebuilds the list in a fixed order. Optional entries appear only when a save record exists
     * or when sound, light or vibration support is ready. Check entries (kind 1) start from the
     * game canvas's current settings.
     */
    public void buildItems(boolean focused) {
        items = null;
        selected = -1;
        firstVisible = 0;

        if (focused) {
            add(new CheckLabel(labels[5], 0));
            add(new CheckLabel(labels[9], 0));
            add(new CheckLabel(labels[12], 0));
        } else {
            add(new CheckLabel(labels[0], 0));
        }

        if (GameUtils.countRecords("SAVE") > 0) {
            add(new CheckLabel(labels[10], 0));
        }

        if (SoundPlayer.ready) {
            CheckLabel checkLabel = new CheckLabel(labels[2], 1);
            checkLabel.enabled = CalraVikMIDlet.instance.gameCanvas.soundOn;
            add(checkLabel);
        }

        if (GameUtils.ready) {
            CheckLabel checkLabel = new CheckLabel(labels[1], 1);
            checkLabel.enabled = CalraVikMIDlet.instance.gameCanvas.lightOn;
            add(checkLabel);
        }

        if (GameUtils.vibrationEnabled) {
            CheckLabel checkLabel = new CheckLabel(labels[3], 1);
            checkLabel.enabled = CalraVikMIDlet.instance.gameCanvas.vibrationOn;
            add(checkLabel);
        }

        if (!focused) {
            add(new CheckLabel(labels[7], 0));
            add(new CheckLabel(labels[6], 0));
            add(new CheckLabel(labels[4], 0));
        } else {
            add(new CheckLabel(labels[8], 0));
        }
        // Needed because every add clears the selection.
        select(0);
    }

    /**
     * Rows outside firstVisible .. firstVisible + visibleCount - 1 are skipped, and the first
     * visible row is drawn at top. paint reads items[selected], so a selection must exist.
     */
    public void paint(Graphics graphics) {
        if (!dirty) {
            return;
        }
        dirty = false;

        for (int i = 0; i < items.length; i++) {
            if (i > items.length - 1
                    || i < firstVisible
                    || i > firstVisible + visibleCount - 1
            ) {
                continue;
            }

            items[i].draw(graphics,
                    left,
                    top + (i - firstVisible) * (font.getHeight() + 1),
                    width);
        }

        graphics.setFont(font);
        graphics.setColor(0x808080);

        // The hints sit on the bottom line of the canvas. One is right-aligned, and check entries
        // add a second one at the left edge.
        int y = ((Displayable) CalraVikCanvas.instance).getHeight() - font.getHeight() - 1;
        String label = labels[13];

        // check items show an extra label on the left
        if (items[selected].kind == 1) {
            graphics.drawString(labels[15], 1, y, Graphics.LEFT | Graphics.TOP);
            label = labels[14];
        }

        graphics.drawString(
                label,
                ((Displayable) CalraVikCanvas.instance).getWidth() - font.stringWidth(label) - 1,
                y,
                Graphics.LEFT | Graphics.TOP);
    }

    public void pointerReleased() {

    }

    /**
     * Returns the first entry whose text matches, or null when none does.
     */
    public CheckLabel findItem(String text) {
        for (int i = 0; i < items.length; i++) {
            if (items[i].text.equals(text)) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Leaves firstVisible unchanged, so an index outside the window is selected but not scrolled
     * into view.
     */
    public void select(int index) {
        if (selected != -1) {
            items[selected].pressed = false;
        }
        selected = index;
        items[selected].pressed = true;
        dirty = true;
    }

    public void next() {
        if (selected != -1) {
            items[selected].pressed = false;
        }

        if (selected < items.length - 1) {
            selected++;
            // Scrolls one row once the selection passes the last visible row. Stepping past the
            // end wraps to the first entry and resets the scroll.
            if (selected > firstVisible + visibleCount - 1) {
                firstVisible++;
            }
        } else {
            selected = 0;
            firstVisible = 0;
        }
        items[selected].pressed = true;
        dirty = true;
    }

    /**
     * Redraws only when the entry's enable call reports a change; uncheckCurrent mirrors this with
     * disable.
     */
    public boolean checkCurrent() {
        if (selected != -1 && items[selected].enable()) {
            dirty = true;
            return true;
        }
        return false;
    }

    public void previous() {
        if (selected != -1) {
            items[selected].pressed = false;
        }

        if (selected > 0) {
            selected--;
            if (selected < firstVisible) {
                firstVisible--;
            }
        } else {
            // Wrapping to the last entry puts it on the bottom row. With 10 entries and 7 rows,
            // selected is 9 and firstVisible becomes 9 - 7 + 1 = 3, showing entries 3 to 9; with 7
            // entries it becomes 0.
            selected = items.length - 1;
            firstVisible = (selected - visibleCount < 0
                    ? 0
                    : (selected - visibleCount + 1));
        }
        items[selected].pressed = true;
        dirty = true;
    }

    public boolean uncheckCurrent() {
        if (selected != -1 && items[selected].disable()) {
            dirty = true;
            return true;
        }
        return false;
    }

    /**
     * Unlike checkCurrent, this always marks the menu for redraw.
     */
    public void toggleCurrent() {
        if (selected != -1) {
            items[selected].toggle();
        }
        dirty = true;
    }
}
