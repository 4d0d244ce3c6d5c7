/*
 * Draws and drives the bottom command bar for the selected building. setSelectedUnit loads that
 * building's item codes, advance cycles the selection, and paint draws up to visibleSlots icons
 * plus a padded money counter. Painting is split in two: the label above the bar is drawn on every
 * call while flashing is set, but the bar body is redrawn only when dirty. update clears flashing
 * two seconds after the last selection change and invalidates the label strip. In confirming mode
 * the bar shows two text prompts instead of icons.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ActionBar {

	/**
	 * Width of the scrolling window; advance scrolls once the selection passes the last visible
	 * slot.
	 */
	private int visibleSlots = 3;
	
	public int x;
	public int y;
	public int width;
	public int height;

	/**
	 * Set by every state change; paint clears it and skips the bar body while it stays false.
	 */
	public boolean dirty;

	private int items[];
	private Sprite selected;
	private int selectedIndex;
	/**
	 * Index of the first item shown. While advancing, selectedIndex minus scrollOffset stays
	 * within 0..visibleSlots-1.
	 */
	private int scrollOffset;
	private boolean showCounter = false;
	public boolean confirming = false;
	/**
	 * True for two seconds after a selection change, during which the selected item's label is
	 * drawn above the bar.
	 */
	private boolean flashing;
	
	private long lastTime;

	private CalraVikCanvas canvas;

	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public ActionBar(CalraVikCanvas parent, int left, int top, int w, int h) {
		canvas = parent;
		x = left;
		y = top;
		width = w;
		height = h;
		selectedIndex = 0;
		scrollOffset = 0;
		items = null;
		selected = null;
		// The counter shows only if the screen is wider than three slots plus 45 px, which is
		// 3*16+45 = 93 px when halfCellWidth is 15. halfCellWidth is read here, so it should be
		// loaded before the bar is built.
		showCounter = (((Displayable) canvas).getWidth() > 3 * (GameUtils.halfCellWidth + 1) + 15 * 3);
		dirty = true;
		if (w < 120) {
			visibleSlots = 2;
		}
	}

	public void paint(Graphics g) {
		// images[9] holds the left and right end caps side by side, so each cap is half its width.
		// The right cap is drawn by shifting the image one cap width left under a clip.
		int capWidth = GameUtils.imageSizes[9][0] / 2;
		int capHeight = GameUtils.imageSizes[9][1];
		int dx, dy;
		String text;

		// The label strip lies above the bar, outside its clip, so it is drawn before the dirty
		// check on every call while flashing.
		if (items != null && !confirming && flashing) {
			text = currentLabel();
			if (text !=  "") {
				g.setClip(x, y - font.getHeight() - 1, width, font.getHeight() + 1);
				g.setFont(font);
				g.setColor(0x404040);
				g.drawString("" + text, x + 3, y - font.getHeight(), Graphics.TOP | Graphics.LEFT);
				g.setColor(0xffffff);
				g.drawString("" + text, x + 2, y - font.getHeight() - 1, Graphics.TOP | Graphics.LEFT);
			}
		}
		
		if (!dirty) {
			return;
		}
		dirty = false;

		int icon = 0;
		g.setClip(x, y, width, height);

		g.setColor(0x980000);
		g.fillRect(x, y, width, height);
		g.setColor(0xff0000);
		g.drawLine(x, y, x + width, y);

		// Each prompt is drawn twice, first in black one pixel down and right, then in yellow,
		// giving a shadow. The early return skips the icons and the counter.
		if (confirming) {
			g.setColor(0);
			g.drawString(GameUtils.gameTexts[21], x + 7, y + height - (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
			g.drawString(GameUtils.gameTexts[20], x + width - font.stringWidth(GameUtils.gameTexts[20]) - 8, y + height - (font.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
			g.setColor(0xfecb32);
			g.drawString(GameUtils.gameTexts[21], x + 6, y + height - (font.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
			g.drawString(GameUtils.gameTexts[20], x + width - font.stringWidth(GameUtils.gameTexts[20]) - 9, y + height - (font.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
			return;
		}

		if (items != null) {

			g.setClip(x + 1, y + height - 1 - capHeight, capWidth, capHeight);
			g.drawImage(GameUtils.images[9], x + 1, y + height - 1 - capHeight, Graphics.TOP | Graphics.LEFT);

			// Draws min(visibleSlots, items.length) slots starting at scrollOffset. For example,
			// five items with 3 slots and scrollOffset 2 show items 2 to 4.
			for (int i = 0; i < ((visibleSlots <= items.length) ? visibleSlots : items.length); i++) {
				dx = 0;
				dy = 0;
				icon = 0;
				Image image = GameUtils.images[3];
				// The item code picks a cell in a sprite sheet, with dx as the column and dy as
				// the row, each halfCellWidth wide. Codes 6 to 9 use images[11] and the rest use
				// row 0 of images[3]. Unknown codes keep cell 0,0.
				switch (items[i + scrollOffset]) {
					case 0:
						dx = 0;
						break;
					case 1:
						dx = 1;
						break;
					case 2:
						dx = 2;
						break;
					case 3:
						dx = 3;
						break;
					case 4:
						dx = 4;
						break;
					case 5:
						dx = 7;
						break;
					case 6:
						image = GameUtils.images[11];
						dx = 1;
						dy = 4;
						break;
					case 7:
						image = GameUtils.images[11];
						dx = 1;
						dy = 1;
						break;
					case 8:
						image = GameUtils.images[11];
						dx = 1;
						dy = 2;
						break;
					case 9:
						image = GameUtils.images[11];
						dx = 1;
						dy = 3;
						break;
					case 10:
						dx = 10;
						break;
					case 50:
						dx = 5;
						break;
					case 51:
						dx = 6;
						break;
					case 52:
						dx = 7;
						break;
					case 53:
						dx = 8;
						break;
					case 54:
						dx = 4;
						break;
				}

				if (i + scrollOffset == selectedIndex) {
					icon = 0xeebb22;
				} else {
					icon = 0xeebb22;
				}

				// Slot i starts at x + i*(halfCellWidth+1) + capWidth + 2, so slot 2 sits 32
				// px further right than slot 0 when halfCellWidth is 15.
				g.setClip(x + i * (GameUtils.halfCellWidth + 1) + capWidth + 2, y + 2, GameUtils.halfCellWidth, GameUtils.halfCellWidth);
				g.setColor(icon);
				g.fillRect(x + i * (GameUtils.halfCellWidth + 1) + capWidth + 2, y + 2, GameUtils.halfCellWidth, GameUtils.halfCellWidth);
				// The sheet is shifted left by dx cells and up by dy cells so the clipped slot
				// shows one cell. With halfCellWidth 15, code 8 moves images[11] 15 px left and 30
				// px up.
				g.drawImage(image, x + i * (GameUtils.halfCellWidth + 1) + capWidth + 2 - dx * GameUtils.halfCellWidth, y + 2 - dy * GameUtils.halfCellWidth, Graphics.TOP | Graphics.LEFT);
				// Unselected slots get an overlay from column 9 of images[3], drawn over the icon
				// inside the same slot clip.
				if (i + scrollOffset != selectedIndex) {
					g.drawImage(GameUtils.images[3], x + i * (GameUtils.halfCellWidth + 1) + capWidth + 2 - 9 * GameUtils.halfCellWidth, y + 2, Graphics.TOP | Graphics.LEFT);
				}

			}
		}

		g.setClip(x, y, width, height);
		// The money counter appears on wide enough screens, and always when no sprite is selected.
		if (showCounter || selected == null) {
			g.setColor(0xd0d0d0);
			g.setFont(font);
			text = GameUtils.padNumber(canvas.money, 5);
			g.drawString(text, x + width - font.stringWidth(text) - 4 - capWidth, y + (height - 2 - font.getHeight()) / 2 + 2, Graphics.TOP | Graphics.LEFT);
		}
		g.setClip(x + width - capWidth - 1, y + height - 1 - capHeight, capWidth, capHeight);
		g.drawImage(GameUtils.images[9], x + width - 2 * capWidth - 1, y + height - 1 - capHeight, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Maps the selected item code to its caption in gameTexts. Unknown codes give an empty string,
	 * which paint does not draw.
	 */
	private String currentLabel() {
		String s = "";
		if (items == null || selectedIndex == -1) {
			return "";
		}

		switch (items[selectedIndex]) {
			case 0:
				s = GameUtils.gameTexts[1];
				break;
			case 1:
				s = GameUtils.gameTexts[2];
				break;
			case 2:
				s = GameUtils.gameTexts[4];
				break;
			case 3:
				s = GameUtils.gameTexts[3];
				break;
			case 4:
				s = GameUtils.gameTexts[5];
				break;
			case 5:
				s = GameUtils.gameTexts[0];
				break;
			case 6:
				s = GameUtils.gameTexts[9];
				break;
			case 7:
				s = GameUtils.gameTexts[10];
				break;
			case 8:
				s = GameUtils.gameTexts[11];
				break;
			case 9:
				s = GameUtils.gameTexts[12];
				break;
			case 10:
				s = GameUtils.gameTexts[13];
				break;
			case 50:
				s = GameUtils.gameTexts[6];
				break;
			case 51:
				s = GameUtils.gameTexts[7];
				break;
			case 52:
				s = GameUtils.gameTexts[0];
				break;
			case 53:
				s = GameUtils.gameTexts[8];
				break;
			case 54:
				s = GameUtils.gameTexts[5];
				break;
		}

		return s;
	}

	/**
	 * Moves the selection one slot right, scrolling when it leaves the window, and wraps to item 0
	 * with the scroll reset after the last item. For example, with 4 items and 3 slots, reaching
	 * index 3 sets scrollOffset to 1, and one more advance returns both to 0.
	 */
	public void advance() {
		if (items == null) {
			return;
		}
		if (selectedIndex < items.length - 1) {
			selectedIndex++;
			if (selectedIndex - scrollOffset > visibleSlots - 1) {
				scrollOffset++;
			}
		} else {
			selectedIndex = 0;
			scrollOffset = 0;
		}
		// Invalidates a 15 px strip at the bottom of the map view so the bar area gets repainted.
		canvas.mapView.invalidateRect(canvas.mapView.viewLeft, canvas.mapView.viewTop + canvas.mapView.viewHeight - 15, width, 15);
		dirty = true;
		flashing = true;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Returns -1 when no sprite is selected; otherwise returns the code at selectedIndex.
	 */
	public int getSelectedItem() {
		if (items == null) {
			return -1;
		}
		return items[selectedIndex];
	}

	/**
	 * Kind below 100 is read as a Building and anything else as a BuildingSprite; the cast
	 * throws for other sprites. Selection and scroll always reset.
	 */
	public void setSelectedUnit(Sprite sprite) {
		selected = sprite;
		if (selected != null) {
			if (selected.kind < 100) {
				items = ((Building) selected).getItems();
			} else {
				items = ((BuildingSprite) selected).items;
			}
		} else {
			items = null;
		}
		selectedIndex = 0;
		scrollOffset = 0;
		// The null check lets this run before the canvas has created mapView.
		if (canvas.mapView != null) {
			canvas.mapView.invalidateRect(canvas.mapView.viewLeft, canvas.mapView.viewTop + canvas.mapView.viewHeight - 15, width, 15);
		}
		dirty = true;
		flashing = true;
		lastTime = System.currentTimeMillis();
	}

	/**
	 * Once more than 2000 ms pass since the last selection change, this stops the label and
	 * invalidates the font-high strip above the bar so the map repaints over the label.
	 */
	public void update(long time) {
		if (items == null || !flashing) {
			return;
		}
		
		if (time - lastTime > 2000) {
			lastTime = 0;
			flashing = false;
			canvas.mapView.invalidateRect(canvas.mapView.viewLeft, canvas.mapView.viewTop + canvas.mapView.viewHeight - font.getHeight() - 1, canvas.mapView.viewWidth, font.getHeight());
		}
	}
}
