/*
 * Draws a text label with a drop shadow whose colour follows pressed. For kind 1 it also acts as a
 * checkbox: draw adds a square at the right edge, filled while enabled, and enable, disable and
 * toggle change that state only for kind 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class CheckLabel {

    public String text;
    public int kind;
    public boolean pressed;
    public boolean enabled;


    public CheckLabel(String text, int type) {
        this.text = text;
        kind = type;
        pressed = false;
        enabled = true;
    }


    /**
     * The text is drawn twice, first as a shadow one pixel right and down, then in colour on top.
     * For kind 1 the box size follows the font: height 14 gives size 12, so the outline starts at
     * x+width-10 with side 10, and the fill starts 2 px further in with side 7.
     */
    public void draw(Graphics graph, int x, int y, int width) {
        int textColor = 0;
        if (pressed) {
            textColor = 16698162;
        } else {
            textColor = 13303808;
        }
        graph.setFont(Menu.font);
        graph.setColor(4210752);
        graph.drawString(text, x + 5, y + 3, 20);
        graph.setColor(textColor);
        graph.drawString(text, x + 4, y + 2, 20);

        switch (kind) {
            case 1:
                int size = Menu.font.getHeight() - 2;
                graph.drawRect(x + width - size + 2, y + 3, size - 2, size - 2);
                if (enabled) {
                    graph.fillRect(x + width - size + 4, y + 5, size - 5, size - 5);
                }
                break;
            default:
                break;

        }
    }


    /**
     * Returns true only when an unchecked kind 1 label becomes checked, so the result tells
     * whether anything changed.
     */
    public boolean enable() {
        switch (kind) {
            case 1:
                if (!enabled) {
                    enabled = true;
                    return true;
                }
                break;
            default:
                break;

        }
        return false;
    }


    /**
     * Mirror of enable: returns true only when a checked kind 1 label becomes unchecked.
     */
    public boolean disable() {
        switch (kind) {
            case 1:
                if (enabled) {
                    enabled = false;
                    return true;
                }
                break;
            default:
                break;

        }
        return false;
    }


    public void toggle() {
        switch (kind) {
            case 1:
                enabled = !enabled;
                break;
            default:
                break;

        }
    }
}
