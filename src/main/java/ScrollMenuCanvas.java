import com.mg.TextCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * The dictionary's one screen. paint draws what DictionaryScreen holds for its screenMode, and
 * every key goes to GameLoopThread through state.pendingKey.
 */
public class ScrollMenuCanvas extends TextCanvas implements CommandListener
{
    public static int screenWidth;
    /**
     * Its height is the height of a line of phonetics.
     */
    public static Image iconImage;
    public DictionaryScreen state = null;
    public GameLoopThread keyHandler = null;
    /**
     * First line shown of the text that the current screen scrolls.
     */
    public int scrollTop = 0;
    int scrollLines = 0;
    TextBox textBox = null;

    public ScrollMenuCanvas()
    {
        try
        {
            iconImage = Image.createImage("/oxford/images/icon.png");
        }
        catch (Exception e)
        {
        }
    }

    public void initLayout()
    {
        setFullScreenMode(true);
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        screenWidth = canvasWidth;
    }

    protected void keyPressed(int keyCode)
    {
        state.pendingKey = keyCode;
    }

    public void scrollRowsUp()
    {
        if (scrollTop > 0)
            scrollTop--;
    }

    public void scrollRowsDown()
    {
        if (scrollTop + visibleRows < scrollLines)
            scrollTop++;
    }

    public void scrollListUp()
    {
        scrollRowsUp();
    }

    public void scrollListDown()
    {
        scrollRowsDown();
    }

    /**
     * Shows a TextBox; its text comes back into state.textBeforeCursor when it is closed.
     */
    public void openTextInput(String title, String text, int maxSize, int constraints)
    {
        textBox = new TextBox(title, text, maxSize, constraints);
        textBox.addCommand(new Command("確定", Command.OK, 1));
        textBox.setCommandListener(this);
        Display.getDisplay(Oxford_Dict.instance).setCurrent(textBox);
    }

    public void commandAction(Command c, Displayable d)
    {
        state.textBeforeCursor = textBox.getString();
        Display.getDisplay(Oxford_Dict.instance).setCurrent(this);
    }

    public void drawItem(Graphics g, int id, String text, int x, int y, int w, boolean selected)
    {
        g.setColor(selected ? DictionaryScreen.highlightColor : 0xFFFFFF);
        g.fillRect(x, y, w, rowHeight);
        g.setColor(0);
        g.drawRect(x, y, w, rowHeight);
        g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
    }

