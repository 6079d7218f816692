package com.mg;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Base canvas for lists of text items arranged in groups. Subclasses draw each item through
 * drawItem.
 */
public abstract class TextCanvas extends Canvas {
    public static int NO_KEY;
    public static int SOFT_KEY_LEFT;
    public static int SOFT_KEY_RIGHT;
    public static int CLEAR_KEY;
    public static int MENU_KEY;
    public static Font LARGE_BOLD_FONT;
    public static Font SMALL_FONT;
    public static Font DEFAULT_FONT;
    public static Font SMALL_FONT_2;
    public static Font SMALL_BOLD_FONT;
    public static Font SMALL_ITALIC_FONT;
    public static int canvasWidth;
    public static int canvasHeight;
    public Graphics offscreenGraphics;
    public Image offscreenImage;
    public Command leftCommand;
    public Command rightCommand;
    public int backgroundColor;
    public int offset;
    public String[] itemTexts;
    public int[][] itemGroups;
    public int[] selectedItems;
    public int[] groupLabels;
    public int currentGroup;
    public int firstRow;
    public int rowHeight;
    public int lastItem;
    public int visibleRows;
    public int topIndex;


    static {
        TextCanvas.NO_KEY = -999;
        TextCanvas.SOFT_KEY_LEFT = -6;
        TextCanvas.SOFT_KEY_RIGHT = -7;
        TextCanvas.CLEAR_KEY = -8;
        TextCanvas.MENU_KEY = -11;
        TextCanvas.LARGE_BOLD_FONT = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
        TextCanvas.SMALL_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextCanvas.DEFAULT_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        TextCanvas.SMALL_FONT_2 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        TextCanvas.SMALL_BOLD_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        TextCanvas.SMALL_ITALIC_FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_SMALL);
        // These start at 0, but the constructor reads them for firstRow, visibleRows, topIndex and
        // the offscreen buffer. They must be set before any instance is built. At 0 size,
        // createImage throws, the exception is caught, and offscreenImage stays null.
        TextCanvas.canvasWidth = 0;
        TextCanvas.canvasHeight = 0;
    }
    
    public TextCanvas() {
        this.offscreenGraphics = null;
        this.offscreenImage = null;
        this.leftCommand = null;
        this.rightCommand = null;
        // 16777215 is 0xFFFFFF, which is white.
        this.backgroundColor = 16777215;
        this.offset = 0;
        this.itemTexts = null;
        this.itemGroups = null;
        // Holds the selected row for each group, so group numbers must be below 20.
        this.selectedItems = new int[20];
        this.groupLabels = null;
        this.currentGroup = -1;
        this.firstRow = TextCanvas.canvasHeight;
        this.rowHeight = 20;
        this.lastItem = -1;
        this.visibleRows = TextCanvas.canvasHeight / TextCanvas.SMALL_FONT.getHeight();
        this.topIndex = TextCanvas.canvasWidth;
        // This runs inside the superclass constructor, before subclass field initializers, so
        // overrides cannot rely on subclass fields.
        this.initLayout();
        try {
            final String phoneID = System.getProperty("microedition.platform");
            // On one listed platform no offscreen buffer is made, and offscreenImage and
            // offscreenGraphics stay null.
            if (phoneID == null || phoneID.indexOf("N-GageQD") < 0) {
                this.offscreenImage = Image.createImage(TextCanvas.canvasWidth, TextCanvas.canvasHeight);
                this.offscreenGraphics = this.offscreenImage.getGraphics();
            }
        }
        catch (Exception ex) {}
    }
    
    public void initLayout() {
    }
    
    /**
     * Splits text into lines no wider than maxWidth in SMALL_FONT_2. Both a real newline and the
     * two-character sequence backslash-n start a new line. Empty text yields a single empty line.
     */
    public static String[] wrapText(final String text, final int maxWidth) {
        final Vector vec = new Vector();
        String currentString = "";
        final String newLineString = "";
        // The appended newline flushes the last line. The trailing space after it is never
        // emitted. A null text is wrapped as the word null.
        final String str = String.valueOf(text) + "\n ";
        int trailingSpaceIndex = 0;
        for (int i = 0; i < str.length(); ++i) {
            final char c = str.charAt(i);
            if (c == '\n') {
                vec.addElement(currentString);
                currentString = "";
            }
            else if (c == '\\') {
                if (i + 1 < str.length() && str.charAt(i + 1) == 'n') {
                    vec.addElement(currentString);
                    currentString = "";
                    ++i;
                }
                else {
                    currentString += c;
                    // A backslash not followed by n is kept. If it overflows the width, it starts
                    // the next line alone.
                    if (TextCanvas.SMALL_FONT_2.stringWidth(currentString) > maxWidth) {
                        vec.addElement(currentString.substring(0, currentString.length() - 1));
                        currentString = String.valueOf(newLineString) + c;
                    }
                }
            }
            else {
                final String candidate = currentString + c;
                if (TextCanvas.SMALL_FONT_2.stringWidth(candidate) > maxWidth) {
                    // When a printable ASCII character overflows, the break moves back to just
                    // after the last space, hyphen, tilde or non-ASCII character, so words stay
                    // whole. For example, with "ab cd" and c='e', the line "ab " is emitted and
                    // "cde" carries over.
                    if (c >= '!' && c <= '~' && c != ' ') {
                        // look back for a space, non-ASCII character or hyphen to break the line after
                        int otherCharIndex = 0;
                        boolean noOtherChar = false;
                        for (otherCharIndex = currentString.length() - 1; otherCharIndex >= 0 && !noOtherChar; --otherCharIndex) {
                            final char charAtIndex = currentString.charAt(otherCharIndex);
                            if (charAtIndex < '!' || charAtIndex >= '~' || charAtIndex == '-') {
                                noOtherChar = true;
                            }
                        }
                        if (noOtherChar) {
                            // The loop decrements once more after finding the break character, so
                            // otherCharIndex ends one below it. Adding 2 cuts just after that
                            // character.
                            vec.addElement(currentString.substring(0, otherCharIndex + 2));
                            currentString = String.valueOf(currentString.substring(otherCharIndex + 2)) + c;
                        }
                        else {
                            vec.addElement(currentString);
                            if (c == ' ') {
                                currentString = "";
                            }
                            else {
                                currentString = String.valueOf(newLineString) + c;
                            }
                        }
                    }
                    else {
                        vec.addElement(currentString);
                        if (c == ' ') {
                            currentString = "";
                        }
                        else {
                            currentString = String.valueOf(newLineString) + c;
                        }
                    }
                }
                else {
                    currentString = candidate;
                }
            }
        }
        final String[] result = new String[vec.size()];
        for (int i = 0; i < vec.size(); ++i) {
            result[i] = (String)vec.elementAt(i);
        }
        vec.removeAllElements();
        return result;
    }
    
    /**
     * Draws one group with the first item at yOffset and each later item rowHeight higher. Also
     * sets itemGroups and currentGroup, which the navigation methods then use. Out-of-range or
     * null texts draw as empty strings. Any exception is printed and ends drawing.
     */
    public void drawGroup(final Graphics g, final String[] texts, final int[][] indexes, final int selectedGroup, final int xOffset, final int yOffset, final int itemWidth) {
        try {
            this.itemGroups = indexes;
            this.itemTexts = new String[indexes[selectedGroup].length];
            for (int i = 0; i < this.itemTexts.length; ++i) {
                if (indexes[selectedGroup][i] >= 0 && texts != null && indexes[selectedGroup][i] < texts.length && texts[indexes[selectedGroup][i]] != null) {
                    this.itemTexts[i] = texts[indexes[selectedGroup][i]];
                }
                else {
                    this.itemTexts[i] = "";
                }
            }
            this.currentGroup = selectedGroup;
            if (this.itemTexts != null && this.itemTexts.length > 0) {
                int x = xOffset;
                int y = yOffset;
                for (int i = 0; i < this.itemTexts.length; ++i) {
                    if (i != this.selectedItems[selectedGroup]) {
                        this.drawItem(g, this.itemGroups[this.currentGroup][i], this.itemTexts[i], x, y, itemWidth, false);
                    }
                    else {
                        this.drawItem(g, this.itemGroups[this.currentGroup][i], this.itemTexts[i], x, y, itemWidth, true);
                    }
                    y -= this.rowHeight;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    public abstract void drawItem(final Graphics p0, final int p1, final String p2, final int p3, final int p4, final int p5, final boolean p6);
    
    /**
     * Moves the selection up within currentGroup, wrapping from the first item to the last. An
     * empty group stays at 0. Call this only after drawGroup has set currentGroup.
     */
    public void previousItem() {
        if (this.selectedItems != null && this.itemGroups != null && this.selectedItems.length > this.currentGroup && this.itemGroups.length > this.currentGroup) {
            final int[] selectedItems = this.selectedItems;
            final int currentGroup = this.currentGroup;
            --selectedItems[currentGroup];
            if (this.selectedItems[this.currentGroup] < 0) {
                this.selectedItems[this.currentGroup] = this.itemGroups[this.currentGroup].length - 1;
                if (this.selectedItems[this.currentGroup] < 0) {
                    this.selectedItems[this.currentGroup] = 0;
                }
            }
        }
    }
    
    /**
     * Moves the selection down, wrapping from the last item back to 0.
     */
    public void nextItem() {
        if (this.selectedItems != null && this.itemGroups != null && this.selectedItems.length > this.currentGroup && this.itemGroups.length > this.currentGroup) {
            final int[] selectedItems = this.selectedItems;
            final int currentGroup = this.currentGroup;
            ++selectedItems[currentGroup];
            if (this.selectedItems[this.currentGroup] > this.itemGroups[this.currentGroup].length - 1) {
                this.selectedItems[this.currentGroup] = 0;
            }
        }
    }
    
    /**
     * Returns the entry id stored at the selected position, or -1 when the selection is out of
     * range.
     */
    public int getSelectedId() {
        if (this.itemGroups != null && this.selectedItems != null && this.selectedItems.length > this.currentGroup && this.itemGroups.length > this.currentGroup && this.itemGroups[this.currentGroup].length > this.selectedItems[this.currentGroup]) {
            return this.itemGroups[this.currentGroup][this.selectedItems[this.currentGroup]];
        }
        return -1;
    }
}
