/*
 * Draws one of four kinds of MIDP screen: a selectable menu list, a titled text page, a framed
 * text area, or text that scrolls upward by itself. A show*, setText or addItem call stores the
 * layout and pre-wrapped text in static fields. paint then draws them every frame, choosing the
 * routine from textMode. Each show* call first clears the previous screen through resetState, so
 * configuration must come before painting. wrapText is the shared line breaker that fills
 * cachedTextLines (pages of lines) and the per-item line arrays. Settings.repaintBackdrop and
 * Settings.repaintMenu are shared flags: paint clears repaintMenu after every frame, and
 * drawTitle sets it again while a title line is sliding.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Static rendering helper for different menu/text screens.
 */
public final class MenuRenderer {

    // ---- Cached render state (survives across frames) ----
    public static boolean pendingReset = false;
    /**
     * Copies of the area arguments. showText and showTimed fill them only when Settings.scene is
     * 1. showTimed stores its frame and alignment arguments in initialX and initialY, not
     * coordinates.
     */
    public static int areaX = 0;
    public static int areaY = 0;
    public static int areaWidth = 0;
    public static int areaHeight = 0;
    public static int initialX = 0;
    public static int initialY = 0;
    public static int textColor = 0;
    public static String text = null;
    /**
     * Set by showText under the same Settings.scene condition. Nothing in this class clears it
     * again.
     */
    public static boolean gameScreenSaved = false;
    public static boolean bold = false;
    public static boolean scrollFromBottom = false;

    /**
     * Title image stored by setTitle. In menuState 2, drawTitle centres it on screen and derives
     * menuY from its height.
     */
    private static Image cachedImage = null;
    /**
     * Title text already wrapped to the bold font width. When no title text is given it holds a
     * single empty line.
     */
    private static String[] titleLines = null;
    /**
     * Palette handed to init. Indexes 0, 1, 3, 5, 6, 7, 8 and 9 are read while drawing, so the
     * array must be at least ten entries long.
     */
    private static int[] colorTable = null;
    /**
     * Starts at -1 and becomes 0 after resetState; in both cases paint draws nothing. Values 1 to
     * 4 select menu, text screen, framed area and scrolling text.
     */
    private static int textMode = -1;
    /**
     * A value of 1 centres text on the area's midline; 0 left-aligns it with 8 px padding.
     */
    private static int menuAlignment = 0;
    private static boolean isTextScrollable = false;
    /**
     * Index of the page of cachedTextLines being shown. moveCursor keeps it within range.
     */
    private static int textCurrentPage = 0;
    private static Image downArrow = null;
    /**
     * True once the last page is reached or the text fits on one page. isAtEnd returns it.
     */
    private static boolean textScrollFullyDown = false;
    /**
     * Number of addItem slots in use. It grows by one whenever an index reaches past the current
     * count.
     */
    private static int totalMenuItems = 0;
    /**
     * Copied from Settings.cursor in moveCursor and used by drawMenuScreen for highlighting
     * and scrolling.
     */
    private static int selectedMenuIndex = 0;
    /**
     * Start time, in milliseconds, shared by the title line cycle and drawText's restart delay. 0
     * means the timer has not started.
     */
    private static long scrollTimer = 0L;
    private static Image[] cachedImages = null;
    private static String[][] cachedItemLines = null;
    private static int[] cachedTextStyle = null;
    /**
     * Largest icon height and width seen by addItem. They fix the row height and the text indent.
     */
    private static int maxImageHeight = 0;
    private static int maxImageWidth = 0;
    /**
     * Wrapped text as pages of lines. Drawing always reads only the page at textCurrentPage.
     */
    private static String[][] cachedTextLines = null;
    /**
     * Pixel width for wrapping text, set by setArea to menuWidth minus 16. It is -1 after a reset.
     */
    private static int wrappedTextWidth = -1;
    private static int menuHeight = -1;
    private static int menuX = -1;
    private static int menuY = -1;
    private static int menuWidth = -1;
    /**
     * Any nonzero value makes drawArea fill and outline the area.
     */
    private static int frameMode = -1;
    /**
     * -1 means no colour was given, so the drawing routines fall back to their own default.
     */
    private static int menuFgColor = -1;
    private static Font boldFont = null;
    private static Font normalFont = null;
    /**
     * Set when setTitle receives no title text. The image is then centred and layouts keep content
     * below its height.
     */
    private static boolean hasImageCover = false;
    /**
     * drawText moves the text only when this count is even, so the text moves on every second
     * frame.
     */
    private static int animCounter = 0;
    /**
     * Y position of the first line in drawText. It moves up 2 px per step.
     */
    private static int textYOffset = 0;
    /**
     * Lines on the longest page minus the lines that fit in the area. A positive value lets the
     * text scroll past the area's top.
     */
    private static int maxTextOffset = 0;
    private static boolean useBoldFont = false;
    public static boolean textAnimationDone = false;
    /**
     * Pause budget that adjustPause uses up by delta each call. showTimed sets it to 500.
     */
    private static int textShowTimer = 0;
    /**
     * When false, the menu draws no highlight bar and shows the bobbing cover arrows instead of
     * the arrow strip.
     */
    private static boolean focused = true;
    /**
     * Makes scrollFinished take at most one step every 50 ms.
     */
    private static long lastFrameTime = 0L;
    /**
     * setText sets this to the pixel height of the longest page. scrollFinished counts it down as
     * the scroll distance still left.
     */
    private static int scrollDistanceLeft = 0;

