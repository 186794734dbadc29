/*
 * Runs the screens around gameplay as a state machine on a byte code. Each frame, render sets the
 * font, runs updateState for input, then drawState draws the same code. setState runs one-time
 * entry work such as loading text or opening a dialog. Boot runs in state 30 through Util. Loading
 * in state 4 builds the tables, sprites and menus that the main menu (5), dialogs (31) and
 * settings rely on, and state 8 hands play to GameMain. The pause overlay flag set by onStop
 * overrides both update and draw until it is dismissed, and static sprites and getInstance let
 * other code reach this screen.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.AnimatedSprite;
import app.ui.GameCanvas;
import app.ui.GridCursor;
import app.ui.Rect;
import app.ui.RenderUtil;
import app.ui.SpriteData;
import app.ui.TileSheet;
import game.extras.Util;
import game.extras.WebView;

/**
 * Each construction stores itself in the static instance, so getInstance returns the most recently
 * built screen.
 */
public final class GameScreen extends GameCanvas {
    private static GameScreen instance;
    /**
     * Current screen code; only setState assigns it, and updateState and drawState each switch on
     * it to pick that screen's logic.
     */
    private byte state;
    private GameMain menu;
    /**
     * Set to 2 by resetMode; not read anywhere in this class.
     */
    public static byte screenMode;
    public static String tag = "XX";
    private boolean paused;

    /**
     * Stage number for the state 34 picker; each up or down press moves it by one, and fire passes
     * it as the second argument of restartAt(1, stageIndex).
     */
    private int stageIndex = 1;

    /**
     * Which confirmation is showing in state 31: 0 exit, 1 new game over an existing save, 2
     * continue with no save.
     */
    private static byte dialogType;
    /**
     * Set once loading step 60 is reached; it stays true for the object's lifetime, so the table
     * loads run only on the first pass through state 4.
     */
    private boolean tablesLoaded;
    /**
     * Y at which the ending image stops scrolling; the constructor sets it to the screen's
     * vertical centre.
     */
    private static short scrollLimit;
    private byte toggleIndex;
    /**
     * Choice shown on the settings screen; it is copied to GameMain.vibrationOn only when the
     * screen is left with the cancel key.
     */
    private boolean vibrationOn;
    /**
     * Zero-based index into GameMain.helpTexts for the help page on screen.
     */
    private byte pageIndex;

    /**
     * True while the in-game pause menu is open; onStop opens it only if it is not already open.
     */
    public boolean menuOpen = false;
    /**
     * While either confirm flag is set, fire carries out the pending action and cancel only clears
     * the flag.
     */
    public boolean confirmMainMenu = false;
    public boolean confirmRestart = false;
    private static byte[] pauseItems;
    private GridCursor pauseMenu;
    private static AnimatedSprite arrowSprite;
    /**
     * Loading progress from 0 to 100 in steps of 5, also passed to drawProgress as the value
     * drawn.
     */
    public byte loadStep;
    private static byte[] mainItems;
    private GridCursor mainMenu;
    public static AnimatedSprite menuFrameSprite, backgroundSprite;
    public static AnimatedSprite menuTextSprite;
    public boolean pendingRestart;
    public boolean fromPauseMenu;
    /**
     * Only value 2 has update and draw behaviour; any other value draws and updates nothing.
     */
    private byte splashState;
    private short splashY;
    private Image logoImage;
    private Image rightIcon;
    private Image leftIcon;
    public WebView webView;

    /**
     * instance is set first so later calls made from this constructor can reach the screen, and
     * the save is loaded before GameMain's instance is taken; state 30 then starts the Util boot
     * sequence.
     */
    public GameScreen() {
        instance = this;
        RenderUtil.antiAlias = true;
        RenderUtil.setFontStyle(RenderUtil.fontStyle);
        resetMode();
        scrollLimit = (short) GameCanvas.centerY;
        GameMain.loadSave();
        menu = GameMain.getInstance();
        setState((byte) 30);
    }

    public static void resetMode() {
        screenMode = 2;
    }

    public static GameScreen getInstance() {
        return instance;
    }

    /**
     * Clears held keys so nothing carries over when the app resumes, raises the pause overlay, and
     * also opens the pause menu if play was running in state 8.
     */
    protected void onStop() {
        GameCanvas.resetKeys();
        checkPause();
        if (!menuOpen && getState() == 8 && menu.isInGame()) {
            pauseGame();
        }
    }

    private void checkPause() {
        // While GameMain is in state 50 the overlay is not raised.
        if (menu.getState() == 50) {
            return;
        }
        paused = true;
    }

