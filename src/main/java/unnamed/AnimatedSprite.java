/*
 * Plays a horizontal frame strip over the map. The sheet is cut into count*size equal-width
 * frames, and paint shows column frame*frameSize+offset clipped to the sprite's box in screen
 * coordinates. update advances offset every frameInterval ms while active, and loopMode chooses
 * wrap-around, ping-pong, run-once or still. setDelay holds the sprite for a set time first. load
 * and save store nothing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {

	private int delay;
	private int frame, offset;
	private int frameCount;
	private int step;
	private int frameSize, frameInterval;
	private int loopMode;
	private long lastTick;
	private boolean active;
	private Image sheet;

	public AnimatedSprite(CalraVikCanvas parent, Image image, int w, int h, int x, int y, int count, int size, int interval, int mode) {
		// Frame width is the sheet width divided by count*size. For example, a 120 px sheet with
		// count 2 and size 4 gives 15 px frames.
		super(x, y, w / (count * size), h);
		this.game = parent;
		sheet = image;
		frameSize = size;
		frameCount = count;
		frameInterval = interval;
		loopMode = mode;
		offset = 0;
		step = 1;
		active = false;
		delay = 0;
		lastTick = System.currentTimeMillis();
	}

	public int load(byte[] data, int pos) {
		return pos;
	}

	public int save(ByteArrayOutputStream stream, int pos) {
		return pos;
	}

	public void paint(Graphics g) {
		if (!game.mapView.isVisible(this)) {
			return;
		}

		game.mapView.invalidateRect(left, top, width, height);
		// Columns past the end of the sheet draw nothing, but the area is still invalidated.
		if (frame * frameSize + offset < frameCount * frameSize) {
			GameUtils.clipTo(g, left - game.mapView.viewLeft, top - game.mapView.viewTop, width, height);
			g.drawImage(sheet, left - width * (frame * frameSize + offset) - game.mapView.viewLeft, top - game.mapView.viewTop, Graphics.TOP | Graphics.LEFT);
		}
	}

	public boolean isActive() {
		return active;
	}

	public int loadExtra(byte[] data, int pos) {
		return pos;
	}

	public void setSelected(boolean isSelected) {
		active = isSelected;
	}
	
	public void setDelay(int interval) {
		delay = interval;
		lastTick = System.currentTimeMillis();
	}

	public boolean update(long time) {
		// while a delay is pending, report the sprite as still running
		if (delay > 0 && time - lastTick < delay) {
			return true;
		} else {
			delay = 0;
		}

		// mode 2 never animates
		if (!active || loopMode == 2) {
			return false;
		}
		if (time - lastTick > frameInterval) {
			lastTick = time;

			// Mode 3 is not handled by the switch below, so offset runs past frameSize-1. The tick
			// after offset reaches frameSize clears active.
			if (loopMode == 3 && offset == frameSize) {
				active = false;
			}
			
			offset += step;
			if (offset > frameSize - 1) {
				switch (loopMode) {
					case 0: // start from the beginning of the loop
						offset = 0;
						break;
					case 1: // move backward
						offset--;
						step = -1;
						break;
				}
			} else if (offset < 0) {
				if (loopMode == 1) { // move forward
					step = 1;
					offset++;
				} else {
					offset = (byte) (frameCount * frameSize - 1);
				}
			}
		}
		return true;
	}
}
