package unnamed;

import com.tortenor.mobile.TortenorMIDlet;

import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that draws the header, the scrolling content area, the scroll bar, popups,
 * the command menu and the soft key bar. All state is static and shared with a single renderer
 * thread that runs the timed animations.
 */
public final class ChatCanvas extends Canvas implements Runnable {
    // Fonts and font-based layout constants.
    public static final Font[] fonts;
    public static final Font font;
    public static final Font boldFont;
    public static final int fontHeight;
    public static final int boldFontHeight;
    private static final int underlineOffset;
    private static final int scrollStep;

    // Sprite sheets and image-based layout constants.
    private static final Image iconsImage = TortenorMIDlet.loadImage("/icons.png");
    private static final int iconSize = iconsImage.getHeight();
    private static final int iconY;
    private static final int iconSlotWidth = iconSize + 4;
    private static final Image dataIconsImage = TortenorMIDlet.loadImage("/data.png");
    private static final int dataIconSize = dataIconsImage.getHeight();
    private static final Image tabBevelsImage = TortenorMIDlet.loadImage("/tab_bevels.png");
    private static final Image tabIconsImage = TortenorMIDlet.loadImage("/tab_icons.png");
    private static final int tabIconWidth = tabIconsImage.getWidth() / 12;
    private static final int tabBevelWidth = tabBevelsImage.getWidth() / 8;
    private static final int tabSlotWidth = tabIconWidth + tabBevelWidth;
    private static final int tabStepWidth = tabSlotWidth + tabBevelWidth;
    private static final int tabBevelHeight = tabBevelsImage.getHeight();
    private static final int tabBarTopY;
    public static final int spinnerPadding;
    private static final int inputRowHeight;
    private static final int wideCharWidth;
    private static final int softkeyBarHeight;
    public static final int headerHeight;
    private static final int contentTopY;
    private static final int clockSlotWidth;
    private static final int timeTextX;
    private static final int statusTextX;
    private static final int clockWidth;

    // State variables.
    private static ChatCanvas instance;
    public static Thread uiThread;
    private static boolean repaintRequested;
    private static boolean keysLocked = false;
    private static long unlockHintDeadline = 0L;
    private static long lockedMessageDeadline = 0L;
    private static int menuKeyState;

    // Size-based layout values.
    public static int screenWidth;
    public static int screenHeight;
    public static int listRight;
    public static int listWidth;
    public static int labelWidth;
    private static int topBarRightX;
    private static int iconLeftX;
    public static int textClipWidth;
    private static int popupWidth;
    private static int rightMarginX;
    private static int itemRightX;
    private static int itemTextRightX;
    private static int messageMaxWidth;
    private static int labelX;
    private static int fieldX;
    public static int centerTextX;
    private static int valueX;

    // Soft key labels.
    private static String leftKey;
    private static String centerKey;
    private static String rightKey;

    public static int scrollAreaHeight;
    private static int contentBottomY;
    private static int scrollBarWidth;
    private static int scrollBarMarkX;
    private static int bottomBarY;
    private static int bottomTextY;
    private static int dataIconX;
    private static int pressedKeyCode = -1;

    private static TortenorMIDlet midlet;
    public static AlertQueueEntry currentMessage;
    private static long messageHideTime = -1L;
    private static int tabBarY;
    private static long tabBarHideTime = -1L;
    public static Screen currentScreen;

    private static final int loadingTextWidth;
    private static boolean loading = false;
    private static int spinnerFrame = -2;
    private static int spinnerDots;
    private static int spinnerY;
    private static String pendingPopupText;

    private static final Image textEntryImage = TortenorMIDlet.loadImage("/text_entry.png");
    private static final int popupHeight;
    private static final int popupTextY;
    private static final int inputLabelWidth;

    private static boolean editing = false;
    private static char[] editBuffer;
    private static long cursorBlinkTime = -1L;

    private static boolean painting;
    private static boolean selectMode;
    private static CommandListener commandListener;

    private static Command[] commands = new Command[10];
    private static FormattedText popup;
    public static ActionItem popupAction;

    // The local timezone offset in hours.
    private static int utcOffsetHours;
    private static String clockText;
    private static int commandCount = 0;
    private static boolean menuOpen = false;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuSelection = 0;

    // Non-static fields.
    public int fieldSelectionIndex = 0;

