/*
 * Moves a projectile across the map in one of eight directions for a limited distance, drawing its
 * frame from an eight-frame image strip. update advances it on a timer through the map view's
 * movement check and clears alive when it is blocked or out of range. paint draws it only when it
 * has moved and is in view. It writes nothing to saves and reads nothing back.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;

public class Missile extends Sprite {
    public Sprite shooter;
    private int type;
    private int index;
    private int interval;
    private long lastMove;
    private int steps;

    /**
     * index is both the frame in an eight-frame strip and the direction passed to
     * deltaX/deltaY.
     */
    public Missile(CalraVikCanvas game, Sprite shooter, int type, int left, int top, int index) {
        super(left, top, 0, 0);
        this.game = game;
        this.shooter = shooter;
        this.type = type;
        this.left = left;
        this.top = top;
        this.index = index;

        // Each frame is one eighth of the strip's width.
        width = GameUtils.imageSizes[7 + type][0] / 8;
        height = GameUtils.imageSizes[7 + type][1];

        // Any other type leaves interval and steps at 0, so the first update marks the missile
        // dead.
        switch (type) {
            case 0:
                strength = 7;
                interval = 5;
                steps = 50;
                break;
                
            case 1:
                strength = 15;
                interval = 40;
                steps = 70;
                break;
        }
    }

    public int save(ByteArrayOutputStream output, int viewX) {
        return viewX;
    }

    public int load(byte[] data, int offset) {
        return offset;
    }

    public void paint(Graphics graphics) {
        if (!dirty || !inView) {
            return;
        }

        dirty = false;
        GameUtils.clipTo(graphics,
                left - game.mapView.viewLeft,
                top - game.mapView.viewTop,
                width, height);

        // The clip is one frame wide, so shifting the whole strip left by index frames shows only
        // the wanted frame. With 8-pixel frames, frame 3 is drawn 24 pixels left of the sprite.
        graphics.drawImage(GameUtils.images[7 + type],
                left - game.mapView.viewLeft - index * width,
                top - game.mapView.viewTop,
                Graphics.LEFT | Graphics.TOP);
        game.mapView.invalidateRect(left, top, width, height);
    }

    public void setSelected(boolean isSelected) {
    }

    public int loadExtra(byte[] data, int offset) {
        return offset;
    }

    public void update(long elapsed) {
        if (elapsed - lastMove > interval) {
            lastMove = elapsed;

            // canMove is tested with one step while the missile moves two, and steps drops by 2
            // per move. Type 0 therefore makes at most 25 moves and type 1 at most 35 before it
            // dies.
            if (game.mapView.canMove(this,
                    game.mapView.deltaX(index),
                    game.mapView.deltaY(index),
                    false) && steps > 0) {

                left += game.mapView.deltaX(index) * 2;
                top += game.mapView.deltaY(index) * 2;

                steps -= 2;
                dirty = true;
                inView = game.mapView.isVisible(this);
            } else {
                alive = false;
            }
        }
    }
}