    protected void paint(Graphics g)
    {
        int mode = DictionaryScreen.screenMode;
        g.setFont(SMALL_FONT_2);
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        if (DictionaryScreen.backgroundImage != null)
            g.drawImage(DictionaryScreen.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        paintScreen(g, mode == 6 ? DictionaryScreen.previousScreenMode : mode);
        if (mode == 6)
        {
            String[] labels = "en".equals(System.getProperty("microedition.locale")) ? DictionaryScreen.menuItemsEnglish : DictionaryScreen.menuItemsChinese;
            rowHeight = SMALL_FONT_2.getHeight() + 4;
            drawGroup(g, labels, DictionaryScreen.menuItemsByScreen, DictionaryScreen.previousScreenMode, 0, canvasHeight - 2 * rowHeight, canvasWidth * 2 / 3);
        }
    }

    void paintScreen(Graphics g, int mode)
    {
        int size = DictionaryScreen.screenSize;
        int lineHeight = SMALL_FONT_2.getHeight();
        int bottom = canvasHeight - lineHeight - 2;
        switch (mode)
        {
            case 99:
                drawTitle(g, DictionaryScreen.infoAttentionImage);
                drawText(g, size == 0 ? DictionaryScreen.attentionSmall : size == 1 ? DictionaryScreen.attentionMedium : DictionaryScreen.attentionLarge, 20, bottom);
                drawSoftKeys(g, DictionaryScreen.buttonOkImage, "確定", DictionaryScreen.buttonExitImage, DictionaryScreen.menuItemsChinese[1]);
                break;
            case 4:
                drawText(g, size == 0 ? DictionaryScreen.missingVoiceSmall : size == 1 ? DictionaryScreen.missingVoiceMedium : DictionaryScreen.missingVoiceLarge, 4, bottom);
                drawSoftKeys(g, DictionaryScreen.buttonOkImage, "確定", DictionaryScreen.buttonExitImage, DictionaryScreen.menuItemsChinese[1]);
                break;
            case 9:
                if (state.loading || DictionaryScreen.busy)
                {
                    int x = (canvasWidth - DictionaryScreen.barWidth) / 2;
                    int done = DictionaryScreen.barWidth * DictionaryScreen.progress / 100;
                    g.drawRGB(DictionaryScreen.shadowPixels, 0, DictionaryScreen.barWidth, x, 130, DictionaryScreen.barWidth, 12, true);
                    if (done > 0)
                        g.drawRGB(DictionaryScreen.barPixels, 0, DictionaryScreen.barWidth, x, 130, done, 12, true);
                }
                break;
            case 0:
            case 7:
            {
                // The keyboard grid (7) is drawn over screen 0's result area.
                drawInputLine(g);
                int top = lineHeight * 2 + 6;
                if (mode == 7)
                    top = drawKeyboard(g, top);
                if (DictionaryScreen.entryViewOn && DictionaryScreen.resultsReady)
                    drawEntry(g, top, bottom);
                else if (DictionaryScreen.busy)
                    drawText(g, new String[] {DictionaryScreen.progress + "%"}, top, bottom);
                else if (state.entryLines != null && state.entryLines[0] != null && DictionaryScreen.noResultsText.equals(state.entryLines[0].toString()))
                {
                    state.selectedCandidate = DictionaryScreen.noResultsText;
                    drawText(g, DictionaryScreen.resultLines, top, bottom);
                }
                else
                    drawCandidates(g, top, bottom);
                if (DictionaryScreen.lastResultText.length() > 0)
                    g.drawString(DictionaryScreen.lastResultText, canvasWidth / 2, bottom - lineHeight, Graphics.TOP | Graphics.HCENTER);
                drawSoftKeys(g, DictionaryScreen.buttonSpeakImage, DictionaryScreen.entryViewOn ? state.speakLabel : state.searchLabel, DictionaryScreen.buttonMoreImage, DictionaryScreen.menuItemsChinese[0]);
                g.drawString(state.clearLabel, canvasWidth / 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                break;
            }
            case 1:
            case 10:
            case 2:
            case 11:
                drawTitle(g, mode == 1 || mode == 10 ? DictionaryScreen.titleBookmarkImage : DictionaryScreen.titleHistoryImage);
                g.drawString(DictionaryScreen.menuItemsChinese[mode == 1 || mode == 10 ? 5 : 4], canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
                if (mode == 1 || mode == 10 ? DictionaryScreen.bookmarkEntryViewOn : DictionaryScreen.historyEntryViewOn)
                    drawEntry(g, lineHeight + 6, bottom);
                else
                    drawRecords(g, lineHeight + 6, bottom);
                drawSoftKeys(g, DictionaryScreen.buttonSelectImage, state.searchLabel, DictionaryScreen.buttonMoreImage, DictionaryScreen.menuItemsChinese[0]);
                break;
            case 12:
            {
                String[] names = {"聲音", "字體大小", "書籤排序", "歷史排序", "自動發聲"};
                String[] values = {DictionaryScreen.soundOn ? "開" : "關", "" + DictionaryScreen.fontSizeLevel,
                        DictionaryScreen.bookmarkSortByTime ? "時間" : "字母", DictionaryScreen.historySortByTime ? "時間" : "字母",
                        DictionaryScreen.autoSpeak ? "開" : "關"};
                for (int i = 0; i < names.length; i++)
                {
                    int y = 20 + i * (lineHeight + 4);
                    if (i == state.settingsRow)
                    {
                        g.setColor(DictionaryScreen.highlightColor);
                        g.fillRect(0, y, canvasWidth, lineHeight);
                    }
                    g.setColor(0);
                    g.drawString(names[i], 4, y, Graphics.TOP | Graphics.LEFT);
                    g.drawString("< " + values[i] + " >", canvasWidth - 4, y, Graphics.TOP | Graphics.RIGHT);
                }
                drawSoftKeys(g, DictionaryScreen.buttonOkImage, "確定", null, "");
                break;
            }
            case 5:
                if (DictionaryScreen.infoPage == 0)
                {
                    drawTitle(g, DictionaryScreen.infoControlImage);
                    drawText(g, size == 0 ? DictionaryScreen.controlHelpSmall : size == 1 ? DictionaryScreen.controlHelpMedium : DictionaryScreen.controlHelpLarge, 20, bottom);
                }
                else
                {
                    drawTitle(g, DictionaryScreen.infoAboutImage);
                    String[] license = size == 0 ? DictionaryScreen.licenseSmall : size == 1 ? DictionaryScreen.licenseMedium : DictionaryScreen.licenseLarge;
                    String[] lines = new String[DictionaryScreen.aboutLines.length + license.length];
                    System.arraycopy(DictionaryScreen.aboutLines, 0, lines, 0, DictionaryScreen.aboutLines.length);
                    System.arraycopy(license, 0, lines, DictionaryScreen.aboutLines.length, license.length);
                    drawText(g, lines, 20, bottom);
                }
                g.drawString((DictionaryScreen.infoPage + 1) + "/2", canvasWidth / 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
                drawSoftKeys(g, DictionaryScreen.buttonBackImage, DictionaryScreen.menuItemsChinese[6], null, "");
                break;
            case 8:
                if (DictionaryScreen.quitImage != null)
                    g.drawImage(DictionaryScreen.quitImage, canvasWidth / 2, canvasHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);
                g.drawString(DictionaryScreen.quitPrompt, canvasWidth / 2, canvasHeight / 2, Graphics.TOP | Graphics.HCENTER);
                String[] choices = {DictionaryScreen.yesText, DictionaryScreen.noText};
                for (int i = 0; i < 2; i++)
                {
                    int x = canvasWidth * (1 + 2 * i) / 4;
                    int y = canvasHeight / 2 + lineHeight + 6;
                    if (i == DictionaryScreen.quitChoice)
                    {
                        g.setColor(DictionaryScreen.highlightColor);
                        g.fillRect(x - 15, y, 30, lineHeight);
                    }
                    g.setColor(0);
                    g.drawString(choices[i], x, y, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns the y below the keyboard.
     */
    int drawKeyboard(Graphics g, int top)
    {
        int size = DictionaryScreen.screenSize;
        int[][][] positions = size == 0 ? DictionaryScreen.keyPositionsSmall : size == 1 ? DictionaryScreen.keyPositionsMedium : DictionaryScreen.keyPositionsLarge;
        int keyWidth = size == 0 ? DictionaryScreen.keyWidthSmall : size == 1 ? DictionaryScreen.keyWidthMedium : DictionaryScreen.keyWidthLarge;
        int keyHeight = size == 0 ? DictionaryScreen.keyHeightSmall : size == 1 ? DictionaryScreen.keyHeightMedium : DictionaryScreen.keyHeightLarge;
        if (DictionaryScreen.keyboardImage != null)
            g.drawImage(DictionaryScreen.keyboardImage, 0, top, Graphics.TOP | Graphics.LEFT);
        for (int row = 0; row < DictionaryScreen.keyboardLayout.length; row++)
            for (int col = 0; col < DictionaryScreen.keyboardLayout[row].length; col++)
            {
                int x = positions[row][col][0];
                int y = top + positions[row][col][1];
                if (row == DictionaryScreen.keyRow && col == DictionaryScreen.keyColumn)
                {
                    g.setColor(DictionaryScreen.highlightColor);
                    g.fillRect(x, y, keyWidth, keyHeight);
                }
                g.setColor(0);
                g.drawRect(x, y, keyWidth, keyHeight);
                g.drawChar(DictionaryScreen.keyboardLayout[row][col], x + keyWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
        return top + positions[positions.length - 1][0][1] + keyHeight + 2;
    }

    /**
     * Lists the headwords (column 5) of the bookmark or history records.
     */
    void drawRecords(Graphics g, int top, int bottom)
    {
        StringBuffer[][] records = DictionaryScreen.records;
        String[] lines = new String[records == null ? 0 : records.length];
        for (int i = 0; i < lines.length; i++)
            lines[i] = records[i][5].toString();
        drawList(g, lines, top, bottom);
    }

    void drawTitle(Graphics g, Image title)
    {
        if (title != null)
            g.drawImage(title, canvasWidth / 2, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws lines from scrollTop between top and bottom, and sets what the scroll keys work on.
     * A "//NN" in a line is drawn as keyImages[NN].
     */
    void drawText(Graphics g, String[] lines, int top, int bottom)
    {
        int lineHeight = SMALL_FONT_2.getHeight();
        scrollLines = lines == null ? 0 : lines.length;
        visibleRows = Math.max(1, (bottom - top) / lineHeight);
        if (scrollTop > Math.max(0, scrollLines - visibleRows))
            scrollTop = Math.max(0, scrollLines - visibleRows);
        g.setColor(0);
        for (int i = scrollTop; i < scrollLines && i < scrollTop + visibleRows; i++)
        {
            int x = 4;
            int y = top + (i - scrollTop) * lineHeight;
            String line = lines[i] == null ? "" : lines[i];
            int mark = line.indexOf("//");
            while (mark >= 0 && mark + 4 <= line.length())
            {
                if (!Character.isDigit(line.charAt(mark + 2)) || !Character.isDigit(line.charAt(mark + 3)))
                {
                    mark = line.indexOf("//", mark + 1);
                    continue;
                }
                int key = Integer.parseInt(line.substring(mark + 2, mark + 4));
                g.drawString(line.substring(0, mark), x, y, Graphics.TOP | Graphics.LEFT);
                x += SMALL_FONT_2.stringWidth(line.substring(0, mark));
                if (key < DictionaryScreen.keyImages.length && DictionaryScreen.keyImages[key] != null)
                {
                    g.drawImage(DictionaryScreen.keyImages[key], x, y, Graphics.TOP | Graphics.LEFT);
                    x += DictionaryScreen.keyImages[key].getWidth();
                }
                line = line.substring(mark + 4);
                mark = line.indexOf("//");
            }
            g.drawString(line, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawEntry(Graphics g, int top, int bottom)
    {
        StringBuffer[] entry = state.entryLines;
        String[] lines = new String[entry == null ? 0 : entry.length];
        for (int i = 0; i < lines.length; i++)
            lines[i] = entry[i] == null ? "" : entry[i].toString();
        drawText(g, lines, top, bottom);
    }

    void drawInputLine(Graphics g)
    {
        int lineHeight = SMALL_FONT_2.getHeight();
        if (DictionaryScreen.inputImage != null)
            g.drawImage(DictionaryScreen.inputImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0);
        g.drawString(state.inputLabel, 2, 2, Graphics.TOP | Graphics.LEFT);
        int x = 4;
        int y = lineHeight + 4;
        g.drawRect(2, y - 1, canvasWidth - 5, lineHeight + 1);
        g.drawString(state.inputText, x, y, Graphics.TOP | Graphics.LEFT);
        x += SMALL_FONT_2.stringWidth(state.inputText);
        if (state.composingText.length() > 0)
        {
            g.setColor(DictionaryScreen.highlightColor);
            g.fillRect(x, y, SMALL_FONT_2.stringWidth(state.composingText), lineHeight);
            g.setColor(0);
            g.drawString(state.composingText, x, y, Graphics.TOP | Graphics.LEFT);
            x += SMALL_FONT_2.stringWidth(state.composingText);
        }
        g.drawLine(x, y, x, y + lineHeight - 1);
        g.drawString(state.trailingText, x + 1, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The candidate under the selection goes into selectedCandidate, which fire and left soft
     * adopt.
     */
    void drawCandidates(Graphics g, int top, int bottom)
    {
        StringBuffer[] items = DictionaryScreen.resultItems;
        int count = 0;
        while (items != null && count < items.length && items[count] != null)
            count++;
        String[] words = new String[count];
        for (int i = 0; i < count; i++)
            words[i] = items[i].toString();
        state.selectedCandidate = state.selectedRow < count ? words[state.selectedRow] : "";
        drawList(g, words, top, bottom);
    }

    /**
     * Draws the rows around selectedRow between top and bottom, selectedRow highlighted.
     */
    void drawList(Graphics g, String[] lines, int top, int bottom)
    {
        int lineHeight = SMALL_FONT_2.getHeight();
        int rows = Math.max(1, (bottom - top) / lineHeight);
        int first = Math.max(0, Math.min(state.selectedRow - rows / 2, lines.length - rows));
        for (int i = first; i < lines.length && i < first + rows; i++)
        {
            int y = top + (i - first) * lineHeight;
            if (i == state.selectedRow)
            {
                g.setColor(DictionaryScreen.highlightColor);
                g.fillRect(0, y, canvasWidth, lineHeight);
            }
            g.setColor(0);
            g.drawString(lines[i], 4, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawSoftKeys(Graphics g, Image left, String leftText, Image right, String rightText)
    {
        if (left != null)
            g.drawImage(left, 0, canvasHeight, Graphics.BOTTOM | Graphics.LEFT);
        if (right != null)
            g.drawImage(right, canvasWidth, canvasHeight, Graphics.BOTTOM | Graphics.RIGHT);
        g.setColor(0);
        g.drawString(leftText, 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(rightText, canvasWidth - 2, canvasHeight - 1, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