    /**
     * Initialize the renderer with a color palette.
     */
    public static void init(int[] colors) {
        // Must run before any wrapping or drawing, because the fonts, palette and arrow strip stay
        // null until then. A size of 0 is Font.SIZE_MEDIUM.
        boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, 0);
        normalFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        colorTable = colors;
        // One image strip holding several arrow frames. drawArrowDown and drawArrow clip it to
        // show a single frame.
        downArrow = ResourceLoader.getImage(0);
        Settings.repaintBackdrop = true;
    }

    /**
     * Display text that scrolls upward inside the given area.
     */
    public static void showText(String str, int x, int y, int w, int h, int color, boolean isBold, boolean fromBottom) {
        // resetState runs first and setArea second, so menuY and menuHeight already describe the
        // new area when the start offset is computed below.
        resetState();
        textMode = 4;
        setArea(x, y, w, h, 0, 0);
        menuFgColor = color;
        useBoldFont = isBold;
        Font currentFont = useBoldFont ? boldFont : normalFont;
        Settings.repaintBackdrop = true;
        if (Settings.scene == 1) {
            text = str;
            areaX = x;
            areaY = y;
            areaWidth = w;
            areaHeight = h;
            textColor = color;
            bold = isBold;
            scrollFromBottom = fromBottom;
            gameScreenSaved = true;
        }
        // From the bottom, the text starts just below the area and rises into view. Otherwise it
        // starts a quarter of the way down. Example: menuY 40 and height 200 give 240 or 90.
        textYOffset = fromBottom ? (menuY + menuHeight) : (menuY + (menuHeight >> 2));
        // A startAt of -1 sets no line limit per page, so only explicit page markers in the string
        // start a new page.
        cachedTextLines = wrapText(str, -1, wrappedTextWidth, currentFont);
        int maxLen = 0;
        for (int i = 0; i < cachedTextLines.length; i++) {
            if (cachedTextLines[i].length > maxLen) {
                maxLen = cachedTextLines[i].length;
            }
        }
        // Example: the longest page has 15 lines, the area is 200 px high and a line is 16 px.
        // 200/16 truncates to 12 lines that fit, so maxTextOffset is 3.
        maxTextOffset = maxLen - (menuHeight / currentFont.getHeight());
        scrollTimer = 0L;
    }

    /**
     * Draws a scrollable text window using the current area parameters and scroll position.
     */
    private static void drawText(Graphics g) {
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        int left = menuX;
        int right = menuX + menuWidth;
        int top = menuY;
        int bottom = menuY + menuHeight;
        Font currentFont = useBoldFont ? boldFont : normalFont;
        int lineHeight = currentFont.getHeight();
        int padding = 0;
        int textX = left + padding;

        // Draw text
        if (menuFgColor == -1) {
            g.setColor(-1);
        } else {
            g.setColor(menuFgColor);
        }
        g.setFont(currentFont);
        // Lines are drawn downward from textYOffset, one font height apart. The area clip hides
        // the ones outside it.
        int textY = textYOffset;
        g.setClip(left, top, right, bottom);
        g.clipRect(left, top, menuWidth, menuHeight);
        for (int i = 0; i < cachedTextLines[textCurrentPage].length; i++) {
            g.drawString(cachedTextLines[textCurrentPage][i], textX, textY, Graphics.LEFT | Graphics.TOP);
            textY += lineHeight;
        }

        // Restart the scroll two seconds after it has stopped, unless it started from the bottom
        if (!scrollFromBottom && textAnimationDone && textYOffset < menuY) {
            if (scrollTimer == 0L) {
                scrollTimer = System.currentTimeMillis();
            }
            if (System.currentTimeMillis() - scrollTimer > 2000L) {
                textYOffset = menuY + (menuHeight >> 2);
                textAnimationDone = false;
                scrollTimer = 0L;
            }
        }

        // Moving 2 px on every other frame averages 1 px per frame.
        if (animCounter++ % 2 == 0) {
            int prev = textYOffset;
            if (maxTextOffset > 0) {
                // Example: maxTextOffset 3, line height 16 and menuY 40 give minY = -(48 - 40) =
                // -8. The text stops once its top is 48 px above the area top, which brings the
                // last three lines up into the area.
                int minY = -(maxTextOffset * lineHeight - menuY);
                textYOffset = textYOffset > minY ? textYOffset - 2 : minY;
            } else {
                textYOffset = textYOffset > menuY ? textYOffset - 2 : menuY;
            }
            // The animation counts as done as soon as a move step leaves the offset unchanged,
            // meaning it has hit its limit.
            textAnimationDone = prev == textYOffset;
        }
    }

    /**
     * Main draw method - dispatches to the appropriate rendering routine.
     */
    public static void paint(Graphics g) {
        switch (textMode) {
            case 1:
                // An exception while drawing the menu is printed instead of propagating, so the
                // caller's frame still finishes.
                try {
                    drawMenuScreen(g);
                } catch (Exception ex) {
                    System.out.println("draw.drawScreenWithMenu:" + ex);
                }
                break;
            case 2:
                drawTextScreen(g);
                break;
            case 4:
                drawText(g);
                break;
            case 3:
                drawArea(g);
                break;
        }
        // Cleared after every frame. The repaintMenu-gated drawing in modes 1 to 3 then proceeds only
        // on frames where the flag is true again; drawTitle sets it while a title line is sliding.
        Settings.repaintMenu = false;
    }

    /**
     * Configure a menu screen with title image, text, and menu item area.
     */
    public static void showMenu(int itemCount, Image titleImg, String title, int alignment, int x, int y, int w, int h, boolean focusMode) {
        // The arrays are sized by itemCount, so every later addItem index must be below it.
        totalMenuItems = 0;
        resetState();
        cachedImages = new Image[itemCount];
        cachedItemLines = new String[itemCount][];
        cachedTextStyle = new int[itemCount];
        menuX = x;
        menuY = y;
        menuWidth = w;
        // -1 means full screen width. The next step trims the width so the area ends at the right
        // screen edge. Example: x 20 on a 240 px screen gives 220.
        if (menuWidth == -1) {
            menuWidth = GameMidlet.screenWidth;
        }
        menuWidth = Math.min(menuWidth, GameMidlet.screenWidth - menuX);
        menuHeight = h;
        if (menuHeight == -1) {
            menuHeight = GameMidlet.screenHeight;
        }
        textMode = 1;
        menuAlignment = alignment;
        setTitle(titleImg, title);
        scrollTimer = 0L;
        Settings.repaintBackdrop = true;
        focused = focusMode;
    }

    /**
     * Configure a text screen with title (no fixed menu area).
     */
    public static void showTitle(Image titleImg, String title, int alignment, int x, int topMargin, int menuW, int menuH) {
        resetState();
        textMode = 2;
        setTitle(titleImg, title);
        // The content starts at least 30 px down, below the title bar. It starts lower when a
        // centred title image is taller or when topMargin asks for more.
        int topY = 30;
        if (hasImageCover && cachedImage != null) {
            topY = Math.max(topY, cachedImage.getHeight());
        }
        topY = Math.max(topY, topMargin);
        if (menuH == -1) {
            menuH = GameMidlet.screenHeight;
        }
        if (menuW == -1) {
            menuW = GameMidlet.screenWidth;
        }
        // Leaves 20 px free at the bottom. Example: a 320 px screen with topY 40 gives 260, then
        // the smaller of that and menuH is used.
        int height = GameMidlet.screenHeight - topY - 20;
        int finalHeight = Math.min(height, menuH);
        // Frame value 255 is nonzero; drawTextScreen never reads frameMode.
        setArea(x, topY, menuW, finalHeight, 255, alignment);
        Settings.repaintBackdrop = true;
    }

    /**
     * Slide the area horizontally by the given step; once it reaches the left edge
     * it stays there while the pause timer runs down.
     */
    public static void adjustPause(int delta) {
        // Once the area is within one step of x 0 and pause remains, it snaps to 0 and spends the
        // pause instead of moving. Example: menuX -3 with delta 4 snaps to 0 and the timer drops
        // from 500 to 496. When the timer reaches exactly 0, movement resumes. A result below 0 is
        // replaced by delta.
        if (Math.abs(menuX) <= Math.abs(delta) && textShowTimer != 0) {
            menuX = 0;
            textShowTimer -= delta;
            if (textShowTimer < 0) {
                textShowTimer = delta;
            }
        } else {
            menuX += delta;
        }
    }

    /**
     * Configure a timed text display area.
     */
    public static void showTimed(int x, int y, int w, int h, int frame, int alignment, int color) {
        resetState();
        textMode = 3;
        setArea(x, y, w, h, frame, alignment);
        menuFgColor = color;
        Settings.repaintBackdrop = true;
        if (Settings.scene == 1) {
            areaX = x;
            areaY = y;
            areaWidth = w;
            areaHeight = h;
            initialX = frame;
            initialY = alignment;
            textColor = color;
            pendingReset = true;
        }
        // 500 is the pause budget, counted in the same units as adjustPause's delta.
        textShowTimer = 500;
    }

    /**
     * Clear all cached state.
     */
    public static void reset() {
        resetState();
        Settings.repaintBackdrop = true;
    }

    /**
     * Add a menu item with optional image and text.
     */
    public static void addItem(int index, Image img, String text, int style) {
        // Calls are ignored unless the menu mode set up by showMenu is active.
        if (textMode == 1) {
            if (img != null) {
                maxImageHeight = Math.max(maxImageHeight, img.getHeight());
                maxImageWidth = Math.max(maxImageWidth, img.getWidth());
            }
            // The count grows by only one per call. Items should therefore be added with indexes
            // 0, 1, 2 and so on, or the count will lag behind the highest index.
            if (index + 1 > totalMenuItems) {
                totalMenuItems++;
            }
            cachedImages[index] = img;
            // Text wraps against the widest icon seen so far, 8 px padding on each side included.
            // An item added before a wider icon keeps its narrower-width wrapping.
            cachedItemLines[index] = wrapLines(text, menuWidth - 16 - maxImageWidth, normalFont);
            cachedTextStyle[index] = style;
        }
    }

    /**
     * Set text content for the scrollable text area.
     */
    public static void setText(String str) {
        // Lines per page are the height minus 40 px of margins, divided by the line height.
        // Example: 200 px and 16 px lines give 10 lines per page.
        int linesPerPage = (menuHeight - 24 - 16) / normalFont.getHeight();
        cachedTextLines = wrapText(str, linesPerPage, wrappedTextWidth, normalFont);
        int maxLen = 0;
        for (int i = 0; i < cachedTextLines.length; i++) {
            if (cachedTextLines[i].length > maxLen) {
                maxLen = cachedTextLines[i].length;
            }
        }
        // The longest page's line count times the line height gives its pixel height, which
        // scrollFinished uses as the distance left to scroll.
        scrollDistanceLeft = maxLen;
        scrollDistanceLeft *= normalFont.getHeight();
        // Paging by moveCursor is enabled only for text with more than one page. Single-page text
        // counts as already at the end.
        if (cachedTextLines.length > 1) {
            isTextScrollable = true;
            textCurrentPage = 0;
        } else {
            textScrollFullyDown = true;
        }
        Settings.repaintBackdrop = true;
        if (Settings.scene == 1) {
            text = str;
        }
    }

    /**
     * Scroll the text content by a given delta.
     */
    public static void moveCursor(int delta) {
        if (isTextScrollable) {
            // Delta is counted in pages. The result is clamped to the range from 0 to the last
            // page, and the end flag is updated from it.
            textCurrentPage += delta;
            textCurrentPage = Math.max(0, textCurrentPage);
            textCurrentPage = Math.min(cachedTextLines.length - 1, textCurrentPage);
            textScrollFullyDown = textCurrentPage == cachedTextLines.length - 1;
        }
        Settings.repaintBackdrop = true;
        // The menu selection is copied whatever the mode, so the menu uses it on the next paint.
        selectedMenuIndex = Settings.cursor;
    }

    /**
     * Check if the text scroll has reached the end.
     */
    public static boolean isAtEnd() {
        return textScrollFullyDown;
    }

    /**
     * Set up the title image and/or title text.
     */
    private static void setTitle(Image img, String title) {
        cachedImage = img;
        hasImageCover = false;
        // No title text means an image-only header: titleLines holds one empty line, and
        // hasImageCover makes layouts keep below the image.
        if (title == null) {
            titleLines = new String[]{""};
            hasImageCover = true;
        } else {
            // Wraps to the screen width minus 40 px, leaving room for the title image and padding.
            titleLines = wrapLines(title, GameMidlet.screenWidth - 24 - 16 - 0, boldFont);
        }
        Settings.repaintBackdrop = true;
    }

    /**
     * Set up the drawing area parameters.
     */
    private static void setArea(int x, int y, int w, int h, int frame, int alignment) {
        menuX = x;
        menuY = y;
        menuWidth = w;
        menuHeight = h;
        frameMode = frame;
        menuAlignment = alignment;
        // Trims the width so the area never extends past the right screen edge.
        menuWidth = Math.min(menuWidth, GameMidlet.screenWidth - menuX);
        wrappedTextWidth = menuWidth - 16;
    }

    /**
     * Clear all content and disable rendering.
     */
    private static void resetState() {
        focused = true;
        // Setting textMode to 0 makes paint draw nothing until a show* call picks a mode. The
        // animation counters, textYOffset, scrollTimer and the scrollFinished state are not
        // touched here; each caller sets the ones it uses.
        textMode = 0;
        cachedImage = null;
        titleLines = null;
        textScrollFullyDown = false;
        textCurrentPage = 0;
        totalMenuItems = 0;
        selectedMenuIndex = 0;
        cachedImages = null;
        cachedItemLines = null;
        cachedTextStyle = null;
        maxImageHeight = 0;
        maxImageWidth = 0;
        cachedTextLines = null;
        wrappedTextWidth = -1;
        menuX = -1;
        menuY = -1;
        menuWidth = -1;
        menuHeight = -1;
        frameMode = -1;
        menuFgColor = -1;
        isTextScrollable = false;
        if (Settings.scene == 1) {
            pendingReset = false;
        }
    }

    /**
     * Draw the menu screen with title and menu items.
     */
    private static void drawMenuScreen(Graphics g) {
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);

        try {
            drawTitle(g);
        } catch (Exception ex) {
            System.out.println("drawScreenWithMenu:" + ex);
        }

        // The alignment is forced to centred here, so the centred branches below are always taken
        // for menus, whatever alignment showMenu received.
        menuAlignment = 1;
        if (Settings.repaintMenu) {
            // The options screen draws the left half of cover 0 at its position, its right half at
            // the right screen edge, and cover 2 near the top.
            if (Settings.titleState == MainMenu.STATE_OPTIONS) {
                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.clipRect(MainMenu.mainMenuImgXY[0][0], MainMenu.mainMenuImgXY[0][1],
                        MainMenu.mainMenuImg[0].getWidth() >> 1, MainMenu.mainMenuImg[0].getHeight());
                g.drawImage(MainMenu.mainMenuImg[0], MainMenu.mainMenuImgXY[0][0],
                        MainMenu.mainMenuImgXY[0][1], Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                g.clipRect(GameMidlet.screenWidth - (MainMenu.mainMenuImg[0].getWidth() >> 1),
                        MainMenu.mainMenuImgXY[0][1], MainMenu.mainMenuImg[0].getWidth() >> 1,
                        MainMenu.mainMenuImg[0].getHeight());
                g.drawImage(MainMenu.mainMenuImg[0],
                        GameMidlet.screenWidth - MainMenu.mainMenuImg[0].getWidth(),
                        MainMenu.mainMenuImgXY[0][1], Graphics.LEFT | Graphics.TOP);

                g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
                int x = 0;
                // On screens taller than 208 px, cover 2 moves down by half the extra height.
                // Example: 320 px gives an offset of 56.
                if (GameMidlet.screenHeight > 208) {
                    x = GameMidlet.screenHeight - 208 >> 1;
                }
                g.drawImage(MainMenu.mainMenuImg[2],
                        MainMenu.mainMenuImgXY[2][0], 5 + x, Graphics.LEFT | Graphics.TOP);
            }

            // Row height is the larger of the font height and the tallest icon plus 2 px.
            int itemHeight = Math.max(normalFont.getHeight(), maxImageHeight + 2);
            g.setFont(normalFont);
            int menuItemHeight = 0 + itemHeight;
            int imageIconSize = 0 + maxImageWidth;
            int left = menuX + 8 + 8 + imageIconSize;
            int imageLeftMargin = menuX + 8;
            if (menuAlignment == 1) {
                left = menuX + (menuWidth >> 1);
            }

            // The list starts at least 40 px down, below the 30 px title bar, and below a centred
            // title image.
            menuY = Math.max(menuY, 30 + 10);
            if (hasImageCover && cachedImage != null) {
                menuY = Math.max(menuY, cachedImage.getHeight());
            }

            // Rows begin 20 px below the adjusted menu top. The height is then trimmed so the area
            // ends 10 px above the screen bottom.
            int top = menuY + 12 + 8;
            menuHeight = Math.min(GameMidlet.screenHeight - (menuY + 10), menuHeight);

            int y = top;
            int menuVerticalPadding = 0;
            int clipHeight = menuHeight - (menuVerticalPadding * 2);
            // With zero padding, this is the number of whole rows that fit. Example: 200 px / 20
            // px rows gives 10 visible rows, so halfVisibleItems is 4.
            int topShadowHeight = (menuHeight - menuVerticalPadding + menuVerticalPadding) / (menuItemHeight + menuVerticalPadding);
            int visibleItems = topShadowHeight;
            int halfVisibleItems = (visibleItems - 1) >> 1;
            int iconYOffset = (itemHeight - maxImageHeight) >> 1;
            int textYOffset = (itemHeight - normalFont.getHeight()) >> 1;
            int selectedY = itemHeight;
            int totalHeight = 0;
            int selectedTop = 0;
            // The first pass finds the selected item's pixel offset and the total list height.
            // Each extra wrapped line adds one font height.
            for (int i = 0; i < totalMenuItems; i++) {
                String[] lines = cachedItemLines[i];
                if (i == selectedMenuIndex) {
                    selectedY = totalHeight;
                }
                if (i < selectedMenuIndex) {
                    selectedTop += lines.length;
                }
                totalHeight += itemHeight + normalFont.getHeight() * (lines.length - 1);
            }

            // Scrolls so the selected row sits about halfVisibleItems rows from the top, clamped
            // between 0 and maxScroll. Example: selectedY 200 and 20 px rows give 120. A 300 px
            // list with 10 visible rows caps it at 100, so drawing starts 100 px above top.
            // selectedTop is reused from here on as the running y position.
            int scrollPos = selectedY - menuItemHeight * halfVisibleItems;
            int maxScroll = totalHeight - visibleItems * menuItemHeight;
            boolean focusTop = false;
            boolean focusBottom = false;
            selectedTop = y - Math.max(0, Math.min(scrollPos, maxScroll));

            for (int i = 0; i < totalMenuItems; i++) {
                String[] lines = cachedItemLines[i];
                // The highlight bar spans the screen width minus 8 px on each side and covers all
                // of the item's lines. In menuState 1 it is filled black.
                if (i == selectedMenuIndex && focused) {
                    g.setColor(colorTable[7]);
                    if (GameMidlet.getInstance().menuState == GameMidlet.MENUSTATE_LANGUAGE) {
                        g.setColor(0);
                        g.fillRect(8, selectedTop, GameMidlet.screenWidth - (8 * 2),
                                itemHeight + normalFont.getHeight() * (lines.length - 1));
                    } else {
                        g.fillRect(8, selectedTop, GameMidlet.screenWidth - (8 * 2),
                                itemHeight + normalFont.getHeight() * (lines.length - 1));
                    }
                }

                if (cachedTextStyle[i] == 2) {
                    g.setColor(colorTable[6]);
                } else {
                    g.setColor(colorTable[3]);
                    if (GameMidlet.getInstance().menuState == GameMidlet.MENUSTATE_LANGUAGE) {
                        g.setColor(0);
                    }
                    if (i == selectedMenuIndex) {
                        g.setColor(colorTable[8]);
                        if (GameMidlet.getInstance().menuState == GameMidlet.MENUSTATE_LANGUAGE) {
                            g.setColor(0xFFFFFF);
                        }
                    }
                }

                int itemColor = g.getColor();

                // Graphics.HCENTER|TOP for centred text; 4|16 is LEFT|TOP.
                int textAlign = Graphics.HCENTER | Graphics.TOP;
                if (menuAlignment == 0) {
                    textAlign = Graphics.LEFT | Graphics.TOP;
                }

                for (int j = 0; j < lines.length; j++) {
                    // A line is drawn only if its whole row fits inside the visible band. Lines
                    // cut off above or below set flags that trigger the scroll arrows.
                    if (selectedTop >= top && selectedTop + itemHeight <= top + clipHeight) {
                        if (cachedImages[i] != null && j == 0) {
                            int imageLeft = 0;
                            if (menuAlignment == 1) {
                                int stringW = 0;
                                for (int k = 0; k < lines.length; k++) {
                                    stringW = Math.max(stringW, normalFont.stringWidth(lines[k]));
                                }
                                // In centred mode the icon is shifted left of the widest line by
                                // half that line's width plus the icon width plus 8 px. The offset
                                // is added to imageLeftMargin.
                                imageLeft = left - (maxImageWidth + 8 + (stringW >> 1));
                            }
                            g.drawImage(cachedImages[i], imageLeftMargin + imageLeft,
                                    selectedTop + iconYOffset, Graphics.LEFT | Graphics.TOP);
                        }
                        // Four white copies, each moved 1 px, followed by one copy in the
                        // item's colour on top, give the text a white outline.
                        g.setColor(0xFFFFFF);
                        g.drawString(lines[j], left - 1, selectedTop + textYOffset, textAlign);
                        g.drawString(lines[j], left, selectedTop + textYOffset - 1, textAlign);
                        g.drawString(lines[j], left + 1, selectedTop + textYOffset, textAlign);
                        g.drawString(lines[j], left, selectedTop + textYOffset + 1, textAlign);
                        g.setColor(itemColor);
                        g.drawString(lines[j], left, selectedTop + textYOffset, textAlign);
                    } else if (i < selectedMenuIndex) {
                        focusTop = true;
                    } else {
                        focusBottom = true;
                    }
                    if (j < lines.length - 1) {
                        selectedTop += normalFont.getHeight();
                    }
                }
                selectedTop += itemHeight;
            }

            // In focused mode the arrows come from the arrow strip. In unfocused mode cover 5 is
            // drawn with a small bounce.
            if (focusTop && focused) {
                drawArrowDown(g, menuX + menuWidth / 2 - 6, menuY + 8, true);
            }
            if (focusBottom && focused) {
                drawArrow(g, menuX + menuWidth / 2 - 6,
                        menuY + menuHeight - 10 - 2 - 8, false);
            }

            if (focusTop && !focused) {
                int arrowX = menuX + menuWidth / 2 - 6;
                // The millisecond clock shifted right by 7, taken modulo 4, bobs the arrow a few
                // pixels and changes every 128 ms.
                int arrowY = menuY + 5 + (int) (System.currentTimeMillis() >> 7) % 4;
                g.setClip(arrowX, arrowY, MainMenu.mainMenuImg[5].getWidth(),
                        MainMenu.mainMenuImg[5].getHeight());
                g.drawImage(MainMenu.mainMenuImg[5], arrowX, arrowY, Graphics.LEFT | Graphics.TOP);
                Settings.repaintBackdrop = true;
            }
            if (focusBottom && !focused) {
                int arrowX = menuX + menuWidth / 2 - 6;
                int arrowY = menuY + menuHeight + 20
                        - (int) (System.currentTimeMillis() >> 7) % 4;
                g.setClip(arrowX, arrowY, MainMenu.mainMenuImg[5].getWidth(),
                        MainMenu.mainMenuImg[5].getHeight());
                // Turned half round, the same image points the opposite way for the bottom arrow.
                g.drawRegion(MainMenu.mainMenuImg[5], 0, 0,
                        MainMenu.mainMenuImg[5].getWidth(),
                        MainMenu.mainMenuImg[5].getHeight(), Sprite.TRANS_ROT180, arrowX, arrowY, Graphics.LEFT | Graphics.TOP);
                Settings.repaintBackdrop = true;
            }
        }
    }

    /**
     * Draw the text screen with title and scrollable body text.
     */
    private static void drawTextScreen(Graphics g) {
        // The title is drawn first. The cover decoration and the body appear only while repaintMenu is
        // set. The body uses the normal font and shows no end-of-text arrow.
        drawTitle(g);
        if (Settings.repaintMenu) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.clipRect(MainMenu.mainMenuImgXY[0][0], MainMenu.mainMenuImgXY[0][1],
                    MainMenu.mainMenuImg[0].getWidth() >> 1, MainMenu.mainMenuImg[0].getHeight());
            g.drawImage(MainMenu.mainMenuImg[0], MainMenu.mainMenuImgXY[0][0],
                    MainMenu.mainMenuImgXY[0][1], Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            g.clipRect(GameMidlet.screenWidth - (MainMenu.mainMenuImg[0].getWidth() >> 1),
                    MainMenu.mainMenuImgXY[0][1], MainMenu.mainMenuImg[0].getWidth() >> 1,
                    MainMenu.mainMenuImg[0].getHeight());
            g.drawImage(MainMenu.mainMenuImg[0],
                    GameMidlet.screenWidth - MainMenu.mainMenuImg[0].getWidth(),
                    MainMenu.mainMenuImgXY[0][1], Graphics.LEFT | Graphics.TOP);

            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
            int x = 0;
            if (GameMidlet.screenHeight > 208) {
                x = GameMidlet.screenHeight - 208 >> 1;
            }
            g.drawImage(MainMenu.mainMenuImg[2],
                    MainMenu.mainMenuImgXY[2][0], 5 + x, Graphics.LEFT | Graphics.TOP);

            drawTextBody(g, false, true);
        }
    }

    /**
     * Draws a text area, optionally filled and framed by a rectangle border.
     */
    private static void drawArea(Graphics g) {
        if (Settings.repaintMenu) {
            int right = menuX + menuWidth;
            int bottom = menuY + menuHeight;
            g.setClip(menuX, menuY, right, bottom);

            // A nonzero frameMode fills the area with colorTable[5] and outlines it with four
            // lines in colorTable[9].
            if (frameMode != 0) {
                g.setColor(colorTable[5]);
                g.fillRect(menuX, menuY, menuWidth, menuHeight);
                g.setColor(colorTable[9]);
                g.drawLine(menuX, menuY, right, menuY);
                g.drawLine(right, menuY, right, bottom);
                g.drawLine(menuX, bottom, right, bottom);
                g.drawLine(menuX, menuY, menuX, bottom);
            }

            // highlightExit is true, so an end arrow appears once the last page is shown.
            drawTextBody(g, true, true);
        }
    }

    /**
     * Common method for drawing the title image and title text.
     */
    private static void drawTitle(Graphics g) {
        // In menuState 1 or 2 the screen is filled white instead of drawing a title bar. State 2
        // needs both cachedImage and cachedTextLines to be non-null.
        if (GameMidlet.getInstance().menuState == GameMidlet.MENUSTATE_OPTIONS
                || GameMidlet.getInstance().menuState == GameMidlet.MENUSTATE_LANGUAGE) {
            if (Settings.repaintMenu) {
                int top = 0;
                g.setColor(0xFFFFFF);
                g.fillRect(0, top, GameMidlet.screenWidth, GameMidlet.screenHeight);
                if (GameMidlet.getInstance().menuState == GameMidlet.MENUSTATE_OPTIONS) {
                    menuFgColor = 0;
                    int totalH = 20;
                    // Centres the image vertically against the height of all pages stacked.
                    // Example: a 320 px screen, 2 pages and 16 px lines give 150 - 16 = 134. menuY
                    // is then moved to the image's vertical middle.
                    int topY = (GameMidlet.screenHeight - totalH >> 1)
                            - (normalFont.getHeight() * cachedTextLines.length >> 1);
                    int midX = GameMidlet.screenWidth >> 1;
                    int midY = topY + (cachedImage.getHeight() >> 1);
                    g.drawImage(cachedImage, midX, topY, Graphics.HCENTER | Graphics.VCENTER);
                    menuY = midY;
                }
            }
        } else {
            int topPadding = 5;
            // Subtraction binds tighter than the shift, so this computes (30 - font height) / 2,
            // which centres one bold line in the 30 px bar. Example: a 14 px font gives 8.
            int titleY = 30 - boldFont.getHeight() >> 1;
            int textTopPadding = 1;
            int left = titleY;
            int top = 0;

            if (cachedImage != null) {
                if (hasImageCover) {
                    g.drawImage(cachedImage, GameMidlet.screenWidth / 2
                            - cachedImage.getWidth() / 2, topPadding, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(cachedImage, textTopPadding, textTopPadding, Graphics.LEFT | Graphics.TOP);
                }
                // When a title image is present, title text starts at x 26.
                left = 26;
            }

            if (titleLines != null) {
                g.setColor(colorTable[0]);
                g.setFont(boldFont);
                if (titleLines.length > 1) {
                    if (scrollTimer == 0L) {
                        scrollTimer = System.currentTimeMillis();
                    }
                    long elapsed = System.currentTimeMillis() - scrollTimer;
                    int totalTime = (1000 + 500) * titleLines.length + 500;
                    int timeIntoCycle = (int) elapsed % totalTime;
                    int scrollingLineIndex = timeIntoCycle / (1000 + 500);
                    int saveScrollOffset = timeIntoCycle % (1000 + 500);

                    if (scrollingLineIndex < titleLines.length) {
                        saveScrollOffset -= 1000;
                    } else {
                        scrollingLineIndex = -1;
                    }

                    // Clip to the title bar while the lines scroll
                    int titleW = GameMidlet.screenWidth - 27;
                    int titleH = 30;
                    // The caller's clip is saved so it can be restored after drawing inside the 30
                    // px title band.
                    int oldClipX = g.getClipX();
                    int oldClipY = g.getClipY();
                    int oldClipW = g.getClipWidth();
                    int oldClipH = g.getClipHeight();
                    g.setClip(left, top, titleW, titleH);

                    String currentLine = null;
                    String nextLine = null;
                    if (scrollingLineIndex >= 0) {
                        currentLine = titleLines[scrollingLineIndex];
                    }
                    if (saveScrollOffset < 0) {
                        if (currentLine != null) {
                            g.drawString(currentLine, left, top + titleY, Graphics.LEFT | Graphics.TOP);
                        }
                    } else {
                        if (scrollingLineIndex + 1 < titleLines.length) {
                            nextLine = titleLines[scrollingLineIndex + 1];
                        }
                        int scrollOffsetY = titleH * saveScrollOffset / 500;
                        if (currentLine != null) {
                            g.drawString(currentLine, left,
                                    top + titleY - scrollOffsetY, Graphics.LEFT | Graphics.TOP);
                        }
                        if (nextLine != null) {
                            g.drawString(nextLine, left,
                                    top + titleY + titleH - scrollOffsetY, Graphics.LEFT | Graphics.TOP);
                        }
                        // Setting repaintMenu while a line slides lets the repaintMenu-gated drawing in
                        // the calling screen run in this same frame.
                        Settings.repaintBackdrop = true;
                        Settings.repaintMenu = true;
                    }

                    // Restore the previous clip
                    g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
                } else {
                    // A title of one line is centred horizontally with no animation.
                    g.drawString(titleLines[0], GameMidlet.screenWidth >> 1,
                            top + titleY, Graphics.HCENTER | Graphics.TOP);
                }
            }

            if (!Settings.repaintMenu) {
            }
        }
    }

    /**
     * Auto-scroll text upward over time.
     */
    public static boolean scrollFinished(int unused) {
        // Advances at most one 2 px step per 50 ms, however often it is called. The int parameter
        // is not read.
        long now = System.currentTimeMillis();
        if (now - lastFrameTime > 50L) {
            menuY -= 2;
            scrollDistanceLeft -= 2;
            lastFrameTime = System.currentTimeMillis();
        }
        // Example: a 16 px font gives a threshold of 67 px.
        int threshold = (normalFont.getHeight() << 2) + 3;
        // Returns true only after menuY has dropped below the threshold and scrollDistanceLeft has gone
        // negative.
        return menuY < threshold ? scrollDistanceLeft < 0 : menuY < threshold;
    }

    /**
     * Draw text lines with outline effect.
     */
    public static void drawTextLines(Graphics g) {
        Font currentFont = normalFont;
        int left = menuX;
        int right = menuX + menuWidth;
        int center = menuX + menuWidth / 2;
        int top = menuY;
        int y = top;
        int lineHeight = currentFont.getHeight();
        int bottom = GameMidlet.screenHeight - lineHeight;
        int leftPadding = 8;
        int textLeft = left + leftPadding;

        if (menuFgColor == -1) {
            g.setColor(colorTable[1]);
        } else {
            g.setColor(menuFgColor);
        }
        g.setFont(currentFont);
        // Text starts two line heights above menuY. The clip keeps a band of two line heights free
        // at the top and bottom of the screen.
        y -= (lineHeight << 1);
        bottom -= 16;
        g.setClip(left, lineHeight << 1, right, GameMidlet.screenHeight - (lineHeight << 2));

        for (int i = 0; i < cachedTextLines[textCurrentPage].length; i++) {
            if (menuAlignment == 1) {
                // Each line is drawn four times in colour 0x000050, each copy shifted 1 px, and
                // then once in white on top, giving a dark outline.
                g.setColor(80);
                g.drawString(cachedTextLines[textCurrentPage][i], center - 1, y, Graphics.HCENTER | Graphics.TOP);
                g.drawString(cachedTextLines[textCurrentPage][i], center, y - 1, Graphics.HCENTER | Graphics.TOP);
                g.drawString(cachedTextLines[textCurrentPage][i], center + 1, y, Graphics.HCENTER | Graphics.TOP);
                g.drawString(cachedTextLines[textCurrentPage][i], center, y + 1, Graphics.HCENTER | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString(cachedTextLines[textCurrentPage][i], center, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.setColor(80);
                g.drawString(cachedTextLines[textCurrentPage][i], textLeft - 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(cachedTextLines[textCurrentPage][i], textLeft, y - 1, Graphics.LEFT | Graphics.TOP);
                g.drawString(cachedTextLines[textCurrentPage][i], textLeft + 1, y, Graphics.LEFT | Graphics.TOP);
                g.drawString(cachedTextLines[textCurrentPage][i], textLeft, y + 1, Graphics.LEFT | Graphics.TOP);
                g.setColor(0xFFFFFF);
                g.drawString(cachedTextLines[textCurrentPage][i], textLeft, y, Graphics.LEFT | Graphics.TOP);
            }
            y += lineHeight;
        }
    }

    /**
     * Common method for drawing wrapped text body inside an area.
     */
    public static void drawTextBody(Graphics g, boolean highlightExit, boolean isDown) {
        // isDown selects the normal font; otherwise the bold font is used.
        Font currentFont = isDown ? normalFont : boldFont;
        int left = menuX;
        int right = menuX + menuWidth;
        int center = menuX + menuWidth / 2;
        int top = menuY;
        int bottom = menuY + menuHeight;
        int y = top + 10 - 2;
        int fontHeight = currentFont.getHeight();
        int leftPadding = 8;
        int textLeft = left + leftPadding;
        int lastLineY = bottom - fontHeight;

        if (menuFgColor == -1) {
            g.setColor(colorTable[1]);
        } else {
            g.setColor(menuFgColor);
        }
        g.setFont(currentFont);

        // The first strip frame is drawn at the top when the reader has paged past the first page.
        if (isTextScrollable && textCurrentPage > 0) {
            drawArrowDown(g, center - 6, top + 2, false);
        }
        // Together with the start value, the first line sits 20 px below the area top.
        y += 10 + 2;
        lastLineY -= 16;
        g.setClip(left, top, right, bottom);

        for (int i = 0; i < cachedTextLines[textCurrentPage].length; i++) {
            if (menuAlignment == 1) {
                g.drawString(cachedTextLines[textCurrentPage][i], center, y, Graphics.HCENTER | Graphics.TOP);
            } else {
                g.drawString(cachedTextLines[textCurrentPage][i], textLeft, y, Graphics.LEFT | Graphics.TOP);
            }
            y += fontHeight;
        }

        // On the last page an arrow appears only when highlightExit asks for it. Before that,
        // scrollable text shows the other strip frame as a more-pages hint.
        if (textScrollFullyDown) {
            if (highlightExit) {
                drawArrow(g, center - 6, bottom - 12 - 1, true);
            }
        } else if (isTextScrollable) {
            drawArrow(g, center - 6, bottom - 12 - 1, false);
        }

        // Restores the full-screen clip so later drawing is not confined to this area.
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    /**
     * Draw the first frame of the arrow image strip.
     */
    public static void drawArrowDown(Graphics g, int x, int y, boolean resetClip) {
        // A 10 by 15 px clip shows only the leftmost frame of the strip.
        g.setClip(x, y, 10, 15);
        g.drawImage(downArrow, x, y, Graphics.LEFT | Graphics.TOP);
        if (resetClip) {
            g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
        }
    }

    /**
     * Draw another frame of the arrow image strip: the one at offset 20 when isUp, else the one at offset 10.
     */
    public static void drawArrow(Graphics g, int x, int y, boolean isUp) {
        if (isUp) {
            // Shifting the image left by 20 px (or 10 px) brings that frame under the clip at x.
            // The isUp frame is 13 px wide.
            int imageX = x - 20;
            g.setClip(x, y, 13, 15);
            g.drawImage(downArrow, imageX, y, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setClip(x, y, 10, 15);
            g.drawImage(downArrow, x - 10, y, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, GameMidlet.screenWidth, GameMidlet.screenHeight);
    }

    /**
     * Utility: wrap a single string into lines fitting a maximum pixel width.
     */
    public static String[] wrapLines(String str, int maxWidth, Font font) {
        // Returns only the first page, so any text after a page marker is dropped.
        return wrapText(str, -1, maxWidth, font)[0];
    }

    /**
     * Utility: wrap a potentially multi-page string into pages of lines.
     */
    public static String[][] wrapText(String longString, int startAt, int maxWidth, Font font) {
        // A null string throws NullPointerException here. Each pass of the loop below produces at
        // most one line and then advances pos past what it used.
        int stringLength = longString.length();
        Vector vTextPages = new Vector();
        Vector vLines = null;
        int pos = 0;
        int numLines = 0;
        int currentLineWidth = 0;
        int nextSpace = -1;
        int nextNewline = 0;
        int nextPage = 0;
        boolean newline = false;
        boolean newPage = false;
        boolean wrapped = false;
        boolean bumpSpace = false;
        String substring = null;

        do {
            newPage = false;
            bumpSpace = false;
            wrapped = false;
            newline = false;
            int dSubstringEnd = stringLength;
            int possibleLineEnd = stringLength;
            int possiblePageEnd = stringLength;

            // When startAt is not -1, it is both the line limit per page and the starting vector
            // capacity.
            if (vLines == null) {
                if (startAt != -1) {
                    vLines = new Vector(startAt);
                } else {
                    vLines = new Vector();
                }
                numLines = 0;
            }

            // Marker positions are looked up again only after pos has passed them. Each marker is
            // the two-character sequence of a backslash followed by n or p, which is why 2 is
            // added to skip it.
            if (nextNewline <= pos) {
                nextNewline = longString.indexOf("\\n", pos);
                if (nextNewline == -1) {
                    nextNewline = stringLength;
                }
            }
            if (nextPage <= pos) {
                nextPage = longString.indexOf("\\p", pos);
                if (nextPage == -1) {
                    nextPage = stringLength;
                }
            }

            // Whichever marker comes first bounds the line, and a page marker also ends the page.
            // The two markers can never start at the same index, so the else branch means neither
            // one is left.
            if (nextPage < nextNewline) {
                dSubstringEnd = pos;
                possibleLineEnd = nextPage;
                possiblePageEnd = nextPage + 2;
                newPage = true;
                newline = true;
            } else if (nextNewline < nextPage) {
                dSubstringEnd = pos;
                possibleLineEnd = nextNewline;
                possiblePageEnd = nextNewline + 2;
                newline = true;
            } else {
                dSubstringEnd = pos;
                possibleLineEnd = stringLength;
                possiblePageEnd = stringLength;
            }

            // Takes the first space at or after pos, capped at the line's hard end.
            nextSpace = longString.indexOf(' ', dSubstringEnd);
            if (nextSpace == -1) {
                nextSpace = stringLength;
            }

            nextSpace = Math.min(nextSpace, possibleLineEnd);

            // currentLineWidth adds the width of text still carried from earlier passes. It is
            // reset to 0 whenever a line is emitted.
            int lineWidth = font.substringWidth(longString, pos, (nextSpace - pos)) + currentLineWidth;
            int lastAcceptedBreak = -1;
            // Keeps extending to later spaces while the text still fits. lastAcceptedBreak
            // remembers the last end position that was checked and fit.
            while (lineWidth < maxWidth && nextSpace != -1) {
                lastAcceptedBreak = nextSpace;
                if (lastAcceptedBreak == possibleLineEnd) {
                    break;
                }
                nextSpace = longString.indexOf(' ', (nextSpace + 1));
                if (nextSpace > possibleLineEnd || nextSpace == -1) {
                    nextSpace = possibleLineEnd;
                }
                lineWidth = font.substringWidth(longString, pos, (nextSpace - pos)) + currentLineWidth;
            }

            // If no break point fits, the word is cut by characters. A break at a space consumes
            // that space (+1) and cancels any page break, since the marker has not been reached
            // yet.
            if (lastAcceptedBreak == -1) {
                wrapped = true;
            } else if (lastAcceptedBreak < possibleLineEnd) {
                possibleLineEnd = lastAcceptedBreak;
                possiblePageEnd = lastAcceptedBreak + 1;
                newline = true;
                newPage = false;
            }

            currentLineWidth = font.substringWidth(longString, pos, (possibleLineEnd - pos)) + currentLineWidth;
            substring = longString.substring(pos, possibleLineEnd);

            // Example: maxWidth 50 with 8 px characters. Six characters measure 48 px and fit;
            // seven measure 56 px, so the end steps back to 6 and a six-character line is emitted.
            // If the whole remainder fits, the cut stops at the string end.
            if (wrapped) {
                // No space fits: cut the word at the last character that still fits
                possiblePageEnd = pos;
                while (true) {
                    possiblePageEnd += 1;
                    String candidate = longString.substring(pos, possiblePageEnd);
                    if (font.stringWidth(candidate) < maxWidth) {
                        substring = candidate;
                        if (possiblePageEnd < stringLength) {
                            continue;
                        }
                    } else {
                        possiblePageEnd--;
                    }
                    newline = true;
                    break;
                }
            }

            if (newline) {
                vLines.addElement(substring);
                substring = null;
                numLines++;
                currentLineWidth = 0;
                // With a line limit, reaching startAt lines closes the page even without a page
                // marker.
                if (startAt != -1 && numLines >= startAt) {
                    newPage = true;
                }
            }
            if (newPage) {
                vTextPages.addElement(vLines);
                vLines = null;
            }
            if (bumpSpace) {
                possiblePageEnd++;
            }
            pos = possiblePageEnd;
        } while (pos < stringLength);

        // The last open page is kept, along with any text the loop read but did not emit as a
        // line.
        if (vLines != null) {
            if (substring != null) {
                vLines.addElement(substring);
                substring = null;
            }
            vTextPages.addElement(vLines);
        }

        // Copies the vector of vectors into a String[][], one array per page.
        String[][] aTextPages = new String[vTextPages.size()][];
        for (int page = 0; page < vTextPages.size(); page++) {
            Vector vPageLines = (Vector) vTextPages.elementAt(page);
            int linesOnPage = vPageLines.size();
            String[] aLines = new String[linesOnPage];
            for (int line = 0; line < linesOnPage; line++) {
                aLines[line] = (String) vPageLines.elementAt(line);
            }
            aTextPages[page] = aLines;
        }
        return aTextPages;
    }
}