    private void handlePauseInput() {
        // Only the right soft or middle key ends the pause; other keys are ignored until then.
        if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
            paused = false;
        }
    }

    private void drawPaused(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Anchor 65 is HCENTER|BASELINE, so the text is centred on the screen's centre point.
        RenderUtil.drawText(graphics, "暂停", GameCanvas.centerX, GameCanvas.centerY, 15790136, 8402984, 65);
        drawSoftKeys(graphics, (byte) 2, (byte) 4);
    }

    protected void onStart() {
        GameCanvas.resetKeys();
    }

    /**
     * Entry actions for each state; a code with no case here only changes the stored value, and
     * any per-frame work comes from updateState.
     */
    public void setState(byte state) {
        this.state = state;
        switch (this.state) {
            case 1:
                menu.resetLogo();
                break;
            case 4:
                loadStep = 0;
                break;
            case 9:
                setVibration(GameMain.vibrationOn);
                break;
            case 10:
                pageIndex = 0;
                GameMain.showTextBlock(GameMain.helpTexts[pageIndex], menuRect());
                break;
            case 11:
                GameMain.showTextBlock(GameMain.creditLines, menuRect());
                break;
            case 20:
                GameCanvas.resetKeys();
                // Entering the ending sequence clears the save, stores savedFlag false and writes
                // the empty record before the scrolling image starts, so continue is refused
                // afterwards.
                GameMain.deleteSave();
                GameMain.savedFlag = false;
                GameMain.writeSave();
                setSplash((byte) 2);
                break;
            case 30:
                Util.getInstance().start();
                break;
            case 31:
                // showDialog reads dialogType, so setDialog must store it before switching here.
                showDialog();
                break;
            case 33:
                openWebPage();
                break;
        }
    }

    public byte getState() {
        return state;
    }

    protected void updateState() {
        // The pause overlay takes over all input; the current state's logic does not run until it
        // is dismissed.
        if (paused) {
            handlePauseInput();
            return;
        }
        switch (state) {
            case 1:
                menu.updateLogo();
                break;
            case 4:
                advanceLoading();
                break;
            case 5:
                handleMainInput();
                break;
            case 8:
                menu.update();
                break;
            case 9:
                handleSettingsInput();
                break;
            case 10:
                handleHelpInput();
                break;
            case 11:
                menu.scrollMessage();
                if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
                    handleSelect();
                }
                break;
            case 20:
                updateSplash();
                break;
            case 30:
                Util.getInstance().update();
                break;
            case 31:
                handleDialogInput();
                break;
            case 33:
                updateWebPage();
                break;
            case 34:
                if (GameCanvas.isPressed(GameCanvas.upOrKey2Bits)) {
                    // The index is not clamped here; it is shown as-is by drawState and passed
                    // unchecked to restartAt.
                    stageIndex--;
                } else if (GameCanvas.isPressed(GameCanvas.downOrKey8Bits)) {
                    stageIndex++;
                } else if (GameCanvas.isPressed(GameCanvas.fireOrKey5Bits)) {
                    menu.restartAt(1, stageIndex);
                }
                break;
        }
    }

    protected void render(Graphics graphics) {
        Font font = RenderUtil.getFont();
        if (font != null) {
            graphics.setFont(font);
        }
        // Update runs before draw, so a state change made by input this frame is already drawn in
        // the same frame.
        updateState();
        drawState(graphics);
    }

    private void drawState(Graphics graphics) {
        if (paused) {
            drawPaused(graphics);
            return;
        }
        switch (state) {
            case 1:
                menu.paintLogoFrame(graphics);
                break;
            case 4:
                RenderUtil.applyFont(graphics);
                // loadStep doubles as the progress value, 0 to 100.
                GameMain.drawProgress(graphics, loadStep);
                break;
            case 5:
                drawMainMenu(graphics);
                drawSoftKeys(graphics, (byte) 1, (byte) 1);
                break;
            case 8:
                menu.paint(graphics);
                break;
            case 9:
                drawSettings(graphics);
                break;
            case 10:
                drawHelp(graphics);
                break;
            case 11:
                drawAbout(graphics);
                break;
            case 20:
                drawSplash(graphics);
                break;
            case 30:
                Util.getInstance().render(graphics);
                break;
            case 31:
                drawDialog(graphics);
                break;
            case 33:
                drawWebPage(graphics);
                break;
            case 34:
                RenderUtil.applyFont(graphics);
                graphics.setColor(16777215);
                graphics.drawString("小关" + stageIndex, 20, 20, 20);
                break;
        }
    }

    /**
     * The type is stored before the state switch because entering state 31 immediately shows the
     * message for dialogType.
     */
    private void setDialog(byte dialog) {
        dialogType = dialog;
        setState((byte) 31);
    }

    private void showDialog() {
        switch (dialogType) {
            case 0:
                GameMain.showMessage("确定退出游戏吗？");
                break;
            case 1:
                GameMain.showMessage("开始游戏会清空所有记录，是否继续？");
                break;
            case 2:
                GameMain.showMessage("开始游戏后才能继续游戏。");
                break;
        }
    }

    private void handleDialogInput() {
        // Fire confirms the dialog's action; right soft or middle cancels back to the main menu
        // for every dialog type.
        if (GameCanvas.isPressed(GameCanvas.fireOrKey5Bits)) {
            switch (dialogType) {
                case 0:
                    saveAndExit();
                    break;
                case 1:
                    // A new game over an existing save wipes it and writes savedFlag false before
                    // starting group 1, stage 1.
                    GameMain.deleteSave();
                    GameMain.savedFlag = false;
                    GameMain.writeSave();
                    menu.restartAt(1, 1);
                    break;
                case 2:
                    returnToMain();
                    break;
            }
        } else if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
            returnToMain();
        }
    }

    private void drawDialog(Graphics graphics) {
        // Both soft-key labels are drawn by default; type 2 has only one action, so its right-side
        // label is dropped.
        int drawLeft = 1;
        int drawRight = 1;
        switch (dialogType) {
            case 2:
                drawRight = 0;
                break;
        }
        // The main menu is drawn first so the dialog appears over it.
        drawMainMenu(graphics);
        menu.paintDialog(graphics);
        if (drawLeft != 0) {
            drawSoftKeys(graphics, (byte) 1, (byte) 1);
        }
        if (drawRight != 0) {
            drawSoftKeys(graphics, (byte) 2, (byte) 2);
        }
    }

    /**
     * Reads the whole entry into memory and parses it by section code. Any exception is printed
     * and swallowed, so a failed entry leaves that table unread and loading goes on.
     */
    public void loadResource(String pack, String entry, byte section) {
        try {
            byte[] bs = RenderUtil.openPackage(pack, false).readEntry(entry);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bs));
            readSection(section, stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readSection(byte section, DataInputStream stream) throws Exception {
        // Each section code selects one GameMain reader; an unknown code reads nothing and the
        // stream is just closed.
        switch (section) {
            case 4:
                menu.readSpriteRefs(stream);
                break;
            case 5:
                menu.readActors(stream);
                break;
            case 6:
                menu.readTable(stream);
                break;
            case 7:
                menu.readMonsters(stream);
                break;
            case 8:
                menu.readBoxes(stream);
                break;
            case 9:
                menu.readBlocks(stream);
                break;
            case 10:
                menu.readTracks(stream);
                break;
            case 23:
                menu.readGameData(stream);
                break;
            case 24:
                menu.readLists(stream);
                break;
            case 25:
                menu.readPlayers(stream);
                break;
        }
    }

    /**
     * pauseItems and mainItems hold menu item codes, not indexes. With vibrationSupported on, item 2
     * (settings) is added to both menus. Activation switches on the code, so the order here is the
     * order on screen.
     */
    private void initMenus() {
        if (!GameCanvas.vibrationSupported) {
            pauseItems = new byte[]{1, 6, 3, 7};
            mainItems = new byte[]{0, 1, 8, 3, 4, 5};
        } else {
            pauseItems = new byte[]{1, 6, 2, 3, 7};
            mainItems = new byte[]{0, 1, 8, 2, 3, 4, 5};
        }
        // The main menu gets only an item count, while the pause menu is laid out in a rectangle
        // from makeRect(0, 0) using the font height plus 2.
        mainMenu = new GridCursor();
        mainMenu.setItemCount(mainItems.length, 1);
        Rect rect = GameMain.makeRect(0, 0);
        pauseMenu = new GridCursor();
        pauseMenu.layout(rect, pauseItems.length, RenderUtil.fontHeight + 2, 5);
    }

    private void handleSettingsInput() {
        // Left or right toggles the setting only while toggleIndex is 0. Cancel saves the choice
        // into GameMain.vibrationOn and the save record, so leaving any other way drops the change.
        if (!GameCanvas.isPressed(GameCanvas.rightOrKey6Bits) && !GameCanvas.isPressed(GameCanvas.leftOrKey4Bits)) {
            if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
                GameMain.vibrationOn = vibrationOn;
                GameMain.writeSave();
                handleSelect();
            }
        } else if (toggleIndex == 0) {
            // setVibration plays a vibration when turning on, giving feedback on the new choice.
            setVibration(!vibrationOn);
        }
    }

    /**
     * fromPauseMenu is true when the page was opened from the pause menu, so closing returns to
     * play (state 8) and not to the main menu.
     */
    private void handleSelect() {
        if (fromPauseMenu) {
            // State 8 is gameplay, so closing returns to the running stage.
            setState((byte) 8);
        } else {
            returnToMain();
        }
    }

    /**
     * Only the on direction calls vibrate(500); turning off just stores the value.
     */
    private void setVibration(boolean on) {
        if (on) {
            MainMidlet.getInstance().vibrate(500);
        }
        vibrationOn = on;
    }

    private void drawSettings(Graphics graphics) {
        RenderUtil.fillBackground(graphics, 1517114);
        int x = GameCanvas.centerX;
        int titleY = 10;
        // Size class 3 moves the title down from y 10 to y 20.
        if (GameCanvas.sizeIndex == 3) {
            titleY = 20;
        }
        graphics.setColor(9483775);
        graphics.drawString("设置", x, titleY, 17);
        int labelX = x;
        int labelY = GameCanvas.centerY - 20;
        // The off and on labels sit 18 px left and right of centre, and the arrow buttons 42 px
        // out on the row 10 px lower.
        int offX = x - 18;
        int onX = x + 18;
        int rowY = GameCanvas.centerY + 20;
        int leftBtnX = x - 42;
        int rightBtnX = x + 42;
        int btnY = rowY + 10;
        graphics.setColor(14259797);
        graphics.drawString(GameMain.optionLabels[1], labelX, labelY, 17);
        // The current choice is drawn in the highlight colour and the other option in the dim one.
        if (vibrationOn) {
            graphics.setColor(15100779);
            graphics.drawString("开", onX, rowY, 17);
            graphics.setColor(418656);
            graphics.drawString("关", offX, rowY, 17);
        } else {
            graphics.setColor(418656);
            graphics.drawString("开", onX, rowY, 17);
            graphics.setColor(15100779);
            graphics.drawString("关", offX, rowY, 17);
        }
        drawMenuButtons(graphics, leftBtnX, rightBtnX, btnY);
        drawSoftKeys(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Text area below the title and above the soft keys. Example: a 240x320 screen with font
     * height 16 gives x 10, y 21, width 220, height 320 - 32 - 10 = 278.
     */
    private Rect menuRect() {
        int x = 10;
        int y = RenderUtil.fontHeight + 5;
        int width = GameCanvas.screenWidth - 20;
        int height = GameCanvas.screenHeight - RenderUtil.fontHeight * 2 - 10;
        return new Rect(x, y, width, height);
    }

    private void handleHelpInput() {
        // The text keeps scrolling every frame whether or not a page key is pressed.
        menu.scrollMessage();
        if (GameCanvas.isPressed(GameCanvas.leftOrKey4Bits)) {
            // Paging stops at the first and last page, so pageIndex stays within 0 to
            // helpTexts.length - 1.
            if (pageIndex > 0) {
                pageIndex--;
                GameMain.showTextBlock(GameMain.helpTexts[pageIndex], menuRect());
            }
        } else if (GameCanvas.isPressed(GameCanvas.rightOrKey6Bits)) {
            int pageCount = helpPageCount();
            if (pageIndex < pageCount - 1) {
                pageIndex++;
                GameMain.showTextBlock(GameMain.helpTexts[pageIndex], menuRect());
            }
        }
        // Cancel is tested separately from paging, so a page turn and a close can both be handled
        // in the same frame.
        if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
            handleSelect();
        }
    }

    private void drawHelp(Graphics graphics) {
        RenderUtil.fillBackground(graphics, 1517114);
        int x = GameCanvas.centerX;
        int y = GameCanvas.screenHeight - 3;
        graphics.setColor(9483775);
        graphics.drawString("帮助", x, 0, 17);
        menu.paintMessage(graphics);
        int count = helpPageCount();
        // Example: with 3 pages and pageIndex 0 this draws "1/3" with only the next arrow, and at
        // pageIndex 2 "3/3" with only the previous arrow.
        String pageText = (pageIndex + 1) + "/" + count;
        graphics.setColor(16776960);
        // Anchor 33 is HCENTER|BOTTOM, so the counter sits 3 px above the screen bottom.
        graphics.drawString(pageText, x, y, 33);
        int showPrev = pageIndex == 0 ? 0 : 1;
        int showNext = pageIndex == count - 1 ? 0 : 1;
        int arrowY = y - RenderUtil.fontHeight / 2;
        if (showPrev != 0) {
            // Frame 2 is drawn left of centre for previous and frame 0 right of centre for next,
            // each arrowWidth + 5 px from the centre.
            arrowSprite.drawFrame(graphics, 0, 2, GameCanvas.centerX - RenderUtil.arrowWidth - 5, arrowY);
        }
        if (showNext != 0) {
            arrowSprite.drawFrame(graphics, 0, 0, GameCanvas.centerX + RenderUtil.arrowWidth + 5, arrowY);
        }
        drawSoftKeys(graphics, (byte) 2, (byte) 4);
    }

    private int helpPageCount() {
        return GameMain.helpTexts.length;
    }

    private void drawAbout(Graphics graphics) {
        RenderUtil.fillBackground(graphics, 1517114);
        graphics.setColor(14147102);
        graphics.drawString("关于", GameCanvas.centerX, 0, 17);
        menu.paintMessage(graphics);
        drawSoftKeys(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Drops the web view and the menu frame and background sprites when play starts;
     * loadMainAssets rebuilds the two sprites, so it must run again before drawMainMenu is used.
     */
    public void enterGame() {
        setState((byte) 8);
        webView = null;
        menuFrameSprite = null;
        backgroundSprite = null;
    }

    /**
     * Opening the pause menu puts its cursor back at the start and clears pendingRestart.
     */
    public void pauseGame() {
        menuOpen = true;
        pauseMenu.reset();
        pendingRestart = false;
    }

    public void handlePauseMenuInput() {
        if (GameCanvas.isPressed(GameCanvas.downOrKey8Bits)) {
            // Up and down are ignored while a confirmation is showing, so the cursor cannot move
            // under the dialog.
            if (!confirmMainMenu && !confirmRestart) {
                pauseMenu.next();
            }
        } else if (GameCanvas.isPressed(GameCanvas.upOrKey2Bits)) {
            if (!confirmMainMenu && !confirmRestart) {
                pauseMenu.previous();
            }
        } else if (GameCanvas.isPressed(GameCanvas.fireOrKey5Bits)) {
            // Fire runs the confirmed action and clears its flag; with no confirmation pending it
            // activates the item under the cursor.
            if (confirmMainMenu) {
                menu.quitToMainMenu();
                confirmMainMenu = false;
            } else if (confirmRestart) {
                menu.retryStage();
                menuOpen = false;
                confirmRestart = false;
            } else {
                activatePauseItem();
            }
        } else if (GameCanvas.isPressed(GameCanvas.softRightOrMidBits)) {
            // Cancel with no confirmation closes the pause menu and resumes; with one pending it
            // only dismisses the question and the menu stays open.
            if (!confirmMainMenu && !confirmRestart) {
                menuOpen = false;
                menu.returnToMap();
            } else {
                confirmMainMenu = false;
                confirmRestart = false;
            }
        }
    }

    public void activatePauseItem() {
        // The cursor indexes pauseItems, and the switch is on the stored item code, not on the
        // position.
        int index = pauseMenu.cursor;
        switch (pauseItems[index]) {
            case 1:
                menu.returnToMap();
                menuOpen = false;
                break;
            case 2:
                openSettings(true);
                break;
            case 3:
                openHelp(true);
                break;
            case 6:
                // Items 6 and 7 only raise a question; the restart or quit happens on the next
                // fire in handlePauseMenuInput.
                confirmRestart = true;
                GameMain.showMessage("确定要重新开始游戏吗？");
                break;
            case 7:
                confirmMainMenu = true;
                GameMain.showMessage("确定返回主菜单吗？");
                break;
        }
    }

    public void drawPauseMenu(Graphics graphics) {
        RenderUtil.applyFont(graphics);
        // The dialog is drawn after the items and cursor arrows so it covers them, and the soft
        // keys go on top of everything.
        GameMain.drawRange(graphics, pauseMenu, pauseItems);
        drawMenuItems(graphics, pauseMenu);
        if (confirmMainMenu || confirmRestart) {
            menu.paintDialog(graphics);
        }
        drawSoftKeys(graphics, (byte) 1, (byte) 1);
        drawSoftKeys(graphics, (byte) 2, (byte) 4);
    }

    /**
     * Frame 0 goes at the first x and frame 2 at the second; callers choose which side each frame
     * lands on by the order of the arguments.
     */
    public void drawMenuButtons(Graphics graphics, int leftX, int rightX, int y) {
        arrowSprite.drawFrame(graphics, 0, 0, leftX, y);
        arrowSprite.drawFrame(graphics, 0, 2, rightX, y);
    }

    // Loads one resource group every few steps so the progress display can advance.
    private void advanceLoading() {
        if (loadStep != 100) {
            if (loadStep <= 60) {
                // Once step 60 sets tablesLoaded, the loads for steps 25 to 55 are skipped on any
                // later pass through state 4, because setState(4) resets only loadStep and not
                // tablesLoaded.
                if (!tablesLoaded) {
                    switch (loadStep) {
                        case 25:
                            Skill.loadKeys();
                            menu.initTextBlocks();
                            break;
                        case 35:
                            loadResource("/r15", "bossType.std", (byte) 10);
                            loadResource("/r15", "enemyType.std", (byte) 4);
                            loadResource("/r15", "enemyData.std", (byte) 5);
                            break;
                        case 45:
                            loadResource("/r15", "enemyGroup.std", (byte) 6);
                            loadResource("/r15", "enemyFactory.std", (byte) 7);
                            break;
                        case 50:
                            loadResource("/r15", "propType.std", (byte) 8);
                            loadResource("/r15", "package.std", (byte) 9);
                            break;
                        case 55:
                            // The menu text sprite is built only on the first pass and is not
                            // cleared by enterGame, so later passes reuse it.
                            byte[][] bs = RenderUtil.openPackage("/r1", false).readEntries(new String[]{"menu.png", "menu.sprite"});
                            Image image = RenderUtil.createImage(bs[0]);
                            SpriteData spriteData = new SpriteData(bs[1]);
                            menuTextSprite = new AnimatedSprite(image, spriteData);
                            break;
                        case 60:
                            tablesLoaded = true;
                            break;
                    }
                }
            } else {
                // Steps above 60 run on every pass: 70 rebuilds the menu assets freed by enterGame
                // and 90 rebuilds both menus.
                switch (loadStep) {
                    case 70:
                        loadMainAssets();
                        break;
                    case 90:
                        initMenus();
                        break;
                }
            }
            loadStep += 5;
        } else {
            // mainMenu exists here because step 90 ran initMenus earlier in the same pass.
            setState((byte) 5);
            mainMenu.reset();
            GameMain.loadSave();
        }
    }

    public void handleMainInput() {
        // The main menu moves horizontally: right goes to the next item, left to the previous.
        if (GameCanvas.isPressed(GameCanvas.rightOrKey6Bits)) {
            mainMenu.next();
        } else if (GameCanvas.isPressed(GameCanvas.leftOrKey4Bits)) {
            mainMenu.previous();
        } else if (GameCanvas.isPressed(GameCanvas.fireOrKey5Bits)) {
            activateMainItem();
        }
    }

    /**
     * Only the selected item is drawn, using the frame of menuTextSprite whose number equals the
     * item code. Example: a 320 px tall screen with font height 16 gives y = 297, the frame sprite
     * at 287, and arrows at centerX + 28 and centerX - 28.
     */
    private void drawMainMenu(Graphics graphics) {
        backgroundSprite.draw(graphics, GameCanvas.centerX, GameCanvas.centerY);
        int w = 56;
        int x = GameCanvas.centerX - w / 2;
        int cursor = mainMenu.cursor;
        int y = GameCanvas.screenHeight - RenderUtil.fontHeight - 7;
        byte item = mainItems[cursor];
        menuFrameSprite.draw(graphics, GameCanvas.centerX, y - 10);
        menuTextSprite.drawFrame(graphics, item, 0, GameCanvas.centerX, y);
        drawMenuButtons(graphics, x + w, x, y);
    }

    public void drawMenuItems(Graphics graphics, GridCursor cursor) {
        int centerX = cursor.centerX;
        int offset = 42;
        // Arrows sit 42 px either side of the cursor's centre at the y that currentPosition
        // returns.
        drawMenuButtons(graphics, centerX - offset, centerX + offset, cursor.currentPosition());
    }

    public void activateMainItem() {
        int cursor = mainMenu.cursor;
        switch (mainItems[cursor]) {
            // New game asks for confirmation only when a save exists; continue shows a notice when
            // none exists.
            case 0:
                if (GameMain.savedFlag) {
                    setDialog((byte) 1);
                } else {
                    newGame();
                }
                break;
            case 1:
                if (!GameMain.savedFlag) {
                    setDialog((byte) 2);
                } else {
                    continueGame();
                }
                break;
            case 2:
                openSettings(false);
                break;
            case 3:
                openHelp(false);
                break;
            case 4:
                setState((byte) 11);
                break;
            case 5:
                // setState(33) runs openWebPage first, which creates webView if it is null, so
                // load() has an object to act on.
                setState((byte) 33);
                webView.load();
                break;
            case 8:
                // This item shows the web view without changing state, so the main menu stays the
                // active screen.
                openWebPage();
                webView.show();
                break;
        }
        // Clears key state so the fire press that chose the item is not handled again by the
        // screen just entered.
        GameCanvas.resetKeys();
    }

    private void continueGame() {
        // Resumes at the group and index stored in the save record.
        int stage = GameMain.savedGroup;
        int level = GameMain.savedIndex;
        menu.restartAt(stage, level);
    }

    private void newGame() {
        menu.restartAt(1, 1);
    }

    public void openSettings(boolean fromPauseMenu) {
        this.fromPauseMenu = fromPauseMenu;
        setState((byte) 9);
    }

    public void openHelp(boolean fromPauseMenu) {
        this.fromPauseMenu = fromPauseMenu;
        setState((byte) 10);
    }

    public void saveAndExit() {
        GameMain.writeSave();
        MainMidlet.getInstance().exit();
    }

    /**
     * Keys are cleared before the switch so the key that closed the previous screen does not also
     * act on the main menu.
     */
    public void returnToMain() {
        GameCanvas.resetKeys();
        setState((byte) 5);
    }

    /**
     * Only code 2 loads the image and places it at the screen bottom; splashState is stored for
     * any code.
     */
    private void setSplash(byte splash) {
        switch (splash) {
            case 2:
                loadSplash();
                splashY = (short) GameCanvas.screenHeight;
                break;
        }
        splashState = splash;
    }

    private void updateSplash() {
        switch (splashState) {
            case 2:
                updateSplashScroll();
                break;
        }
    }

    private void updateSplashScroll() {
        // The image rises 3 px per frame, 5 with down held and 1 with up held. Example: from y 320
        // to a limit of 160 it takes 54 frames at the normal speed, the last step landing at 158
        // and being clamped to 160.
        if (splashY > scrollLimit) {
            int delta = -3;
            if (GameCanvas.isActive(GameCanvas.downOrKey8Bits)) {
                delta -= 2;
            } else if (GameCanvas.isActive(GameCanvas.upOrKey2Bits)) {
                delta += 2;
            }
            splashY += delta;
            if (splashY <= scrollLimit) {
                splashY = scrollLimit;
            }
        } else if (GameCanvas.anyKeyPressed()) {
            logoImage = null;
            GameMain.getInstance().quitToMainMenu();
        }
    }

    private void loadSplash() {
        RenderUtil pack = RenderUtil.openPackage("/r0", false);
        // The entry is read on every call, but decoded only when no image is cached.
        byte[][] bs = pack.readEntries(new String[]{"logoEnd.png"});
        if (logoImage == null) {
            logoImage = RenderUtil.createImage(bs[0]);
        }
    }

    private void drawSplash(Graphics graphics) {
        switch (splashState) {
            case 2:
                RenderUtil.fillBackground(graphics, 16777215);
                int x = GameCanvas.centerX;
                short y = splashY;
                // Anchor 3 is HCENTER|VCENTER, so splashY is the image's vertical centre.
                graphics.drawImage(logoImage, x, y, 3);
                break;
        }
    }

    /**
     * Side 1 is the left soft key and side 2 the right. When softKeysSwapped is set the two sides
     * swap. Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT. An unknown side or label draws
     * nothing.
     */
    public void drawSoftKeys(Graphics graphics, byte side, byte label) {
        int x;
        int anchor;
        switch (side) {
            case 1:
                if (GameCanvas.softKeysSwapped) {
                    x = GameCanvas.screenWidth - 2;
                    anchor = 40;
                } else {
                    x = 2;
                    anchor = 36;
                }
                break;
            case 2:
                if (GameCanvas.softKeysSwapped) {
                    x = 2;
                    anchor = 36;
                } else {
                    x = GameCanvas.screenWidth - 2;
                    anchor = 40;
                }
                break;
            default:
                return;
        }
        // Labels are drawn 2 px in from the screen edge on the bottom line.
        int baseY = GameCanvas.screenHeight - 2;
        String text;
        switch (label) {
            case 1:
                text = "确定";
                break;
            case 2:
                text = "取消";
                break;
            case 3:
                text = "下一页";
                break;
            case 4:
                text = "返回";
                break;
            case 5:
                text = "确认";
                break;
            case 6:
                text = "重试";
                break;
            default:
                return;
        }
        graphics.setColor(16776960);
        graphics.drawString(text, x, baseY, anchor);
    }

    public void drawSoftIcons(Graphics graphics) {
        int x = 1;
        int rightX = GameCanvas.screenWidth - x;
        int y = GameCanvas.screenHeight - 3;
        graphics.setColor(16776960);
        // resizable picks which corner each icon goes to; anchors 36 and 40 are BOTTOM|LEFT and
        // BOTTOM|RIGHT.
        if (GameCanvas.resizable) {
            graphics.drawImage(leftIcon, x, y, 36);
            graphics.drawImage(rightIcon, rightX, y, 40);
        } else {
            graphics.drawImage(leftIcon, rightX, y, 40);
            graphics.drawImage(rightIcon, x, y, 36);
        }
    }

    public void loadMainAssets() {
        // All ten entries are read on every call; the bs indexes follow the order of this name
        // list.
        byte[][] bs = RenderUtil.openPackage("/r1", false).readEntries(new String[]{"ui12.png", "ui12.sprite", "ui24.png", "ui24.sprite", "uif10.png", "ui48.png", "ui49.png", "ui50.png", "mainMenuBg.png", "mainMenuBg.sprite"});
        Image image;
        SpriteData spriteData;
        // The frame sprite, the arrow sprite and the tile sheet group are each built only when
        // absent, while the background sprite below is rebuilt on every call.
        if (menuFrameSprite == null) {
            image = RenderUtil.createImage(bs[0]);
            spriteData = new SpriteData(bs[1]);
            menuFrameSprite = new AnimatedSprite(image, spriteData);
        }
        if (arrowSprite == null) {
            image = RenderUtil.createImage(bs[2]);
            spriteData = new SpriteData(bs[3]);
            arrowSprite = new AnimatedSprite(image, spriteData);
        }
        // The status icon and both soft icons are tied to the tile sheet check, so they are
        // recreated only after unloadAssets has cleared tileSheet.
        if (GameMain.tileSheet == null) {
            image = RenderUtil.createImage(bs[4]);
            GameMain.tileSheet = TileSheet.fromGridSize(image, 1, 10);
            menu.statusIcon = RenderUtil.createImage(bs[5]);
            rightIcon = RenderUtil.createImage(bs[6]);
            leftIcon = RenderUtil.createImage(bs[7]);
        }
        image = RenderUtil.createImage(bs[8]);
        spriteData = new SpriteData(bs[9]);
        backgroundSprite = new AnimatedSprite(image, spriteData);
    }

    /**
     * Clears the tile sheet, the icons and GameMain's background and scroll tiles; the menu
     * sprites stay, and the next loadMainAssets rebuilds the cleared tile sheet group.
     */
    public void unloadAssets() {
        leftIcon = null;
        rightIcon = null;
        GameMain.tileSheet = null;
        menu.statusIcon = null;
        menu.background = null;
        menu.scrollTiles = null;
    }

    /**
     * The view is created only once and then reused; its rectangle covers the full width and
     * leaves one font height free at the bottom of the screen.
     */
    private void openWebPage() {
        if (webView == null) {
            String url = "http://portal.example/cms/go/item";
            boolean z1 = false;
            Rect rect = new Rect();
            rect.x = 0;
            rect.width = GameCanvas.screenWidth;
            rect.y = 0;
            rect.height = GameCanvas.screenHeight - RenderUtil.fontHeight;
            webView = new WebView(rect, url);
            webView.init(GameCanvas.screenWidth, GameCanvas.screenHeight, z1, GameCanvas.softKeysSwapped);
        }
    }

    private void updateWebPage() {
        // Only reached in state 33, which setState enters after openWebPage has created the view.
        webView.update();
    }

    private void drawWebPage(Graphics graphics) {
        webView.draw(graphics);
    }

    public static boolean isFireKeyPressed() {
        return GameCanvas.isPressed(GameCanvas.fireOrKey5Bits);
    }

    public static boolean isCancelPressed() {
        return GameCanvas.isPressed(GameCanvas.softRightOrMidBits);
    }

    /**
     * Tests the combined mask of the right soft, fire and key 5 bits in one call.
     */
    public static boolean isNavPressed() {
        return GameCanvas.isPressed(GameCanvas.softRightBits | GameCanvas.fireBits | GameCanvas.key5Bits);
    }

    /**
     * Tests the combined mask of the left and middle soft key bits.
     */
    public static boolean isMenuKeyPressed() {
        return GameCanvas.isPressed(GameCanvas.softLeftBits | GameCanvas.softMidBits);
    }
}
