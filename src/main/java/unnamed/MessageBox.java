/*
 * Shows a titled box whose body text is wrapped once into lines that fit a text area, then drawn
 * with vertical pixel scrolling. The constructor lays out the text area below the title and passes
 * the body to wrapText. paint draws the background, the title in one of two styles and the visible
 * lines clipped to the area. scrollUp and scrollDown move an offset that drawLines subtracts from
 * every row. The painting and closing flags let dispose wait for a running paint before it
 * releases the lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MessageBox {
    private CalraVikCanvas canvas;
    public int x, y;
    public int width, height;
    private int backgroundColor;
    private int textColor;
    public String title;
    private String[] lines;
    private Font font;
    private int textX, textY;
    private int textWidth, textAreaHeight;
    private final int margin = 10;
    private int style;
    private int scrollOffset = 0;
    public boolean needsRedraw = true;
    private volatile boolean painting = false;
    private volatile boolean closing = false;

    /**
     * The body is kept only as wrapped lines.
     */
    public MessageBox(CalraVikCanvas canvas, String title, String text, int left, int top, int width, int height, int background, int textColor, int style) {
        this.canvas = canvas;
        this.title = title;
        this.x = left;
        this.y = top;
        this.width = width;
        this.height = height;
        this.backgroundColor = background;

        this.style = style;

        this.textColor = textColor;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        // The text area starts 4 pixels in and one title row plus 8 pixels down. A 100-pixel box
        // with a 13-pixel font gets a text height of 100 - 13 - 10 = 77.
        textX = x + 4;
        textY = y + font.getHeight() + 8;
        textWidth = width - 8;
        textAreaHeight = height - font.getHeight() - 10;

        wrapText(text);
    }

    // break long text into lines
    private void wrapText(String text) {
        // Words end at a space, '.', '@' or '|'. '.' and '@' stay on the word, a space is kept
        // only after a non-empty word, and '|' is dropped but forces a line break. A word joins
        // the line while the combined width stays below textWidth - 4; otherwise the line is
        // emitted and the word starts the next one, so an over-wide word is never split.
        Vector lines2 = new Vector();
        StringBuffer line = new StringBuffer(30);
        StringBuffer word = new StringBuffer(15);
        char[] characters = text.toCharArray();

        for (int i = 0; i < characters.length; i++) {
            if (characters[i] == ' ' || characters[i] == '.' || characters[i] == '@' || characters[i] == '|') {
                if (characters[i] != '|' && (word.length() > 0 || characters[i] != ' ')) {
                    word.append(characters[i]);
                }
                if (font.stringWidth(line.toString() + word.toString()) < (textWidth - 4)) {
                    line.append(word.toString());
                    // delete clamps its end to the current length, so deleting up to the capacity
                    // empties the buffer.
                    word.delete(0, word.capacity());// empty the word
                } else {
                    lines2.addElement(line.toString());
                    line.delete(0, line.capacity());// empty the line
                    line.append(word.toString());
                    word.delete(0, word.capacity());// empty the word
                }
                if (characters[i] == '|') {
                    lines2.addElement(line.toString()); // line feed
                    line.delete(0, line.capacity());// empty the line
                }
            } else {
                word.append(characters[i]);
            }
        }
        // The trailing word is placed by the same width rule.
        if (font.stringWidth(line.toString() + word.toString()) < (textWidth - 4)) {
            line.append(word.toString());
            lines2.addElement(line.toString()); // last line of text
        } else {
            lines2.addElement(line.toString()); // last line
            lines2.addElement(word.toString()); // last word
        }
        line = null;
        word = null;
        lines = new String[lines2.size()];
        lines2.copyInto(lines);
        lines2.removeAllElements();
        lines2 = null;
    }

    public void paint(Graphics graphics) {
        // painting is raised before closing is checked. Either dispose sees a paint in progress
        // and waits, or this paint sees closing and returns without drawing.
        painting = true;
        if (closing) {
            painting = false;
            return;
        }

        // A background of -1 leaves the area underneath unpainted.
        if (backgroundColor != -1) {
            graphics.setColor(backgroundColor);
            graphics.fillRect(x, y, width, height);
        }

        graphics.setFont(font);

        // Style 0 draws a framed box with a white title over a black copy shifted one pixel. Any
        // other style draws an orange title underlined in yellow.
        if (style == 0) {
            drawFrame(graphics, x, y, width, height, 0xcb0000);
            graphics.setColor(0x000000);
            graphics.drawString(title, x + 5, y + 5, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xffffff);
            graphics.drawString(title, x + 4, y + 4, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.setColor(0xfe6500);
            graphics.drawString(title, x + 4, y + 4, Graphics.LEFT | Graphics.TOP);
            graphics.setColor(0xffff00); // underline
            graphics.drawLine(x, y + font.getHeight() + 6, x + font.stringWidth(title) + 5, y + font.getHeight() + 6);
        }

        // The clip keeps scrolled lines inside the text area; it is then reset to the whole
        // canvas.
        graphics.setClip(textX, textY, textWidth, textAreaHeight);
        drawLines(graphics);
        graphics.setClip(0, 0, ((Displayable) canvas).getWidth(), ((Displayable) canvas).getHeight());
        painting = false;
    }

    public static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(0x000000);
        // A black copy offset 3 pixels right and down serves as a drop shadow under the coloured
        // box.
        graphics.fillRoundRect(x + 3, y + 3, width, height, 10, 10);
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
        graphics.setColor(0xffffff);
        graphics.drawRoundRect(x, y, width, height, 10, 10); // outer frame
        graphics.setColor(0x000000);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 10, 10); // inner frame
    }

    private void drawLines(Graphics graphics) {
        int left, top;
        boolean visible = false;

        graphics.setFont(font);
        graphics.setColor(textColor);

        for (int i = 0; i < lines.length; i++) {
            // Rows are font height plus one apart, and a row is drawn if any part of it falls in
            // the area. With a 13-pixel font, a row at -12 still shows its bottom pixel.
            top = i * (font.getHeight() + 1) - scrollOffset;
            if (top > -font.getHeight() && top < textAreaHeight) {
                left = textX;
                graphics.drawString(lines[i], left, textY + top, Graphics.LEFT | Graphics.TOP);
                visible = true;
            }
        }

        // needsRedraw is cleared when scrolling leaves no row inside the area.
        if (!visible) {
            needsRedraw = false;
        }
    }

    public void dispose() {
        // Polls every 10 ms until no paint is running, then drops the lines. Later paint calls
        // return at once because closing stays set.
        closing = true;

        // wait until a running paint has finished
        while (painting) {
            try {
                CalraVikCanvas.instance.gameThread.sleep(10);
            } catch (Exception e) {

            }
        }

        for (int i = 0; i < lines.length; i++) {
            lines[i] = null;
        }
        lines = null;

        System.gc();
    }

    public void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset -= 2;
        }
    }

    public void scrollDown() {
        // Moves 2 pixels per call and stops once the offset reaches the full text height minus the
        // area height. For example, 10 lines of 14 pixels in a 77-pixel area stop at 140 - 77 = 63
        // or just past it.
        if (scrollOffset < lines.length * (font.getHeight() + 1) - textAreaHeight) {
            scrollOffset += 2;
        }
    }
}