    static {
        Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        long hours = System.currentTimeMillis() % (1000L * 60 * 60 * 24) / (1000L * 60 * 60);

        // Detect the local UTC offset, with daylight saving time if it applies today (era 1 = AD).
        Calendar today = Calendar.getInstance();
        // getOffset() gets era 1 and a time of day built from whole hours only. Integer division
        // drops any part of an hour, so an offset of 19,800,000 ms becomes 5. The offset is read
        // once, when the class loads.
        utcOffsetHours = TimeZone.getDefault().getOffset(1, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                today.get(Calendar.DAY_OF_WEEK), today.get(Calendar.HOUR_OF_DAY) * 1000 * 60 * 60) / (1000 * 60 * 60);
        // clockText must be set before the renderer thread first compares it.
        clockText = currentTime();

        // Initialize fonts.
        fonts = new Font[8];
        // The array index is the style bit mask (plain 0, bold 1, italic 2, underlined 4), so
        // indexes 0 to 7 cover every combination. drawTextBlockSelectable() selects fonts[style |
        // attr].
        for (int i = 0; i < fonts.length; ++i) {
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, i, Font.SIZE_SMALL);
        }
        font = fonts[0];
        boldFont = fonts[1];
        fontHeight = font.getHeight();
        boldFontHeight = boldFont.getHeight();
        // Text cursors are underlined 2 px above the bottom of a text row.
        underlineOffset = fontHeight - 2;
        scrollStep = fontHeight * 2;
        headerHeight = fontHeight;
        contentTopY = headerHeight + 1;
        // tabBarTopY is the position at which the tab bar is fully hidden above the content area.
        // The tab bar starts there, and paint() draws it only while it is below this line.
        tabBarTopY = contentTopY - tabBevelHeight;
        tabBarY = tabBarTopY;
        softkeyBarHeight = boldFontHeight + 2;
        // The spinner dots start right after "Loading", with a 6 px gap.
        loadingTextWidth = 6 + boldFont.stringWidth("Loading");
        // Centres an icon on a text line: fontHeight 14 and iconSize 10 give 2.
        iconY = (fontHeight - iconSize) / 2;
        clockWidth = font.stringWidth("00:00");
        // The two trailing spaces leave a gap between the clock and the back icon or title.
        clockSlotWidth = font.stringWidth("00:00  ");
        timeTextX = 2 + clockSlotWidth;
        statusTextX = timeTextX + iconSize + 2;
        inputRowHeight = fontHeight + 2;
        spinnerPadding = 2 + inputRowHeight + 1;
        wideCharWidth = font.charWidth('w');
        // The input-mode box is tall enough for both a bold text line with 3 px padding and the
        // text entry sprite.
        popupHeight = boldFontHeight + 6 > textEntryImage.getHeight() + 2 ?
            boldFontHeight + 6 :
            textEntryImage.getHeight() + 2;
        // Centres the text entry sprite vertically inside the input-mode box.
        popupTextY = (popupHeight - textEntryImage.getHeight()) / 2;
        // Fits "123" with 3 px on each side.
        inputLabelWidth = boldFont.stringWidth("123") + 6;
    }

    /**
     * Creates the canvas and starts the rendering thread.
     */
    public ChatCanvas() {
        midlet = TortenorMIDlet.getInstance();
        setCommandListener(midlet);
        instance = this;
        uiThread = new Thread(this);
        uiThread.start();
        // Full-screen mode is set before the layout is computed, so getWidth() and getHeight()
        // report the full-screen size.
        setFullScreenMode(true);
        // computeLayout() calls getInstance(). instance is assigned above so that call returns
        // this canvas and does not create a second one.
        computeLayout();
    }

    /**
     * Returns the canvas instance, creating it if necessary.
     */
    public static ChatCanvas getInstance() {
        if (instance == null) {
            instance = new ChatCanvas();
        }
        return instance;
    }

    /**
     * Recomputes the layout values that depend on the screen size.
     */
    private static void computeLayout() {
        screenWidth = getInstance().getWidth();
        screenHeight = getInstance().getHeight();
        // The 5 px right of listRight hold the scroll bar.
        listRight = screenWidth - 5;
        listWidth = listRight - 4;
        labelWidth = listWidth - iconSize - 2;
        // Leaves 20 px at the right for icons drawn right-aligned at itemRightX.
        itemRightX = screenWidth - 20;
        itemTextRightX = itemRightX - 2;
        // Reserves room for the icon shown next to a message that has an action.
        messageMaxWidth = itemTextRightX - 2 - iconSize;
        // The midline of the list. It is used to centre the score text and to mark the half-time
        // point on the progress bar.
        labelX = listRight / 2;
        // Centres a clock-wide box in the list: listRight 171 and clockWidth 30 give 70.
        fieldX = (listRight - clockWidth) / 2;
        centerTextX = (listWidth - clockWidth) / 2 - 2;
        valueX = fieldX + clockWidth + 2;
        topBarRightX = 2 + listWidth;
        iconLeftX = listWidth - iconSize;
        textClipWidth = listWidth - 1;
        popupWidth = listWidth - 10;
        rightMarginX = screenWidth - 2;
        bottomBarY = screenHeight - softkeyBarHeight;
        bottomTextY = bottomBarY + 1;
        scrollAreaHeight = bottomBarY - contentTopY;
        // Centres the spinner icons vertically in the soft key bar.
        spinnerY = bottomBarY + (softkeyBarHeight - iconSize) / 2;
        // The number of dots that fit after the label: screen width 176, label width 56 and icon
        // size 10 give 12.
        spinnerDots = (screenWidth - loadingTextWidth) / iconSize;
        contentBottomY = contentTopY + scrollAreaHeight;
        // Despite its name, this holds the x of the scroll bar's left edge.
        scrollBarWidth = listRight;
        scrollBarMarkX = 4;
        // Used as the y of the data icon, so that the icon sits directly above the bottom bar.
        dataIconX = bottomBarY - dataIconSize;
    }

    /**
     * Sets the screen to the specified screen, switching the command set accordingly.
     * @param screen The screen to switch to.
     */
    public static void showScreen(Screen screen) {
        instance = getInstance();
        // clearCommands() empties the slots but leaves commandCount as it is, so the count is
        // reset separately below.
        instance.clearCommands();
        popup = null;
        popupAction = null;
        commandCount = 0;
        // Closing the menu repaints using the previous menu height, which covers the area the old
        // menu occupied.
        setMenuOpen(false);
        boolean downloadImages = false;
        Channel channel;
        // The channel decides whether images load automatically and supplies the extra menu
        // commands.
        if (screen.type.equals("chat")) {
            channel = MessagingManager.chatPlace;
        } else if (screen.type.equals("text")) {
            channel = MessagingManager.textPlace;
        } else if (screen.type.equals("sportwatch")) {
            channel = ScoresManager.display;
        } else {
            channel = TortenorMIDlet.currentLocation;
        }
        // Command IDs start at 5 and count up across the page's actions first, then the channel's
        // menu items.
        int commandId = 5;
        for (int i = 0; i < screen.getItemCount(); ++i) {
            final PageItem item = screen.getItem(i);
            if (item == null) continue;
            switch (item.type) {
                case 2: // action
                    final ActionItem action = (ActionItem) item;
                    // Only kind-0 actions become menu commands. drawItem() draws only actions of
                    // other kinds.
                    if (action.kind == 0) {
                        instance.addCommand(new PageCommand(action, commandId++));
                    }
                    break;
                case 5: // image
                    final ImageItem image = (ImageItem) item;
                    if (image.itemHeight > 0) {
                        // An image is queued only when it has never loaded or shows the cross
                        // placeholder.
                        if (image.getImage() == null || image.getImage() == ImageLoader.crossImage) {
                            // Skip the image if automatic download is disabled.
                            if ((TortenorMIDlet.imageLoading > 0) || (TortenorMIDlet.imageLoading == 0 && channel.autoLoadImages)) {
                                ImageLoader.enqueue(image);
                                downloadImages = true;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (TortenorMIDlet.loggedIn
                && !screen.sticky
                && !(screen instanceof ChatConversation))
        {
            final ActionItem[] items = channel.items;
            if (items != null) {
                for (int i = 0; i < items.length; ++i) {
                    // Don't add commands for menu items with the same name as the current screen.
                    if (!(items[i].command.equals(screen.name) || items[i].command.equals(screen.subtitle))) {
                        instance.addCommand(new PageCommand(items[i], commandId++));
                    }
                }
            }
        }
        // These flags are set directly, so setEditing()'s per-item clean-up does not run here.
        loading = false;
        editing = false;
        // The image loader is woken once, after all images have been queued.
        if (downloadImages) ImageLoader.wakeUp();
        // currentScreen must be assigned before updateSelectMode(), which reads it.
        currentScreen = screen;
        updateSelectMode();
        instance.repaint();
    }

    /**
     * Recomputes the select mode and repaints the canvas.
     */
    public static void refresh() {
        updateSelectMode();
        instance.repaint();
    }

    /**
     * Displays an auto-dismissing message in the top bar. If `action` is non-null, it's attached to the message and
     * an icon is shown next to the text.
     * @param text The text of the message.
     * @param action The action associated with the message, or `null`.
     * @param repeat If `true`, an alert is played when the message is shown.
     */
    public static void showMessage(String text, PageRequest action, boolean repeat) {
        // Only the message currently on show is compared, not the queued ones.
        if (instance == null || text == null
                || (currentMessage != null && text.equals(currentMessage.message))) return;
        int msgWidth = action != null ? messageMaxWidth : itemTextRightX;
        int textWidth = font.stringWidth(text);
        int startX;
        // A text wider than the space gets a negative offset that puts its right end at msgWidth +
        // 2: a width of 150 and a text of 200 give -48.
        if (textWidth > msgWidth) {
            startX = msgWidth - textWidth + 2;
        } else {
            startX = 2;
        }
        AlertQueueEntry newMessage = new AlertQueueEntry(text, action, repeat, 2, startX);
        // Only one message is shown at a time; later messages wait in the queue.
        if (currentMessage == null) {
            currentMessage = newMessage;
            showCurrentMessage();
        } else {
            AlertQueueEntry.enqueue(newMessage);
        }
    }

    /**
     * Starts displaying the current message, or moves on to the next queued one if there is none. Messages that
     * need to scroll stay longer before they start moving.
     */
    private static void showCurrentMessage() {
        if (currentMessage != null) {
            if (currentMessage.repeat) {
                TortenorMIDlet.alertUser();
            }
            if (currentMessage.endX > currentMessage.x) {
                messageHideTime = System.currentTimeMillis() + 10000L;
            } else {
                messageHideTime = System.currentTimeMillis() + 5000L;
            }
            wakeRenderer();
            // Only the header strip above the content area is repainted.
            instance.repaint(0, 0, screenWidth, contentTopY);
        } else {
            nextMessage();
        }
    }

    /**
     * Shows the next message in the queue at the top of the screen.
     */
    public static void nextMessage() {
        currentMessage = AlertQueueEntry.dequeue();
        if (currentMessage != null) {
            showCurrentMessage();
        } else {
            messageHideTime = 0L;
            instance.repaint(0, 0, screenWidth, contentTopY);
        }
    }

    public static void repaintHeader() {
        // Repaints the whole screen, not only the header strip.
        instance.repaint(0, 0, screenWidth, screenHeight);
    }

    /**
     * Sets whether the keypad is locked.
     * @param locked `true` to lock the keys, `false` to unlock them again.
     */
    public static void setKeysLocked(boolean locked) {
        keysLocked = locked;
        // Clearing both deadlines stops the renderer from closing a popup later because of an old
        // hint.
        unlockHintDeadline = 0L;
        lockedMessageDeadline = 0L;
        setMenuOpen(false);
        // Unlocking closes the hint popup. Locking leaves any open popup as it is.
        if (!locked) {
            showPopup(null, null);
        }
        instance.repaint();
    }

    /**
     * Returns `true` if the keypad is currently locked.
     */
    public static boolean isKeysLocked() {
        return keysLocked;
    }

    /**
     * Updates the flag indicating whether the currently selected item assumes control of the UI.
     */
    private static void updateSelectMode() {
        // Mode 1 is true when any part of the item lies in the content area, and false for a null
        // item.
        selectMode = isItemRowVisible(currentScreen.getSelectedItem(), 1);
    }

    /**
     * Adds the specified command to the command set if it isn't a duplicate or an ignored special command.
     * @param command The command to add.
     */
    public void addCommand(Command command) {
        // Back and Select are reached through the soft keys and are never listed in the menu.
        if (command == TortenorMIDlet.backCommand || command == TortenorMIDlet.selectCommand) return;
        boolean showMenuCommand = false;
        // The Home command is skipped on screens with a back action outside the messaging tab.
        if (command == TortenorMIDlet.homeCommand && currentScreen.hasAction() && PageStack.current().kind != -4) {
            showMenuCommand = true;
        }
        if (!showMenuCommand) {
            // Duplicates are detected by identity, not by equals().
            for (int i = 0; i < commands.length; ++i) {
                if (command == commands[i]) {
                    showMenuCommand = true;
                    break;
                }
            }
        }
        if (!showMenuCommand) {
            int index = -1;
            // Commands are kept sorted by ascending rank. The new command goes before the first
            // one with a strictly higher rank, so commands of equal rank keep their insertion
            // order.
            int maxRank = getCommandRank(command);
            for (int i = 0; i < commands.length; ++i) {
                if (commands[i] == null || maxRank < getCommandRank(commands[i])) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                // Insert the command at its rank position; a full set drops its last command.
                for (int i = commandCount < commands.length ? commandCount : commands.length - 1; i > index; --i) commands[i] = commands[i - 1];
                commands[index] = command;
                if (commandCount < commands.length) ++commandCount;
            }
        }
    }

    /**
     * Removes the specified command from the command set.
     * @param command The command to remove.
     */
    public void removeCommand(Command command) {
        if (command == TortenorMIDlet.backCommand) return;
        boolean removed = false;
        for (int i = 0; i < commands.length; ++i) {
            // Unlike addCommand(), this matches with equals(). The following commands move up so
            // the array stays packed.
            if (commands[i] != null && command.equals(commands[i])) {
                --commandCount;
                for (int j = i; j < commandCount; ++j) commands[j] = commands[j + 1];
                commands[commandCount] = null;
                removed = true;
            }
        }
    }

    /**
     * Removes all commands from the command set.
     */
    public void clearCommands() {
        for (int i = 0; i < commands.length; ++i) {
            if (commands[i] != null) {
                // commandCount is left as it is; callers reset it.
                super.removeCommand(commands[i]);
                commands[i] = null;
            }
        }
    }

    /**
     * Returns an integer rank for the specified command.
     * @param command The command to rank.
     */
    private static int getCommandRank(Command command) {
        // The rank is the priority plus a type offset: OK 100, ITEM 200, SCREEN 300, BACK 400,
        // CANCEL 500, STOP 600, HELP 700, EXIT 800, others 900. A SCREEN command with priority 2
        // (302) sorts after an OK command with priority 50 (150). Priorities of 100 or more reach
        // into the next type's band.
        int rank = command.getPriority();
        switch (command.getCommandType()) {
            case Command.SCREEN:
                rank += 300;
                break;
            case Command.BACK:
                rank += 400;
                break;
            case Command.CANCEL:
                rank += 500;
                break;
            case Command.OK:
                rank += 100;
                break;
            case Command.HELP:
                rank += 700;
                break;
            case Command.STOP:
                rank += 600;
                break;
            case Command.EXIT:
                rank += 800;
                break;
            case Command.ITEM:
                rank += 200;
                break;
            default:
                rank += 900;
                break;
        }
        return rank;
    }

    /**
     * Opens or closes the commands menu.
     * @param show Whether to show the menu or hide it.
     */
    private static void setMenuOpen(boolean show) {
        menuOpen = show;
        // Opening or closing the menu restarts the hidden key sequence.
        menuKeyState = 0;
        if (show) {
            menuWidth = 0;
            for (int i = 0; i < commands.length; ++i) {
                if (commands[i] != null) {
                    int itemWidth = font.stringWidth(commands[i].getLabel());
                    if (itemWidth > menuWidth) menuWidth = itemWidth;
                }
            }
            menuWidth += 6;
            if (menuWidth > screenWidth) menuWidth = screenWidth;
            // One font row per command, plus 3 px of padding above and below.
            menuHeight = commandCount * font.getHeight() + 6;
        }
        // When closing, menuHeight still holds the last open size, so this repaint covers the area
        // the menu used.
        instance.repaint(0, screenHeight - menuHeight - softkeyBarHeight, screenWidth, menuHeight + softkeyBarHeight);
    }

    /**
     * Sets the UI's command listener.
     * @param listener The listener for events triggered by commands.
     */
    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    /**
     * Draws an icon from the icons sprite sheet at the given coordinates.
     * @param g The destination graphics.
     * @param x The X-coordinate at which to draw the icon.
     * @param y The Y-coordinate at which to draw the icon.
     * @param frameIndex The index of the selected sprite on the icons sheet.
     * @param anchor The anchor point for the icon.
     */
    private static void drawIcon(Graphics g, int x, int y, int frameIndex, int anchor) {
        drawImageFrame(g, x, y, iconsImage, frameIndex, iconSize, anchor);
    }

    /**
     * Draws the selected sprite from an image containing a horizontal sprite strip.
     * @param g The destination graphics.
     * @param x The X-coordinate at which to draw the sprite.
     * @param y The Y-coordinate at which to draw the sprite.
     * @param sprite The image containing the sprite.
     * @param frameIndex The zero-based index of the sprite.
     * @param frameWidth The width of a single sprite in the sprite sheet.
     * @param anchor The anchor point for the sprite.
     */
    private static void drawImageFrame(Graphics g, int x, int y, Image sprite, int frameIndex, int frameWidth, int anchor) {
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipWidth = g.getClipWidth();
        int oldClipHeight = g.getClipHeight();
        // Only exactly RIGHT | TOP is handled; every other anchor is drawn as LEFT | TOP.
        int drawX = anchor == (Graphics.RIGHT | Graphics.TOP) ? x - frameWidth : x;
        g.clipRect(drawX, y, frameWidth, sprite.getHeight());
        // Moving the whole strip left by frameIndex * frameWidth shows a single frame through the
        // clip. Frame 3 of a 10 px strip is drawn at x - 30.
        g.drawImage(sprite, drawX - frameIndex * frameWidth, y, Graphics.LEFT | Graphics.TOP);
        g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
    }

    /**
     * Draws the UI on the screen.
     * @param g The destination graphics.
     */
    public void paint(Graphics g) {
        // While this flag is set, keyPressed() ignores keys.
        painting = true;

        // Recompute layout values if the screen was resized.
        if (screenHeight != getHeight()) computeLayout();
        // currentScreen must be set before the first paint; it is used here before any null check.
        PageItem selectedItem = currentScreen.getSelectedItem();

        /***** Paint the content area. *****/
        if ((g.getClipY() + g.getClipHeight() > contentTopY) && (g.getClipY() < contentBottomY)) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (currentScreen != null) {
                // The origin moves to the top of the content area, shifted by scrollY, which is 0
                // or negative.
                g.translate(0, contentTopY + currentScreen.scrollY);
                if (currentScreen.isSystem && TortenorMIDlet.currentPage != null) {
                    if (TortenorMIDlet.currentPage.type == 5) {
                        g.setColor((int) TortenorMIDlet.currentLocation.headerColor);
                        g.fillRect(0, 0, scrollBarWidth, TortenorMIDlet.currentPage.itemHeight);
                    }
                    drawItem(g, TortenorMIDlet.currentPage);
                }
                // drawFirst records that the previous item drew its bottom divider. A top divider
                // is added only when that did not happen, so neighbouring enabled items share one
                // line.
                boolean drawFirst = false;
                for (int i = 0; i < currentScreen.getItemCount(); ++i) {
                    final PageItem item = currentScreen.getItem(i);
                    if (item == null) {
                        continue;
                    }
                    if (!drawFirst && item.enabled) {
                        drawDivider(g, item.top - 1);
                    }
                    drawItem(g, item);
                    if (item.enabled) {
                        drawDivider(g, item.top + item.itemHeight);
                        drawFirst = true;
                    } else {
                        drawFirst = false;
                    }
                }
            }
            // Paint the input mode box next to the selected item while it's being edited.
            if (editing && selectedItem != null && (selectedItem.type == 9 || selectedItem.type == 7)) {
                // The input-mode box goes just above the field. If it would cover the header, it
                // goes below the field.
                int fieldTopY = selectedItem.top - popupHeight + currentScreen.scrollY + contentTopY;
                if (fieldTopY < contentTopY) fieldTopY = selectedItem.top + selectedItem.itemHeight + currentScreen.scrollY + contentTopY;
                g.translate(-g.getTranslateX(), fieldTopY - g.getTranslateY());
                // Calculate the width of the box based on the content.
                int boxWidth;
                switch (selectedItem.type) {
                    case 9:
                        boxWidth = inputLabelWidth;
                        break;
                    case 7:
                        final ActionItem2 field = (ActionItem2) selectedItem;
                        if (field.numeric) {
                            boxWidth = inputLabelWidth;
                        } else {
                            if (editBuffer == null) {
                                boxWidth = 20;
                            } else {
                                // 20 px to the text start, plus 3 px of padding after it.
                                boxWidth = 23 + boldFont.charsWidth(editBuffer, 0, editBuffer.length);
                            }
                        }
                        break;
                    default:
                        boxWidth = 0;
                }
                g.setColor(0x9CDE);
                g.fillRect(0, 0, boxWidth, popupHeight);
                g.setColor(0x66CC);
                g.drawLine(boxWidth, 0, boxWidth, popupHeight);
                g.drawLine(0, popupHeight, boxWidth, popupHeight);
                g.setColor(0x99CCFF);
                g.drawLine(0, 0, 0, popupHeight);
                g.drawLine(0, 0, boxWidth, 0);

                g.setFont(boldFont);
                g.setColor(0xFFFFFF);
                switch (selectedItem.type) {
                    case 7:
                        final ActionItem2 field = (ActionItem2) selectedItem;
                        if (field.numeric) {
                            g.drawString("123", 3, 3, Graphics.LEFT | Graphics.TOP);
                            break;
                        }
                        // The text entry strip has 14 px frames, chosen by caseState.
                        drawImageFrame(g, 3, popupTextY, textEntryImage, field.caseState, 14, Graphics.LEFT | Graphics.TOP);
                        if (editBuffer != null) {
                            g.drawChars(editBuffer, 0, editBuffer.length, 20, 3, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                    case 9:
                        g.drawString("123", 3, 3, Graphics.LEFT | Graphics.TOP);
                        break;
                    default:
                        break;
                }
            }

            // Paint the scrollbar.
            g.translate(scrollBarWidth - g.getTranslateX(), contentTopY - g.getTranslateY());
            g.setColor(0x99CCFF);
            g.fillRect(0, 0, 5, scrollAreaHeight);
            g.setColor(0x51A8FF);
            g.drawLine(0, 0, 0, scrollAreaHeight);
            g.setColor(0xD7EBFF);
            g.drawLine(scrollBarMarkX, 0, scrollBarMarkX, scrollAreaHeight);
            int scrollbarTop;
            int scrollbarBottom;
            // When all content fits, the thumb fills the whole track.
            if (currentScreen.contentHeight <= scrollAreaHeight) {
                scrollbarTop = 0;
                scrollbarBottom = scrollAreaHeight - 1;
            } else {
                // Thumb proportional to the visible part: area 200, content 800 and scrollY -200
                // give a thumb from 50 to 99.
                scrollbarTop = scrollAreaHeight * Math.abs(currentScreen.scrollY) / currentScreen.contentHeight;
                scrollbarBottom = scrollAreaHeight * (Math.abs(currentScreen.scrollY) + scrollAreaHeight) / currentScreen.contentHeight - 1;
            }
            g.setColor(0x9CDE);
            g.fillRect(0, scrollbarTop, 5, scrollbarBottom - scrollbarTop);
            g.setColor(0x66CC);
            g.drawLine(scrollBarMarkX, scrollbarTop, scrollBarMarkX, scrollbarBottom);
            g.drawLine(0, scrollbarBottom, scrollBarMarkX, scrollbarBottom);
            g.setColor(0x99CCFF);
            g.drawLine(0, scrollbarTop, 0, scrollbarBottom);
            g.drawLine(0, scrollbarTop, scrollBarMarkX, scrollbarTop);

            if (popup != null) {
                // Paint the popup.
                int popupHeight = popup.height + 20;
                int y = (screenHeight - popupHeight) / 2;
                g.translate(5 - g.getTranslateX(), y - g.getTranslateY());
                g.setColor(0x9CDE);
                g.fillRect(0, 0, popupWidth, popupHeight);
                g.setColor(0x66CC);
                g.drawLine(popupWidth, 0, popupWidth, popupHeight);
                g.drawLine(0, popupHeight, popupWidth, popupHeight);
                g.setColor(0x99CCFF);
                g.drawLine(0, 0, 0, popupHeight);
                g.drawLine(0, 0, popupWidth, 0);
                drawTextBlock(g, popup, 10, 10);
            }
        }

        g.translate(-g.getTranslateX(), -g.getTranslateY());

        /***** Paint the tab bar. *****/
        if (tabBarY > tabBarTopY) {
            int tabCount = PageStack.size();
            int activeIndex = PageStack.current().currentIndex;
            // Places the middle of the active tab at the centre of the screen. Tabs to its left
            // start at negative x and are clipped.
            int tabBarX = screenWidth / 2 - tabSlotWidth * activeIndex - tabSlotWidth / 2 - tabBevelWidth / 2;
            for (int i = 0; i < tabCount; ++i) {
                // Select the bevel sprite for the current tab.
                int bevelIndex = 6;
                if (i < activeIndex) {
                    bevelIndex = i == 0 ? 0 : 1;
                } else if (i == activeIndex) {
                    bevelIndex = i == 0 ? 3 : 2;
                } else if (i == activeIndex + 1) {
                    bevelIndex = 5;
                }
                // Select the icon sprite for the current tab; each pair is active/inactive.
                int tabIcon;
                PageStack entry = PageStack.get(i);
                if (entry != null) {
                    switch (entry.kind) {
                        case -4:
                            tabIcon = i == activeIndex ? 3 : 2;
                            break;
                        case -3:
                            tabIcon = i == activeIndex ? 11 : 10;
                            break;
                        case -2:
                            tabIcon = i == activeIndex ? 5 : 4;
                            break;
                        case -1:
                            tabIcon = i == activeIndex ? 7 : 6;
                            break;
                        default:
                            tabIcon = entry.page instanceof ChatConversation ||
                                (entry.page.hasAction() && entry.page.action.command.startsWith("@con_")) ?
                                i == activeIndex ? 9 : 8 : // contact
                                    i == activeIndex ? 1 : 0; // page
                    }
                } else {
                    tabIcon = i == activeIndex ? 1 : 0; // page
                }
                drawImageFrame(g, tabBarX, tabBarY, tabBevelsImage, bevelIndex, tabBevelWidth, Graphics.LEFT | Graphics.TOP); // left edge
                drawImageFrame(g, tabBarX + tabBevelWidth, tabBarY, tabIconsImage, tabIcon, tabIconWidth, Graphics.LEFT | Graphics.TOP); // icon
                tabBarX += tabSlotWidth;
            }
            // The closing bevel is 4 when the active tab is the last one, otherwise 7.
            int bevelIndex = activeIndex == tabCount - 1 ? 4 : 7;
            drawImageFrame(g, tabBarX, tabBarY, tabBevelsImage, bevelIndex, tabBevelWidth, Graphics.LEFT | Graphics.TOP); // right edge
        }

        /***** Paint the top bar. *****/
        if (g.getClipY() <= headerHeight) {
            g.setFont(font);
            if (currentMessage != null) {
                // Show the queued message in a highlighted colour.
                g.setColor(0xE5303D);
                g.fillRect(0, 0, screenWidth, headerHeight);
                g.setColor(0x8A111B);
                g.drawLine(0, headerHeight, screenWidth, headerHeight);
                g.setColor(0xFFFFFF);
                if (currentMessage.source != null) {
                    drawIcon(g, itemRightX, iconY, 14, Graphics.RIGHT | Graphics.TOP);
                    int clipX0 = g.getClipX() + g.getTranslateX();
                    int clipWidth0 = g.getClipWidth();
                    int clipHeight0 = g.getClipHeight();
                    // Keeps long or scrolling text away from the icon at the right.
                    g.clipRect(2, 0, messageMaxWidth, clipHeight0);
                    g.drawString(currentMessage.message, currentMessage.x, 0, Graphics.LEFT | Graphics.TOP);
                    g.setClip(clipX0, 0, clipWidth0, clipHeight0);
                } else {
                    g.drawString(currentMessage.message, currentMessage.x, 0, Graphics.LEFT | Graphics.TOP);
                }
            } else {
                // Normal top bar with a line separating it from the content area.
                g.setColor(0x4687);
                g.fillRect(0, 0, screenWidth, headerHeight);
                g.setColor(0x9CDE);
                g.drawLine(0, headerHeight, screenWidth, headerHeight);
                // Paint the clock.
                g.setColor(0xFFFFFF);
                g.drawString(clockText, 2, 0, Graphics.LEFT | Graphics.TOP);
                if (currentScreen != null) {
                    // When the back icon is shown, the title moves right past it to statusTextX.
                    boolean showBack = PageStack.current().canReturn();
                    if (showBack) drawIcon(g, timeTextX, iconY, 13, Graphics.LEFT | Graphics.TOP);
                    if (PageStack.current().hasPending()) {
                        // Draw the home icon and the title.
                        drawIcon(g, itemRightX, iconY, 12, Graphics.RIGHT | Graphics.TOP);
                        if (currentScreen.title != null) {
                            int clipX0 = g.getClipX() + g.getTranslateX();
                            int clipWidth0 = g.getClipWidth();
                            int clipHeight0 = g.getClipHeight();
                            g.clipRect(2, 0, messageMaxWidth, clipHeight0);
                            g.drawString(currentScreen.title, showBack ? statusTextX : timeTextX, 0, Graphics.LEFT | Graphics.TOP);
                            g.setClip(clipX0, 0, clipWidth0, clipHeight0);
                        }
                    } else if (currentScreen.title != null) {
                        g.drawString(currentScreen.title, showBack ? statusTextX : timeTextX, 0, Graphics.LEFT | Graphics.TOP);
                    }
                }
            }
        }
        // A flag value of n draws frame n - 1 flush with the right edge; 0 draws nothing.
        int newMessages = MessagingManager.getStatusFlags();
        if (newMessages > 0) {
            drawImageFrame(g, screenWidth, dataIconX, dataIconsImage, newMessages - 1, dataIconSize, Graphics.RIGHT | Graphics.TOP);
        }

        /***** Paint the bottom bar. *****/
        if (loading) {
            // Paint the loading spinner in the bottom bar.
            g.setColor(0x9CDE);
            g.fillRect(0, bottomBarY, screenWidth, softkeyBarHeight);
            g.setColor(0x99CCFF);
            g.drawLine(0, bottomBarY, screenWidth, bottomBarY);
            g.setColor(0xFFFFFF);
            g.setFont(boldFont);
            g.drawString("Loading", 2, bottomTextY, Graphics.LEFT | Graphics.TOP);
            int imageIndex;
            // Each dot shows frame 0 to 3 of the icons sheet, chosen by its distance from
            // spinnerFrame and capped at 3. With spinnerFrame 4, dots 2 to 6 get frames 2, 1, 0,
            // 1, 2 and all other dots frame 3.
            int imageX = loadingTextWidth;
            for (int i = 0; i < spinnerDots; ++i) {
                imageIndex = Math.abs(i - spinnerFrame);
                if (imageIndex > 3) imageIndex = 3;
                drawImageFrame(g, imageX, spinnerY, iconsImage, imageIndex, iconSize, Graphics.LEFT | Graphics.TOP);
                imageX += iconSize;
            }
        } else {
            // Paint the background for the bottom bar and a line to separate it from the content area.
            g.setColor(0x9CDE);
            g.fillRect(0, bottomBarY, screenWidth, softkeyBarHeight);
            g.setColor(0x99CCFF);
            g.drawLine(0, bottomBarY, screenWidth, bottomBarY);
            // Soft key labels by precedence: key lock, then popup, then edit mode or normal
            // browsing.
            if (keysLocked) {
                leftKey = null;
                centerKey = null;
                rightKey = "Unlock";
            } else if (popup != null) {
                if (popupAction != null) {
                    leftKey = "Yes";
                    centerKey = null;
                    rightKey = "No";
                } else {
                    leftKey = null;
                    centerKey = "OK";
                    rightKey = null;
                }
            } else {
                if (editing) {
                    leftKey = "Delete";
                    // A type-9 item is a DateField; an invalid date offers Reset instead of Done.
                    centerKey = selectedItem.type == 9 && !((DateField) selectedItem).valid ? "Reset" : "Done";
                } else {
                    if (currentScreen.hasAction()) {
                        leftKey = "Back";
                    } else if (PageStack.current().kind != -4) {
                        leftKey = "Home";
                    } else {
                        leftKey = null;
                    }
                    if (selectMode || menuOpen) {
                        centerKey = "Select";
                        if (!menuOpen && selectedItem != null) {
                            switch (selectedItem.type) {
                                case 9:
                                case 7:
                                    centerKey = "Edit";
                                    break;
                                case 13:
                                    centerKey = "Chat";
                                    break;
                                case 20:
                                    switch (((MatchEvent) selectedItem).getDetailLevel()) {
                                        case 1:
                                            centerKey = "Details";
                                            break;
                                        case 2:
                                            centerKey = "More";
                                            break;
                                        case 3:
                                            centerKey = "Shrink";
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        centerKey = null;
                    }
                }
                // The right soft key appears only when there are commands to list.
                if (commandCount > 0) {
                    // Show the menu toggle at the right softkey, and the menu itself if it's open.
                    rightKey = menuOpen ? "Close" : "Options";
                    if (menuOpen) {
                        g.translate(screenWidth - menuWidth, screenHeight - menuHeight - softkeyBarHeight);
                        g.setColor(0x9CDE);
                        g.fillRect(0, 0, menuWidth, menuHeight);
                        // Skips the 3 px top padding included in menuHeight.
                        g.translate(0, 3);
                        g.setFont(font);
                        for (int i = 0; i < commandCount; ++i) {
                            if (i == menuSelection) {
                                g.setColor(0x4687);
                                g.fillRect(0, 0, menuWidth, font.getHeight());
                                g.setColor(0xFFFFFF);
                                g.drawString(commands[i].getLabel(), 3, 0, Graphics.LEFT | Graphics.TOP);
                            } else {
                                g.setColor(0xFFFFFF);
                                g.drawString(commands[i].getLabel(), 3, 0, Graphics.LEFT | Graphics.TOP);
                            }
                            g.translate(0, font.getHeight());
                        }
                        centerKey = "Select";
                    }
                } else {
                    rightKey = null;
                }
            }
            g.setColor(0xFFFFFF);
            g.setFont(boldFont);

            // Reset the translation before drawing the soft key labels.
            g.translate(-g.getTranslateX(), -g.getTranslateY());

            // The left label is hidden while the menu is open.
            if (!menuOpen && leftKey != null) {
                g.drawString(leftKey, 2, bottomTextY, Graphics.LEFT | Graphics.TOP);
            }
            if (centerKey != null) {
                g.drawString(centerKey, screenWidth / 2, bottomTextY, Graphics.HCENTER | Graphics.TOP);
            }
            if (rightKey != null) {
                g.drawString(rightKey, rightMarginX, bottomTextY, Graphics.RIGHT | Graphics.TOP);
            }
        }
        painting = false;

        // Reset the translation.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
    }

    /**
     * Sets whether the spinner should be displayed instead of the soft key labels.
     * @param on `true` to show the spinner, `false` to hide it.
     */
    public static void setLoading(boolean on) {
        // Changing the loading state drops any pending popup text.
        pendingPopupText = null;
        loading = on;
        if (on) {
            // The animation restarts from before the first dot, and waking the renderer starts it
            // right away.
            spinnerFrame = -2;
            wakeRenderer();
        }
        instance.repaint();
    }

    /**
     * Returns `true` if the spinner is currently displayed.
     */
    public static boolean isLoading() {
        return loading;
    }

    /**
     * Opens or closes a popup box.
     * @param message The text of the popup. If `null`, the popup is hidden again.
     * @param action An optional action to execute if the user accepts the popup. If specified, displays "Yes" and "No"
     * soft keys; otherwise, "OK".
     */
    public static void showPopup(String message, ActionItem action) {
        if (message != null) {
            // The text is laid out 20 px narrower than the popup, to match the 10 px padding in
            // paint().
            popup = FormattedText.layout(message, popupWidth - 20, 0, false, 4, 0xFFFFFF);
            popupAction = action;
            // The menu is closed so that key handling goes to the popup.
            setMenuOpen(false);
        } else {
            popup = null;
            popupAction = null;
        }
        instance.repaint();
    }

    /**
     * Processes timed UI events in a separate thread: the clock, the loading spinner, the cursor timeout, the
     * scrolling message bar, the tab bar, live match indicators and the key lock hints. Each pass computes how long
     * to wait until the next event is due.
     */
    public void run() {
        // The inner loop ends only when running turns false or wait() is interrupted. The thread
        // check then stops a loop whose thread has been replaced by a newer uiThread.
        while (Thread.currentThread().equals(uiThread) && TortenorMIDlet.running) {
            try {
                // The renderer holds this monitor at all times except inside wait().
                // wakeRenderer() and the synchronized block in handleKey() can therefore only run
                // while this thread is waiting, never halfway through a pass.
                synchronized (this) {
                    repaintRequested = false;
                    while (TortenorMIDlet.running) {
                        boolean changed = false;
                        // 100 s means that no event is due. Each due event lowers the wait to its
                        // own interval, and the smallest one wins.
                        int sleepTime = 100 * 1000;

                        // Update the clock.
                        String newTime = currentTime();
                        if (!clockText.equals(newTime)) {
                            clockText = newTime;
                            changed = true;
                        }
                        // The clock caps every wait at 2 s, so sleepTime is always below 100 s
                        // here and the wait at the end of the loop always runs.
                        if (sleepTime > 2000) {
                            sleepTime = 2000;
                        }

                        // The timed work runs only after a wakeRenderer() call or after a
                        // completed wait, because repaintRequested is set just before each wait.
                        // The flag is cleared on entry, so the first pass updates only the clock.
                        if (repaintRequested) {
                            long now;
                            repaintRequested = false;
                            now = System.currentTimeMillis();

                            // Advance the spinner every 50 ms.
                            if (loading) {
                                ++spinnerFrame;
                                // spinnerFrame cycles from -2 to spinnerDots + 1, so the bright
                                // dot enters from beyond the left end and leaves beyond the right
                                // end before restarting.
                                if (spinnerFrame == spinnerDots + 2) spinnerFrame = -2;
                                changed = true;
                                if (sleepTime > 50) {
                                    sleepTime = 50;
                                }
                            }
                            // Finish the pending edit once the cursor timeout expires.
                            if (cursorBlinkTime != -1L) {
                                if (now > cursorBlinkTime) {
                                    finishEdit();
                                    changed = true;
                                } else if (sleepTime > 300) {
                                    sleepTime = 300;
                                }
                            }
                            // Scroll the current message into place, then show the next one after the timeout.
                            if (currentMessage != null) {
                                if (now > messageHideTime) {
                                    if (currentMessage.x > currentMessage.endX) {
                                        // The message moves 2 px every 50 ms, about 40 px per
                                        // second. When it reaches endX it stays for another 5 s.
                                        currentMessage.x -= 2;
                                        if (currentMessage.x <= currentMessage.endX) {
                                            messageHideTime = now + 5000L;
                                            if (sleepTime > 500) {
                                                sleepTime = 500;
                                            }
                                        } else {
                                            if (sleepTime > 50) {
                                                sleepTime = 50;
                                            }
                                        }
                                        changed = true;
                                    } else {
                                        // Once the hold has passed and no scrolling is left, the
                                        // next queued message replaces this one.
                                        nextMessage();
                                    }
                                } else if (sleepTime > 500) {
                                    sleepTime = 500;
                                }
                            }
                            // Slide the tab bar in, keep it until its deadline, then slide it out.
                            if (tabBarY > tabBarTopY) {
                                if (tabBarHideTime == -1L) {
                                    tabBarY -= 2;
                                    changed = true;
                                } else if (tabBarY < contentTopY) {
                                    tabBarY += 2;
                                    if (tabBarY > contentTopY) tabBarY = contentTopY;
                                    changed = true;
                                } else if (now > tabBarHideTime) {
                                    tabBarHideTime = -1L;
                                    changed = true;
                                }
                                if (tabBarY > tabBarTopY && sleepTime > 50) {
                                    sleepTime = 50;
                                }
                            }
                            // Update the indicators of live matches.
                            if (currentScreen != null
                                    && currentScreen.type.equals("sportwatch")
                                    && currentScreen.name.startsWith("@join_l_"))
                            {
                                int itemCount = currentScreen.getItemCount();
                                boolean hasLiveEvent = false;
                                for (int i = 0; i < itemCount; ++i) {
                                    PageItem item = currentScreen.getItem(i);
                                    if (item != null && item.type == 20) {
                                        MatchEvent event = (MatchEvent) item;
                                        if (event.isLive()) {
                                            if (event.pendingUpdate) {
                                                // Shrink the highlight of a new score over five minutes.
                                                long elapsed = now - event.lastEventTime;
                                                if (elapsed > 5 * 60 * 1000L) {
                                                    event.pendingUpdate = false;
                                                    event.lastEventTime = 0L;
                                                    event.highlightHeight = 0;
                                                } else {
                                                    // The new-score highlight shrinks linearly over five
                                                    // minutes. After 150 s with fontHeight 14 it is 14 -
                                                    // 7 = 7 px tall.
                                                    event.highlightHeight = fontHeight - (int) (fontHeight * elapsed / (5 * 60 * 1000L));
                                                }
                                            }
                                            hasLiveEvent = true;
                                            switch (event.getStatus()) {
                                                case 2:
                                                    {
                                                        // Whole minutes since the timer started.
                                                        int minutes = (int) (now - event.timerStart) / (1000 * 60);
                                                        if (minutes >= 45) {
                                                            // First half: the bar grows from 0 to labelX, the
                                                            // midline, over 45 minutes. For example, 30 minutes
                                                            // with labelX 85 gives 56.
                                                            event.progressWidth = labelX;
                                                            break;
                                                        }
                                                        event.progressWidth = labelX * minutes / 45;
                                                        break;
                                                    }
                                                case 3:
                                                    event.progressWidth = labelX;
                                                    break;
                                                case 4:
                                                    {
                                                        // Second half: the minutes count on from 45, and the
                                                        // width is listRight * minutes / 90. 15 minutes into
                                                        // the half with listRight 171 gives 171 * 60 / 90 =
                                                        // 114.
                                                        int minutes = (int) (now - event.timerStart) / (1000 * 60);
                                                        minutes += 45;
                                                        if (minutes <= 45) {
                                                            event.progressWidth = labelX;
                                                            break;
                                                        }
                                                        if (minutes >= 90) {
                                                            event.progressWidth = listRight;
                                                            break;
                                                        }
                                                        event.progressWidth = listRight * minutes / 90;
                                                        break;
                                                    }
                                                default:
                                                    event.progressWidth = listRight;
                                                    break;
                                            }
                                        }
                                    }
                                    if (hasLiveEvent && sleepTime > 10 * 1000) {
                                        sleepTime = 10 * 1000;
                                    }
                                    changed = true;
                                }
                            }
                            // Hide the unlock hint after its deadline.
                            if (unlockHintDeadline > 0L) {
                                // Closing the popup here removes whatever popup is showing, not
                                // only the unlock hint.
                                if (unlockHintDeadline < now) {
                                    unlockHintDeadline = 0L;
                                    showPopup(null, null);
                                } else if (sleepTime > 500) {
                                    sleepTime = 500;
                                }
                            }
                            // Hide the "keys locked" message after its deadline.
                            if (lockedMessageDeadline > 0L) {
                                if (lockedMessageDeadline < now) {
                                    lockedMessageDeadline = 0L;
                                    showPopup(null, null);
                                } else if (sleepTime > 500) {
                                    sleepTime = 500;
                                }
                            }
                        }
                        if (changed) {
                            instance.repaint();
                        }
                        // Sleep until either the next timed event or a wake-up request.
                        if (sleepTime < 100 * 1000) {
                            // Setting the flag before waiting makes the next pass do the timed
                            // work even if nobody calls wakeRenderer().
                            repaintRequested = true;
                            wait(sleepTime);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interruption is logged, and the outer loop checks whether to continue.
                ErrorLog.logError(e.toString(), "TortenorCanvas.run()");
            } finally {
                Thread.yield();
            }
        }
    }

    /**
     * Returns `true` if the specified item is sufficiently visible on the screen.
     * @param item The item to check.
     */
    private static boolean isItemVisible(PageItem item) {
        if (item == null) return false;
        boolean visible;
        switch (item.type) {
            case 7:
                {
                    ActionItem2 field = (ActionItem2) item;
                    int heightToCheck = 3;
                    // A multi-line field taller than one line plus padding only needs some part
                    // visible to take focus.
                    if (field.multiLine && field.textLayout != null && field.textLayout.height > fontHeight + spinnerPadding) {
                        heightToCheck = 1;
                    }
                    visible = isItemRowVisible(item, heightToCheck);
                    break;
                }
            case 8:
            case 9:
                visible = isItemRowVisible(item, 3);
                break;
            case 10:
                {
                    ChoiceItem choice = (ChoiceItem) item;
                    canFocusOption(choice, choice.selectedIndex, false);
                }
            default:
                visible = isItemRowVisible(item, 2);
                break;
        }
        return visible;
    }

    /**
     * Returns `true` if the item is visible according to the given check mode.
     * @param item The item to check.
     * @param line The check mode, see {@link #isRangeVisible}.
     */
    private static boolean isItemRowVisible(PageItem item, int line) {
        if (item == null) return false;
        return isRangeVisible(item.top, item.itemHeight, line, false);
    }

    /**
     * Returns `true` if the given vertical range is visible within the content area.
     * @param y The Y coordinate of the range, relative to the content area.
     * @param height The height of the range.
     * @param mode The check mode: 2 = one line at both ends, 3 = the whole range, other values = any part.
     * @param ignoreScroll `true` to ignore the current scroll position.
     */
    private static boolean isRangeVisible(int y, int height, int mode, boolean ignoreScroll) {
        if (!ignoreScroll) y += currentScreen.scrollY;
        int top, bottom;
        switch (mode) {
            case 2:
                // Mode 2: the last line must start below the top edge and the first line must end
                // above the bottom edge. y 0 and height 14 with fontHeight 14 fail, because top is
                // 0.
                top = y + height - fontHeight;
                bottom = y + fontHeight;
                break;
            case 3:
                // Mode 3: the whole range must lie strictly inside the content area.
                top = y;
                bottom = y + height;
                break;
            default:
                // Other modes: any overlap is enough.
                top = y + height;
                bottom = y;
                break;
        }
        return (top > 0) && (bottom < scrollAreaHeight);
    }

    private static boolean overlapsClip(int y, int height, Graphics g) {
        // A range that only touches the top of the clip still counts as overlapping.
        return (y + height >= g.getClipY()) && (y < g.getClipY() + g.getClipHeight());
    }

    /**
     * Returns `true` if the specified option of the choice group is visible.
     * @param item The choice item with the option to check.
     * @param index The index of the option to check.
     * @param force `true` if the whole option must be visible, or `false` if only one line of it must be visible.
     */
    private static boolean canFocusOption(ChoiceItem item, int index, boolean force) {
        if (index < 0 || index > item.optionCount) return false;
        // The option's top is the item top plus the label height plus the heights of all earlier
        // options. In item coordinates, -scrollY is the top of the view.
        int top = item.top;
        if (item.label != null) top += item.label.height;
        for (int i = 0; i < index; ++i) {
            top += item.options[i].height;
        }
        return top + (force ? item.options[index].height : fontHeight) <= scrollAreaHeight - currentScreen.scrollY && top >= -currentScreen.scrollY;
    }

    /**
     * Draws a dotted separator line at the specified Y position if it's within the clipping rectangle.
     * @param g The destination graphics.
     * @param y The Y-coordinate at which to draw the line, relative to the top of the content area.
     */
    private static void drawDivider(Graphics g, int y) {
        // Translates to an absolute position, so the current translation does not matter.
        g.translate(-g.getTranslateX(), contentTopY + y + currentScreen.scrollY - g.getTranslateY());
        if (overlapsClip(0, 1, g)) {
            g.setStrokeStyle(Graphics.DOTTED);
            g.setColor(0x9CDE);
            g.drawLine(0, 0, listRight, 0);
            g.setStrokeStyle(Graphics.SOLID);
        }
    }

    /**
     * Draws the specified item at its position in the content area if it intersects the clipping rectangle.
     * @param g The destination graphics.
     * @param item The item to draw.
     */
    private static void drawItem(Graphics g, PageItem item) {
        if (item == null) return;
        int x0 = 0;
        int y0 = contentTopY + item.top + currentScreen.scrollY;
        g.translate(-g.getTranslateX(), y0 - g.getTranslateY());
        // This returns after the translation has changed; every caller translates absolutely again
        // afterwards.
        if (item.itemHeight <= 0 || !overlapsClip(0, item.itemHeight, g)) return;
        final boolean selected = (item == currentScreen.getSelectedItem());
        // Images and match events draw their own selection.
        if (selected && item.type != 5 && item.type != 20) {
            // Fill the background of the selected item, except for images and match events.
            g.setColor(0x9CDE);
            g.fillRect(0, 0, screenWidth, item.itemHeight);
        }
        final int itemIndex;
        switch (item.type) {
            case 2: // action
                {
                    final ActionItem actionItem = (ActionItem) item;
                    // Kind-0 actions are menu commands. They get the selection fill but no
                    // content.
                    if (actionItem.kind != 0) {
                        if (actionItem.kind == 8) {
                            drawIcon(g, topBarRightX, iconY, selected ? 7 : 6, Graphics.RIGHT | Graphics.TOP);
                        } else {
                            drawIcon(g, x0 + 2, iconY, selected ? 5 : 4, Graphics.LEFT | Graphics.TOP);
                        }
                        int labelX = actionItem.kind == 8 ? 2 : iconSlotWidth;
                        drawTextBlockSelectable(g, actionItem.label, labelX, 0, 0, selected);
                        // The hint goes below the label, or one line down when there is no label.
                        int hintTop = actionItem.label != null ? actionItem.label.height : fontHeight;
                        if (actionItem.hint != null && overlapsClip(hintTop, actionItem.hint.height, g)) {
                            drawTextBlockSelectable(g, actionItem.hint, 2, hintTop, 0, selected);
                        }
                    }
                    break;
                }
            case 3: // text
                {
                    final LabelItem label = (LabelItem) item;
                    drawTextBlock(g, label.label, x0 + 2, 0);
                    break;
                }
            case 4: // separator
                if (((ContactButton) item).wide) {
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(0x9CDE);
                    g.drawLine(x0, 4, listRight, 4);
                }
                break;
            case 5: // image
                {
                    final ImageItem image = (ImageItem) item;
                    Image sprite = image.getImage();
                    // alignX() gives the anchor point. The selection frame then needs the left
                    // edge, clamped to the list.
                    int fillX = alignX(image.alignment, x0, listRight);
                    if (sprite != null) {
                        g.drawImage(sprite, fillX, image.padding, textAnchorFor(image.alignment));
                        if (selected) {
                            int w = sprite.getWidth();
                            if (image.alignment == 8) {
                                fillX -= w;
                            } else if (image.alignment == 1) {
                                fillX -= w / 2;
                            }
                            if (fillX < 0) fillX = 0;
                            if (fillX + w > listRight) w = listRight - fillX;
                            g.setColor(0x4687);
                            g.drawRect(fillX, image.padding, w - 1, sprite.getHeight() - 1);
                            g.setColor(0x9CDE);
                            g.drawRect(fillX + 1, image.padding + 1, w - 3, sprite.getHeight() - 3);
                        }
                        break;
                    }
                    // Draw a placeholder frame while the image isn't available.
                    g.setColor(0x9CDE);
                    switch (image.alignment) {
                        case 1:
                            fillX -= image.width / 2;
                            break;
                        case 8:
                            fillX -= image.width;
                            break;
                        default:
                            break;
                    }
                    g.drawRect(fillX, 1, image.width, image.itemHeight);
                    break;
                }
            case 7: // text field
                {
                    final ActionItem2 field = (ActionItem2) item;
                    if (overlapsClip(0, field.label.height, g)) {
                        drawTextBlockSelectable(g, field.label, x0 + 2, 0, 0, selected);
                    }
                    g.translate(x0 + 2, field.label.height + 1);
                    if (field.multiLine) {
                        int textBoxHeight = inputRowHeight;
                        // Grow the box to fit a multiline hint.
                        if (field.textLayout != null) textBoxHeight += field.textLayout.height - fontHeight;
                        if (overlapsClip(0, textBoxHeight, g)) {
                            drawBox(g, 0, 0, textBoxHeight);
                            drawTextBlock(g, field.textLayout, 4, 1);
                        }
                        break;
                    }
                    if (overlapsClip(0, inputRowHeight, g)) {
                        drawBox(g, 0, 0, inputRowHeight);
                        g.translate(2 + 2, 1);
                        int clipX0 = g.getClipX() + g.getTranslateX();
                        int clipY0 = g.getClipY() + g.getTranslateY();
                        int clipWidth0 = g.getClipWidth();
                        int clipHeight0 = g.getClipHeight();
                        g.clipRect(0, 0, textClipWidth, inputRowHeight);
                        String text = field.getText();
                        if (selected && editing) {
                            int cursorIndex = field.getCaret();
                            int cx;
                            int cw;
                            int startX = field.scrollX;
                            if (cursorIndex < text.length()) {
                                // Underline the character at the cursor.
                                cx = (cursorIndex == 0 ? startX - 1 : startX + font.substringWidth(text, 0, cursorIndex) - 1);
                                cw = font.charWidth(text.charAt(cursorIndex));
                            } else {
                                // Append cursor.
                                cx = startX + font.stringWidth(text);
                                cw = wideCharWidth;
                            }
                            final int rightMargin = 8;
                            final int leftMargin = 1;
                            int stepWidth = 30;
                            // Scrolls left in 30 px steps until the cursor ends at least 8 px
                            // before the right edge.
                            while (cx + cw > textClipWidth - rightMargin) {
                                field.scrollX -= stepWidth;
                                cx -= stepWidth;
                            }
                            // Scrolls back while the cursor is left of the box, never past the
                            // start of the text.
                            while (cx < -leftMargin && field.scrollX < 0) {
                                field.scrollX += stepWidth;
                                cx += stepWidth;
                                // Don't scroll past the start of the text.
                                if (field.scrollX > 0) {
                                    cx -= field.scrollX;
                                    field.scrollX = 0;
                                }
                            }
                            // Draw the string using the adjusted horizontal offset.
                            g.drawString(text, field.scrollX, 0, Graphics.LEFT | Graphics.TOP);
                            g.drawLine(cx, underlineOffset, cx + cw, underlineOffset);
                        } else {
                            g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
                        }
                        // The clip was saved in absolute terms and is converted back to the
                        // current translation.
                        g.setClip(clipX0 - g.getTranslateX(), clipY0 - g.getTranslateY(), clipWidth0, clipHeight0);
                    }
                    break;
                }
            case 8: // check box
                {
                    CheckBox check = (CheckBox) item;
                    g.translate(x0 + 2, 0);
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, iconY, iconSize, iconSize);
                    g.setColor(0x4687);
                    g.drawRect(0, iconY, iconSize, iconSize);
                    if (check.checked) {
                        g.drawLine(0, iconY, iconSize, iconY + iconSize);
                        g.drawLine(iconSize, iconY, 0, iconY + iconSize);
                    }
                    g.translate(-x0 - 2, 0);
                    drawTextBlockSelectable(g, check.label, iconSlotWidth, 0, 0, selected);
                    break;
                }
            case 9: // date field
                {
                    DateField dateField = (DateField) item;
                    if (overlapsClip(0, dateField.label.height, g)) {
                        drawTextBlockSelectable(g, dateField.label, x0 + 2, 0, 0, selected);
                    }
                    g.translate(2, dateField.label.height + 1);
                    if (overlapsClip(2, inputRowHeight, g)) {
                        drawBox(g, 0, 0, inputRowHeight);
                        g.translate(2 + 2, 1);
                        String text = dateField.getText();
                        g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
                        if (selected && editing) {
                            int cursorIndex = dateField.getCursor();
                            int cx = -1;
                            int cw = 0;
                            // Character offsets and lengths of the three subfields: 0 to 1, 3 to 4
                            // and 6 to 9.
                            switch (cursorIndex) {
                                case 0:
                                    cx = 0;
                                    cw = 2;
                                    break;
                                case 1:
                                    cx = 3;
                                    cw = 2;
                                    break;
                                case 2:
                                    cx = 6;
                                    cw = 4;
                                    break;
                                default:
                                    break;
                            }
                            if (cx != -1) {
                                int startX = cursorIndex == 0 ? cx - 1 : font.substringWidth(text, 0, cx) - 1;
                                cw = font.substringWidth(text, cx, cw);
                                g.drawLine(startX, underlineOffset, startX + cw, underlineOffset);
                            }
                        }
                    }
                    break;
                }
            case 10: // choice group
                {
                    ChoiceItem group = (ChoiceItem) item;
                    int yOffset;
                    if (group.label != null) {
                        if (overlapsClip(0, group.label.height, g)) {
                            drawTextBlockSelectable(g, group.label, 2, 0, 0, selected);
                        }
                        yOffset = group.label.height;
                    } else {
                        yOffset = 0;
                    }
                    FormattedText[] options = group.options;
                    g.translate(0, yOffset);
                    for (int i = 0; i < group.optionCount; ++i) {
                        int sprite;
                        int optionHeight = options[i].height;
                        if (overlapsClip(0, optionHeight, g)) {
                            if (selected) {
                                sprite = i == group.selectedIndex ? 11 : 9;
                            } else {
                                sprite = i == group.selectedIndex ? 10 : 8;
                            }
                            drawIcon(g, x0 + 2, iconY, sprite, Graphics.LEFT | Graphics.TOP);
                            // The pending option is drawn with style bit 4, which selects an
                            // underlined font.
                            final int optionAttr = i == group.pendingIndex ? 4 : 0;
                            drawTextBlockSelectable(g, options[i], iconSlotWidth, 0, optionAttr, selected);
                        }
                        yOffset += optionHeight;
                        g.translate(0, optionHeight);
                    }
                    break;
                }
            case 11: // channel
                {
                    Channel channel = (Channel) item;
                    drawIcon(g, x0 + 2, iconY, selected ? 5 : 4, Graphics.LEFT | Graphics.TOP);
                    drawTextBlockSelectable(g, channel.titleLayout, iconSlotWidth, 0, 0, selected);
                    break;
                }
            case 13: // contact
                {
                    Contact2 contact = (Contact2) item;
                    if (selected) {
                        // Each selected icon is the unselected one plus 1. Other states use the
                        // plain item icon.
                        itemIndex = contact.state == 10 ? 16 : contact.state == 30 ? 18 : contact.state == 20 ? 20 : 5;
                    } else {
                        itemIndex = contact.state == 10 ? 15 : contact.state == 30 ? 17 : contact.state == 20 ? 19 : 4;
                    }
                    drawIcon(g, x0 + 2, iconY, itemIndex, Graphics.LEFT | Graphics.TOP);
                    drawTextBlockSelectable(g, contact.titleLayout, iconSlotWidth, 0, 0, selected);
                    int subTop = contact.titleLayout != null ? contact.titleLayout.height : fontHeight;
                    if (contact.textLayout != null) {
                        drawTextBlockSelectable(g, contact.textLayout, x0 + 2, subTop, 0, selected);
                    }
                    break;
                }
            case 14: // message
                {
                    TextMessage msg = (TextMessage) item;
                    drawTextBlock(g, msg.layout, x0 + 2, 0);
                    break;
                }
            case 19: // labelled text box
                {
                    ContactPickerItem fragment = (ContactPickerItem) item;
                    if (overlapsClip(0, fragment.label.height, g)) {
                        drawTextBlockSelectable(g, fragment.label, x0 + 2, 0, 0, selected);
                    }
                    g.translate(x0 + 2, fragment.label.height + 1);
                    int snippetHeight = inputRowHeight;
                    if (fragment.text != null) snippetHeight += fragment.text.height - fontHeight;
                    if (overlapsClip(0, snippetHeight, g)) {
                        drawBox(g, 0, 0, snippetHeight);
                        drawTextBlock(g, fragment.text, 4, 1);
                    }
                    break;
                }
            case 20: // match event
                {
                    final MatchEvent event = (MatchEvent) item;
                    // Paint the header.
                    g.setColor(selected ? 0x9CDE : 0x4687);
                    g.fillRect(0, 0, screenWidth, event.maxHeight);
                    g.setColor(0xFFFFFF);
                    drawTextBlockSelectable(g, event.homeLabel, 2, 0, 0, selected);
                    drawTextBlockSelectable(g, event.awayLabel, valueX, 0, 0, selected);
                    if (event.isLive()) {
                        // Fill the score box.
                        g.setColor(0x9CDE);
                        g.fillRect(fieldX, event.centerOffset, clockWidth, fontHeight);
                        // Highlight a new score.
                        if (event.pendingUpdate) {
                            g.setColor(0xE5303D);
                            // The highlight rises from the bottom of the score box; run() sets its
                            // height.
                            g.fillRect(fieldX, event.centerOffset + fontHeight - event.highlightHeight, clockWidth, event.highlightHeight);
                        }

                        // Paint the match progress bar.
                        g.setColor(0x4687);
                        g.fillRect(0, event.maxHeight, screenWidth, 2);
                        g.setColor(0xFFCC00);
                        g.fillRect(0, event.maxHeight, event.progressWidth, 2);
                        g.setColor(0xFFFFFF);
                        // The white tick at labelX marks the 45-minute point of the progress bar.
                        g.drawLine(labelX, event.maxHeight, labelX, event.maxHeight + 2);
                    }
                    // Paint the score box text.
                    String boxValue;
                    switch (event.getStatus()) {
                        case 1:
                            boxValue = event.elapsedText;
                            break;
                        case 13:
                            boxValue = "P-P";
                            break;
                        case 14:
                            boxValue = "A-A";
                            break;
                        default:
                            boxValue = event.note;
                            break;
                    }
                    g.drawString(boxValue, labelX, event.centerOffset, Graphics.HCENTER | Graphics.TOP);
                    // Paint the sub-header.
                    int yOffset = event.maxHeight;
                    if (event.isLive()) yOffset += 2;
                    g.translate(x0, yOffset);
                    final FormattedText headerText = event.getSubtitle();
                    if (headerText != null) {
                        drawTextBlock(g, headerText, 2, 0);
                        g.translate(0, headerText.height);
                    }
                    if (event.getDetailLevel() != 1) {
                        // periodNames is indexed by status.
                        if (headerText == null && MatchEvent.periodNames[event.getStatus()] != null) {
                            g.setColor(0x4687);
                            g.drawString(MatchEvent.periodNames[event.getStatus()], labelX, 0, Graphics.HCENTER | Graphics.TOP);
                            g.translate(0, fontHeight);
                        }
                        // Paint the events.
                        int eventCount = event.getEventCount();
                        for (int i = 0; i < eventCount; ++i) {
                            final EventItem match = event.getEvent(i);
                            if (match.active) {
                                int sprite;
                                switch (match.kind) {
                                    case 1:
                                        sprite = 21;
                                        break;
                                    case 2:
                                        sprite = match.expanded ? 24 : 26;
                                        break;
                                    case 3:
                                        sprite = 22;
                                        break;
                                    case 4:
                                        sprite = 23;
                                        break;
                                    case 5:
                                        sprite = 28;
                                        break;
                                    default:
                                        sprite = -1;
                                        break;
                                }
                                // Expanded events put the icon at the left; collapsed ones put it
                                // at the right.
                                if (match.expanded) {
                                    if (sprite > -1) drawIcon(g, x0 + 2, iconY, sprite, Graphics.LEFT | Graphics.TOP);
                                    drawTextBlock(g, match.title, iconSlotWidth, 0);
                                    g.translate(0, match.title.height);
                                    if (match.detail != null) {
                                        if (match.kind == 2) {
                                            drawIcon(g, x0 + 2, iconY, 25, Graphics.LEFT | Graphics.TOP);
                                        }
                                        drawTextBlock(g, match.detail, iconSlotWidth, 0);
                                        g.translate(0, match.detail.height);
                                    }
                                } else {
                                    if (sprite > -1) drawIcon(g, topBarRightX, iconY, sprite, Graphics.RIGHT | Graphics.TOP);
                                    drawTextBlock(g, match.title, x0 + 2, 0);
                                    g.translate(0, match.title.height);
                                    if (match.detail != null) {
                                        if (match.kind == 2) {
                                            drawIcon(g, topBarRightX, iconY, 27, Graphics.RIGHT | Graphics.TOP);
                                        }
                                        drawTextBlock(g, match.detail, x0 + 2, 0);
                                        g.translate(0, match.detail.height);
                                    }
                                }
                            }
                        }
                        if (event.detailsItem != null) {
                            // The details item is placed at the bottom of the event item.
                            // drawItem() translates absolutely, so the translations above do not
                            // affect it.
                            event.detailsItem.top = event.top + event.itemHeight - event.detailsItem.itemHeight;
                            drawItem(g, event.detailsItem);
                        }
                    }
                    break;
                }
            default:
                System.out.println("Cannot paint unknown item type: " + item.type);
                break;
        }
    }

    /**
     * Draws a white box with a dark border at the specified location.
     * @param g The destination graphics.
     * @param x The X-coordinate of the top-left corner of the box.
     * @param y The Y-coordinate of the top-left corner of the box.
     * @param height The height of the box.
     */
    private static void drawBox(Graphics g, int x, int y, int height) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, textClipWidth, height);
        g.setColor(0x4687);
        g.drawRect(x, y, textClipWidth, height);
    }

    /**
     * Draws the specified text block at the given position.
     * @param g The destination graphics.
     * @param text The text to draw.
     * @param dx The X-coordinate at which to draw the block.
     * @param dy The Y-coordinate at which to draw the block.
     */
    private static void drawTextBlock(Graphics g, FormattedText text, int dx, int dy) {
        drawTextBlockStyled(g, text, dx, dy, 0);
    }

    /**
     * Draws the specified text block at the given position with the given style.
     * @param g The destination graphics.
     * @param text The text to draw.
     * @param dx The X-coordinate at which to draw the block.
     * @param dy The Y-coordinate at which to draw the block.
     * @param attr The style to apply to the text.
     */
    private static void drawTextBlockStyled(Graphics g, FormattedText text, int dx, int dy, int attr) {
        drawTextBlockSelectable(g, text, dx, dy, attr, false);
    }

    /**
     * Draws the specified text block at the given position with the given style and selection state. Only segments
     * that intersect the clipping rectangle are drawn; selected text is drawn in white.
     * @param g The destination graphics.
     * @param text The text to draw.
     * @param dx The X-coordinate at which to draw the block.
     * @param dy The Y-coordinate at which to draw the block.
     * @param attr The style to apply to the text.
     * @param selected `true` if this is the selected item.
     */
    private static void drawTextBlockSelectable(Graphics g, FormattedText text, int dx, int dy, int attr, boolean selected) {
        if (text == null) return;
        // Keeps weight | attr within the 8 fonts.
        if (attr > 7) attr %= 8;
        final Spec[] specs = text.segments;
        if (specs.length <= 0) return;
        int weight = specs[0].style;
        int color = specs[0].color;
        g.setFont(fonts[weight | attr]);
        g.setColor(selected ? 0xFFFFFF : color);
        final int count = specs.length;
        for (int i = 0; i < count; ++i) {
            final Spec spec = specs[i];
            if (spec == null) {
                continue;
            }
            final int y = dy + spec.y;
            // Segments outside the clip are skipped, each counted as one font line tall.
            if (!overlapsClip(y, fontHeight, g)) {
                continue;
            }
            // Change the font if required.
            if (spec.style != weight) {
                weight = spec.style;
                g.setFont(fonts[weight | attr]);
            }
            // Change the colour if required.
            if (spec.color != color) {
                color = spec.color;
                g.setColor(selected ? 0xFFFFFF : color);
            }
            // Draw the stored string at the specified position.
            final int x = dx + spec.x;
            g.drawString(spec.text, x, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Returns the horizontal position in the given range for the specified alignment mode.
     * @param align An alignment mode: 1 = center, 8 = right, otherwise left.
     * @param left The x-coordinate of the left side of the range.
     * @param right The x-coordinate of the right side of the range.
     */
    private static int alignX(int align, int left, int right) {
        return align == 1 ? left + (right - left) / 2 : align == 8 ? right : left;
    }

    /**
     * Returns the graphics anchor for the specified alignment mode.
     * @param align An alignment mode.
     */
    private static int textAnchorFor(int align) {
        if ((align & 8) == 8) {
            return Graphics.RIGHT | Graphics.TOP;
        } else if ((align & 1) == 1) {
            return Graphics.TOP | Graphics.HCENTER;
        } else {
            return Graphics.LEFT | Graphics.TOP;
        }
    }

    /**
     * Responds to key-down events.
     * @param keyCode The keycode of the key that was pressed.
     */
    public void keyPressed(int keyCode) {
        if (loading) {
            // Only the left soft key is handled while loading.
            if (keyCode == -6) commandListener.commandAction(TortenorMIDlet.exitCommand, this);
            return;
        }
        if (keysLocked) {
            // The unlock hint stays for 3 s, and * unlocks only while it is showing.
            if (keyCode == -7) {
                // The right soft key shows a hint for unlocking.
                unlockHintDeadline = System.currentTimeMillis() + 3000L;
                showPopup("Press * to unlock.", null);
                wakeRenderer();
            } else if (keyCode == KEY_STAR && unlockHintDeadline > 0L) {
                setKeysLocked(false);
            } else {
                // Any other key shows "Keys locked." for 3 s.
                lockedMessageDeadline = System.currentTimeMillis() + 3000L;
                showPopup("Keys locked.", null);
                wakeRenderer();
            }
            return;
        }
        if (painting) return;
        boolean repaint = false;
        boolean handled = false;
        int action = 0;
        // getGameAction() throws for key codes the device does not know; those keys count as no
        // action.
        try { action = getGameAction(keyCode); } catch (Exception ignored) { }
        // The soft keys don't count as FIRE.
        if (action == Canvas.FIRE && (keyCode == -6 || keyCode == -7)) action = 0;
        if (popup != null) {
            if (popupAction != null) {
                switch (keyCode) {
                    // -11 works the same as -6.
                    case -11:
                    case -6:
                        commandListener.commandAction(TortenorMIDlet.yesCommand, this);
                        break;
                    case -7:
                        showPopup(null, null);
                        repaint = true;
                        break;
                    default:
                        break;
                }
            } else {
                // Any key closes a popup that has no action.
                showPopup(null, null);
                repaint = true;
            }
        } else if (menuOpen) {
            if (action > 0) {
                switch (action) {
                    case Canvas.UP:
                        if (commandCount > 0) {
                            if (menuSelection > 0) --menuSelection;
                            else menuSelection = commandCount - 1;
                            repaint = true;
                        }
                        handled = true;
                        // Hidden key sequence while the menu is open: # (state 1), UP (2), # (3),
                        // DOWN (4), then * fires showDebugCommand. UP or DOWN from any other
                        // state, and any unlisted key, reset the sequence to 0.
                        menuKeyState = menuKeyState == 1 ? 2 : 0;
                        break;
                    case Canvas.DOWN:
                        if (commandCount > 0) {
                            if (menuSelection < commandCount - 1) ++menuSelection;
                            else menuSelection = 0;
                            repaint = true;
                        }
                        handled = true;
                        menuKeyState = menuKeyState == 3 ? 4 : 0;
                        break;
                    case Canvas.FIRE:
                        onSelect();
                        break;
                    default:
                        break;
                }
            }
            if (!handled) {
                switch (keyCode) {
                    case -7:
                        setMenuOpen(false);
                        break;
                    case KEY_POUND:
                        switch (menuKeyState) {
                            case 0:
                            case 2:
                                ++menuKeyState;
                                break;
                            default:
                                menuKeyState = 0;
                                break;
                        }
                        break;
                    case KEY_STAR:
                        // In every state other than 4, * locks the keypad.
                        if (menuKeyState == 4) {
                            commandListener.commandAction(TortenorMIDlet.showDebugCommand, this);
                            break;
                        }
                        menuKeyState = 0;
                        setKeysLocked(true);
                        break;
                    default:
                        menuKeyState = 0;
                        break;
                }
            }
        } else {
            PageItem selectedItem = currentScreen.getSelectedItem();

            // Game actions are only used for keys outside the numeric keypad.
            if ((keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && action > 0) {
                switch (action) {
                    case Canvas.UP:
                        {
                            boolean selected = true;
                            // Focus may leave the item only when its top is in view; otherwise the
                            // page scrolls.
                            if (selectedItem == null || selectedItem.top + currentScreen.scrollY < 0) selected = false;
                            if (moveFocus(false, true, selected)) {
                                repaint = true;
                            } else if (currentScreen.contentHeight > scrollAreaHeight) {
                                if (selectedItem != null && selectedItem.type == 10) {
                                    ChoiceItem group = (ChoiceItem) selectedItem;
                                    int index = group.pendingIndex;
                                    selected = selected && index <= 0 || canFocusOption(group, index, true);
                                }
                                // Scroll up by one step.
                                int oldScrollY = currentScreen.scrollY;
                                // Scrolls up by scrollStep, which is two lines, and stops at 0.
                                currentScreen.scrollY = currentScreen.scrollY < -scrollStep ? currentScreen.scrollY + scrollStep : 0;
                                if (selected && currentScreen.scrollY != oldScrollY) {
                                    moveFocus(false, false, selected);
                                }
                                repaint = true;
                            }
                            setEditing(false);
                            updateSelectMode();
                            handled = true;
                            break;
                        }
                    case Canvas.LEFT:
                        scrollOrPage(-1);
                        handled = true;
                        break;
                    case Canvas.RIGHT:
                        scrollOrPage(1);
                        handled = true;
                        break;
                    case Canvas.DOWN:
                        {
                            boolean selected = true;
                            // Focus may leave the item only when its bottom is in view.
                            if (selectedItem == null || selectedItem.top + selectedItem.itemHeight + currentScreen.scrollY > scrollAreaHeight) {
                                selected = false;
                            }
                            if (moveFocus(true, true, selected)) {
                                repaint = true;
                            } else if (currentScreen.contentHeight > scrollAreaHeight) {
                                if (selectedItem != null && selectedItem.type == 10) {
                                    ChoiceItem group = (ChoiceItem) selectedItem;
                                    int index = group.pendingIndex;
                                    selected = selected && (index == -1 || index == group.optionCount - 1) || canFocusOption(group, index, true);
                                }
                                // Scroll down by one step, but not past the bottom.
                                int oldScrollY = currentScreen.scrollY;
                                // The lowest allowed scrollY: area 200 and content 500 give -300.
                                int limitY = scrollAreaHeight - currentScreen.contentHeight;
                                currentScreen.scrollY = currentScreen.scrollY - scrollStep > limitY ? currentScreen.scrollY - scrollStep : limitY;
                                if (currentScreen.scrollY != oldScrollY) {
                                    moveFocus(true, false, selected);
                                }
                                repaint = true;
                            }
                            setEditing(false);
                            updateSelectMode();
                            handled = true;
                            break;
                        }
                    case Canvas.FIRE:
                        onSelect();
                        handled = true;
                        break;
                    default:
                        break;
                }
            }
            if (!handled) {
                switch (keyCode) {
                    case -11:
                    case -6:
                        if (editing) {
                            handleClear();
                        } else if (currentScreen.hasAction()) {
                            // Go back.
                            commandListener.commandAction(TortenorMIDlet.backCommand, this);
                        } else if (PageStack.current().kind != -4) {
                            // Go home.
                            commandListener.commandAction(TortenorMIDlet.homeCommand, this);
                        }
                        break;
                    case -8:
                        handleClear();
                        break;
                    case -7:
                        if (commandCount > 0) {
                            setMenuOpen(true);
                            // The menu always opens on its first entry.
                            menuSelection = 0;
                        }
                        break;
                    case KEY_POUND:
                        handleKey(KEY_POUND);
                        break;
                    case KEY_STAR:
                        // Open the details of a match event, or delete the character at the cursor.
                        if (selectedItem != null && selectedItem.type == 20) {
                            final MatchEvent event = (MatchEvent) selectedItem;
                            if (event.detailsItem != null) {
                                currentScreen.selectItem(event.detailsItem, true);
                                commandListener.commandAction(TortenorMIDlet.selectCommand, this);
                                currentScreen.selectItem(event, false);
                            }
                            break;
                        }
                        deleteChar();
                        break;
                    default:
                        handleKey(keyCode);
                        break;
                }
            }
        }
        if (repaint) instance.repaint();
    }

    /**
     * Responds to key-up events.
     * @param keyCode The keycode of the key that was released.
     */
    public void keyReleased(int keyCode) {
        pressedKeyCode = -1;
    }

    /**
     * Moves the focus up or down by one row, if possible.
     * @param forward Whether to move down (`true`) or up (`false`).
     * @param wrap Whether the whole target option or item must be visible.
     * @param selected If `true`, the focus may move to another item.
     */
    private static boolean moveFocus(boolean forward, boolean wrap, boolean selected) {
        boolean changed = false;
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (selectedItem != null) {
            if (selectedItem.type == 10) {
                // Move the selection to the previous or next option.
                ChoiceItem group = (ChoiceItem) selectedItem;
                int index = group.pendingIndex;
                if (index != -1) {
                    // A choice group moves between its own options first. While the new index is
                    // inside the group, focus does not move to a neighbouring item.
                    index = forward ? index + 1 : index - 1;
                    if (index < group.optionCount && index > -1) {
                        selected = false;
                        if (canFocusOption(group, index, wrap)) {
                            group.pendingIndex = index;
                            changed = true;
                        }
                    }
                }
            }
            // Move focus to the neighbouring item.
            if (selected) {
                PageItem newItem = forward ? selectedItem.previous : selectedItem.next;
                if (newItem != null) {
                    // Only select the item if it's visible enough on the screen.
                    boolean visible = wrap && newItem.itemHeight < scrollAreaHeight - 2 * scrollStep ? isItemRowVisible(newItem, 3) : isItemVisible(newItem);
                    if (visible) {
                        currentScreen.selectItem(newItem, forward);
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Responds to keys held down.
     * @param keyCode The keycode of the key that is being held.
     */
    public void keyRepeated(int keyCode) {
        // Only these codes, and -6 or -8 while editing, repeat as key presses.
        if (keyCode == -1 ||
            keyCode == -2 ||
            keyCode == -3 ||
            keyCode == -4 ||
            (editing && (keyCode == -6 || keyCode == -8))) keyPressed(keyCode);
    }

    /**
     * Performs a Select action for the current item.
     */
    private void onSelect() {
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (menuOpen) {
            // Run the selected menu command.
            commandListener.commandAction(commands[menuSelection], this);
        } else if (selectMode) {
            if (TortenorMIDlet.selectCommand != null && commandListener != null) {
                // Special Select action for writing messages in conversations.
                if (currentScreen instanceof ChatConversation && selectedItem.type == 2 && ((ActionItem) selectedItem).command.equals("@write")) {
                    MessagingManager.displayComposeBox();
                } else {
                    commandListener.commandAction(TortenorMIDlet.selectCommand, this);
                }
            }
        } else if (currentScreen instanceof ChatConversation && !((ChatConversation) currentScreen).noContacts) {
            MessagingManager.displayComposeBox();
        } else if (!selectMode) {
            // Scroll the selected item into view.
            if (selectedItem != null) {
                scrollToSelected();
            }
        }
    }

    /**
     * Returns `true` if the currently selected item assumes control of the UI.
     */
    public static boolean isSelectMode() {
        return selectMode;
    }

    /**
     * Scrolls the current page so that the selected item is at the top of the content area, as far as possible.
     */
    public static void scrollToSelected() {
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (selectedItem != null) {
            // Short content is never scrolled. Otherwise the item's top goes to the top of the
            // view, but not past the bottom limit.
            if (currentScreen.contentHeight < scrollAreaHeight) {
                currentScreen.scrollY = 0;
            } else {
                int limitY = scrollAreaHeight - currentScreen.contentHeight;
                int newScrollY = -selectedItem.top;
                currentScreen.scrollY = newScrollY > limitY ? newScrollY : limitY;
            }
            updateSelectMode();
            instance.repaint();
        }
    }

    /**
     * Handles keypad presses for the selected item.
     * @param keyCode The code of the key that was pressed.
     */
    private void handleKey(int keyCode) {
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (selectMode && selectedItem != null) {
            switch (selectedItem.type) {
                case 7:
                    {
                        final ActionItem2 field = (ActionItem2) selectedItem;
                        // Multi-line fields are edited through the Select command instead of
                        // inline.
                        if (field.multiLine) {
                            commandListener.commandAction(TortenorMIDlet.selectCommand, this);
                            break;
                        }
                        // The renderer ends a multi-tap under the same lock (run()):
                        synchronized (instance) {
                        setEditing(true);
                        field.handleKey(keyCode);
                        editBuffer = field.getCycleChars();
                        if (editBuffer != null) {
                            startCursorBlink();
                        }
                        if (editBuffer != null && editBuffer.length > 1) pressedKeyCode = keyCode;
                        }
                        instance.repaint();
                        break;
                    }
                case 9:
                    {
                        final DateField dateField = (DateField) selectedItem;
                        setEditing(true);
                        dateField.insertDigit(keyCode);
                        repaint();
                        break;
                    }
                case 20:
                    if (keyCode == KEY_NUM0) {
                        MatchEvent item = (MatchEvent) selectedItem;
                        int oldHeight = item.itemHeight;
                        item.resetDetailLevel();
                        // Keep the scroll position in range if the item shrank.
                        if (item.itemHeight < oldHeight) {
                            if (currentScreen.contentHeight <= scrollAreaHeight) {
                                currentScreen.scrollY = 0;
                            } else if (currentScreen.scrollY < scrollAreaHeight - currentScreen.contentHeight) {
                                currentScreen.scrollY = scrollAreaHeight - currentScreen.contentHeight;
                            }
                        }
                        repaint();
                    }
                    break;
                default:
                    break;
            }
        } else if (currentScreen instanceof ChatConversation && !((ChatConversation) currentScreen).noContacts) {
            MessagingManager.displayComposeBox();
        }
    }

    /**
     * Clears the selected text field or deletes from the selected date field.
     */
    public void handleClear() {
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (selectMode && selectedItem != null) {
            switch (selectedItem.type) {
                case 7:
                    final ActionItem2 field = (ActionItem2) selectedItem;
                    if (!field.multiLine) {
                        setEditing(true);
                        field.deleteChar();
                        editBuffer = null;
                        finishEdit();
                        instance.repaint();
                    }
                    break;
                case 9:
                    setEditing(true);
                    ((DateField) selectedItem).backspace();
                    instance.repaint();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Deletes a character from the text field being edited.
     */
    public void deleteChar() {
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (editing && selectedItem != null && selectedItem.type == 7) {
            final ActionItem2 field = (ActionItem2) selectedItem;
            // Toggles the case mode, refreshes the candidate characters and ends the pending
            // multi-tap.
            field.toggleCase();
            editBuffer = field.getCycleChars();
            finishEdit();
            instance.repaint();
        }
    }

    /**
     * Moves the cursor in the selected field, or goes to the previous or next page.
     *
     * @param step `-1` for the previous position or page, `+1` for the next one.
     */
    private void scrollOrPage(int step) {
        boolean moved = false;
        PageItem selectedItem = currentScreen.getSelectedItem();
        if (selectMode && selectedItem != null) {
            switch (selectedItem.type) {
                case 7:
                    // Move the cursor within the field instead of paging.
                    setEditing(true);
                    ((ActionItem2) selectedItem).moveCaret(step);
                    finishEdit();
                    instance.repaint();
                    moved = true;
                    break;
                case 9:
                    // Go to the previous or next subfield.
                    setEditing(true);
                    ((DateField) selectedItem).moveCursor(step);
                    instance.repaint();
                    moved = true;
                    break;
                default:
                    break;
            }
        }
        // Without a field to move in, left and right go to the previous session or resume.
        if (!moved) commandListener.commandAction(step == -1 ? TortenorMIDlet.previousSessionCommand : TortenorMIDlet.resumeCommand, this);
    }

    /**
     * Returns `true` if the user is currently editing the selected item.
     */
    public static boolean isEditing() {
        return editing;
    }

    /**
     * Starts or ends editing, and lets the selected item finish its edit when editing ends.
     * @param on `true` if the user is currently editing an item.
     */
    public static void setEditing(boolean on) {
        if (on != editing) {
            editing = on;
            // Leaving edit mode lets the selected item finish its input.
            if (!on) {
                PageItem item = currentScreen.getSelectedItem();
                if (item != null) {
                    switch (item.type) {
                        case 7:
                            ((ActionItem2) item).resetInput();
                            break;
                        case 9:
                            ((DateField) item).finishEdit();
                            break;
                        default:
                            break;
                    }
                }
                editBuffer = null;
            }
        }
    }

    /**
     * Slides the tab bar in and hides it again after 5 seconds.
     */
    public static void flashHint() {
        // Starting 2 px below the hidden position makes the renderer slide the bar down. If it is
        // already visible, only the deadline is extended.
        if (tabBarY <= tabBarTopY) tabBarY = tabBarTopY + 2;
        tabBarHideTime = System.currentTimeMillis() + 5 * 1000L;
        wakeRenderer();
    }

    /**
     * Schedules the end of the current multi-tap input after a second.
     */
    private static void startCursorBlink() {
        // The multi-tap is committed one second after the last key press.
        cursorBlinkTime = System.currentTimeMillis() + 1000L;
        wakeRenderer();
    }

    /**
     * Ends the pending multi-tap input of the selected text field.
     */
    private static void finishEdit() {
        PageItem item = currentScreen.getSelectedItem();
        if (item != null && item.type == 7) {
            ActionItem2 field = (ActionItem2) item;
            // A non-numeric field with a pending key types that key; otherwise the last key is
            // cleared.
            if (!field.numeric && pressedKeyCode != -1) {
                field.typeChar(pressedKeyCode);
            } else {
                field.clearLastKey();
            }
        }
        cursorBlinkTime = -1L;
        editBuffer = null;
        pressedKeyCode = -1;
    }

    public static void wakeRenderer() {
        // This is the same monitor run() holds via synchronized (this). notifyAll() ends the
        // renderer's wait early. instance must already be set.
        synchronized (instance) {
            repaintRequested = true;
            instance.notifyAll();
        }
    }

    public static String currentTime() {
        StringBuffer clock = new StringBuffer(5);
        final long now = System.currentTimeMillis();
        // The UTC hour from the epoch milliseconds, plus the offset.
        long localHour = now % (24 * 60 * 60 * 1000L) / (60 * 60 * 1000L) + utcOffsetHours;
        final long localMinute = now % (24 * 60 * 60 * 1000L) % (60 * 60 * 1000L) / (60 * 1000L);
        // Wrap the hour into the 0-23 range.
        if (localHour > 23) localHour -= 24;
        else if (localHour < 0) localHour += 24;
        if (localHour < 10) clock.append('0');
        clock.append(localHour);
        clock.append(':');
        if (localMinute < 10) clock.append('0');
        clock.append(localMinute);
        return clock.toString();
    }
}
