/*
 * Runs the game's whole screen as one canvas driven by an integer state machine. A thread repaints
 * about every 50 ms, and paintGame dispatches on state to an update step followed by a draw step;
 * the draw is skipped when the update switched states. changeScene leaves the old state, freeing
 * its images and windows, and then sets up the new one. During play, 80 actor shells move between
 * a free list and an active list threaded through parallel index arrays; updateActors activates
 * the actors whose map area meets the camera and retires the rest, and drawGame draws them sorted
 * by layer. Scene changes pass through the loading state, which waits for advanceLoad to reach
 * step 100 and then, by loadMode, starts a new game, applies a save or moves the hero into the new
 * scene and restores stored actor states.
 */
package game;

import com.letang.framework.plugin.cz.LTCharge;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Entity;
import unnamed.TextRenderer;
import unnamed.CMenuLogo;
import unnamed.Camera;
import unnamed.FontMetrics;
import unnamed.GameDataLoader;
import unnamed.EnemyEntity;
import unnamed.HeroScene;
import unnamed.ImageSprite;
import unnamed.InputState;
import unnamed.Npc;
import unnamed.ScreenEffects;
import unnamed.DataRecord;
import unnamed.QuestList;
import unnamed.ResourceLoader;
import unnamed.SaveStore;
import unnamed.Script;
import unnamed.SoundPlayer;
import unnamed.Frame;
import unnamed.TextConstants;
import unnamed.TileMap;
import unnamed.TileRenderer;
import unnamed.UiForm;

public class CGame extends FullCanvas implements Runnable {
    /**
     * Percent shown on the loading bar. It rises by one per frame in the loading state and is
     * capped at 100, so a load stays on screen for at least 100 frames (about five seconds at 50
     * ms per frame) even when the loader finishes sooner.
     */
    private static int loadProgress;
    private static Image loadCornerImage;
    private static boolean questAcceptedNotice;
    /**
     * Per-frame camera pan step in 8-bit fixed point (256 is one pixel), split from panSpeed by
     * the angle to the pan target when the pan state is entered.
     */
    private static int panStepX;
    private static boolean questDoneNotice;
    private static int panStepY;
    private static boolean showAcceptText;
    /**
     * Camera centre during a pan, in the same 8-bit fixed point; updatePan adds the steps each
     * frame and hands the integer pixel part to Camera.setViewCenter.
     */
    private static int panX;
    private static Image upImage;
    private static boolean showFinishText;
    private static int panY;
    private static Image downImage;
    private static boolean showRewardText;
    /**
     * Frames left in the current pan. When it reaches 0, updatePan hands control back to the
     * script-run state 16.
     */
    private static int panSteps;
    private static Image leftImage;
    private static Image rightImage;
    /**
     * Page count of the paged text. The about screen recomputes it on each draw as (lines - 1) / 4
     * + 1, because four lines fit on a page.
     */
    private static int pageCount;
    private static Image rightJumpImage;
    /**
     * Set when main menu entry 0 is chosen while a save record exists. While it is set, the menu
     * answers only the confirm and back masks, and confirming deletes the save stores before the
     * story starts.
     */
    private static boolean confirmOverwrite;
    private static Image leftJumpImage;
    /**
     * Top-left corner of the pause menu window, set when state 7 is entered. pointerPressed
     * hit-tests the rows with the same values the drawing code uses, so both must change together.
     */
    private static int pauseMenuX;
    private static Image attackImage;
    private static int pauseMenuY;
    private static Image skillImage;
    /**
     * Colour a dialog page starts with. updateDialog copies savedColor into it when paging, so a
     * colour style set by a sign on one page carries over to the next.
     */
    private static int dialogColor;
    private static Image noticeImage;
    /**
     * Last colour the dialog drawer used, also used as scratch to restore the colour after an
     * outline has been drawn.
     */
    private static int savedColor;
    private static Image noticeImageAlt;
    /**
     * Start of the character range of the dialog or choice text shown on the current page. The
     * drawers cut textEnd back to where the page fills up, and paging moves textStart to that
     * point.
     */
    private static int textStart;
    private static Image shopImage;
    private static int textEnd;
    private static Image mapImage;
    /**
     * Frame count for the auto-advancing dialog type 2. After 18 frames (about 0.9 s) it injects
     * the confirm bit 0x4000 as if the key had been pressed.
     */
    private static int autoTicks;
    /**
     * Last key code seen by keyPressed, reset to 0 on release. pointerDragged compares against it
     * so that holding an on-screen left or right arrow does not clear the input on every drag
     * event.
     */
    private static int lastKeyCode;
    /**
     * Head slot of the free actor list, or -1 once all 80 shells are in use.
     */
    private static int freeHead;
    /**
     * Hero position and facing to apply when a scene change loads in mode 2, stored by
     * saveAndReload before the load begins.
     */
    private static int pendingX;
    private static int pendingY;
    private static int pendingDir;
    /**
     * Cycles 0 to 5 so the two notice images alternate every three frames.
     */
    private static int blinkTick;
    /**
     * Index into the loader's choice tables for the choice state. The chosen option is written
     * back to GameDataLoader.choiceStates under the same index.
     */
    public static byte choiceId;
    /**
     * Current screen state dispatched by paintGame. Set it through changeScene so that the leave
     * and enter steps for the states run.
     */
    public static int state;
    public static LTCharge charge;
    public static DirectGraphics directGraphics;
    private static QuestList questList;
    private static CGame instance;
    private static Font boxFont;
    public static Graphics screen;
    public static Image backgroundImage;
    public static HeroScene player;
    public static TileRenderer mapRenderer;
    private static ImageSprite menuSprite;
    public static Entity scriptActor;
    public static short dialogType;
    /**
     * Per actor id, the bit mask of 512-unit map cells its bounds cover. initActors builds it with
     * regionMask when a scene starts, and updateActors tests it against the camera's mask.
     */
    public static long[] actorRegions;
    public static String[] choiceOptions;
    private static Image[] hudImages;
    private static int questScroll;
    private static int questCursor;
    private static int confirmChoice;
    private static int questTextY;
    /**
     * What the loading state does once loading ends: 0 starts a fresh game, 1 applies the loaded
     * save, 2 places the hero at the pending position from saveAndReload.
     */
    private static byte loadMode;
    /**
     * State that was active before the last changeScene. Back actions on several screens return to
     * it.
     */
    public static int previousState;
    private static String dialogText;
    private static Graphics logoGraphics;
    public static Image yesImage;
    private static Entity speaker;
    public static short speakerId;
    private static int[] dialogRect;
    private static String[] textLines;
    /**
     * Maps an actor id to its shell slot, or -1 while the actor is inactive. activateActor and
     * deactivateActor keep it in step with the two lists.
     */
    public static short[] actorSlots;
    /**
     * Number of choice rows drawn at once. The choice state sets it equal to the option count, so
     * with the current code the choice scroll offset stays at 0.
     */
    private static byte visibleOptions;
    private static String choiceText;
    public static Image noImage;
    private static ImageSprite portrait;
    /**
     * 0 places the dialog portrait on the left at x 32; 1 places it on the right at x 368, where
     * it is drawn with direction -1 and a jittering arrow.
     */
    public static short portraitSide;
    private static int[] choiceRect;
    private static short[] dialogSigns;
    private static byte optionCount;
    /**
     * Portrait action for the next dialog; -1 means the dialog shows no portrait.
     */
    public static short portraitAction;
    /**
     * Animation ids the current scene needs, resolved at load step 25 and loaded at step 59.
     */
    private static int[] sceneAnimationIds;
    private static short[] choiceSigns;
    private static byte optionScroll;
    /**
     * Pan target in the same 8-bit fixed point as panX.
     */
    public static int panTargetX;
    public static Image backMenuImage;
    public static short dialogIndex;
    private static int[] previousAnimations;
    public static int panTargetY;
    public static Image diamondImage;
    public static int spareValue;
    public static Image onImage;
    /**
     * Row picked in the choice state; written to choiceStates when confirmed.
     */
    public static int selectedOption;
    public static Image offImage;
    public static Image heroineImage;
    /**
     * Head slot of the active actor list, or -1 when it is empty. Newly activated actors are
     * pushed on the front.
     */
    public static int activeHead;
    public static Image heroImage;
    /**
     * Cursor for walking the active list. Walkers read the next slot before updating an actor, so
     * an actor may deactivate itself mid-walk. drawGame reuses it to walk the draw list.
     */
    public static int nextActive;
    public static Image lockedImage;
    /**
     * Keyframe script group now playing, or -1 when none. scriptStep counts frames into the group
     * (-1 before its first frame), and scriptTick grows by three ticks per step.
     */
    public static int scriptGroup;
    private static Image currentLogo;
    public static int scriptStep;
    private static Image logoImage;
    public static int scriptTick;
    private static Image logoBuffer;
    /**
     * Actor id whose shell is killed when the script ends.
     */
    public static int scriptOwner;
    private static Image waveImage;
    /**
     * 1-based index into QuestList.lists for the quest screen.
     */
    public static int questGiver;
    private static Image titleImage;
    /**
     * Frames spent on the logo screen. The title appears from 30 and the screen moves on after 60;
     * a missing image pushes it forward 30 at a time.
     */
    private static int logoTimer;
    private static Image yesFocusImage;
    private static int waveWidth;
    private static Image noFocusImage;
    private static int waveHeight;
    private static Image backImage;
    private static Image musicImage;
    private static int waveOffset;
    private static Image aboutImage;
    private static Image helpImage;
    /**
     * Set when continuing finds no save record. The menu then only waits for the back mask to
     * clear it.
     */
    private static boolean noSaveNotice;
    private static Image linkImage;
    /**
     * Cursor shared by the main, pause and music menus. changeScene resets it for the menu being
     * entered.
     */
    private static int menuIndex;
    private static Image closeImage;
    private static Image loadScreenImage;
    /**
     * When set, a mode 2 load ends in the script-run state instead of play. saveAndReload sets it.
     */
    private static boolean resumeScript;
    /**
     * Progress of advanceLoad from 0 upward. Work happens at a few step values, and the other
     * steps only count toward 100.
     */
    private static int loadStep;
    private static Image loadBarImage;
    private static boolean confirmAccept;
    public static boolean reservedFlag = false;
    public static GameService service = GameService.getInstance();
    public static GameDataLoader gameData = GameDataLoader.getInstance();
    /**
     * Reused counter. It holds milliseconds left while the countdown runs in play, frames on the
     * main menu, and the scroll position while the story plays.
     */
    public static int timer = 0;
    public static boolean countdown = false;
    public static boolean countdownPaused = false;
    public static final short[] MENU_BUTTON_STATES = {1, 2, 3, 4, 5, 7};
    /**
     * Logo wave phase, 0 to 11, one twelfth of a sine cycle per frame.
     */
    private static int wavePhase = 0;
    public static Image scrollBarImage = null;
    /**
     * When 1, the next main menu frame skips input handling, so the cursor moves at most once
     * every two frames.
     */
    private static int menuLocked = 0;
    private static boolean hasSave = false;
    /**
     * A tap on a main menu button sets this. paintGame then highlights the button for touchDelay
     * frames (8, about 0.4 s) before firing key code 5, so the tap acts like a press.
     */
    private static boolean menuTouched = false;
    private static int touchDelay = 8;
    // One entry per form-24 button (cells 2-9), in the order of the menu actions.
    private static String[] mainMenuItems = {"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9", "\u5173\u4e8e",
            "\u8bbe\u7f6e", "\u9000\u51fa", "\u8054\u7f511", "\u8054\u7f512"};
    private static String[] pauseMenuItems = {"\u7ee7\u7eed\u6e38\u620f", "\u968f\u8eab\u5546\u5e97", "\u8d2d\u4e70\u91d1\u5e01",
            "\u53cc\u500d\u7ecf\u9a8c"};
    private static String noSaveText = GameTexts.noSave;
    private static boolean storyPlaying = false;
    /**
     * Scroll distance of the story text: wrapped lines times line height plus 100. The story ends
     * once timer passes this value minus 20.
     */
    private static int storyLength = 0;
    public static boolean gameCleared = false;
    /**
     * Pan speed in 8-bit fixed point per frame; 1280 is 5 pixels per frame. Values at or below 0
     * are replaced by 1280 when a pan starts.
     */
    public static int panSpeed = 1280;
    /**
     * Set when scene 3 finishes loading, after the hero has been put into action 17.
     */
    public static boolean tutorialScene = false;
    /**
     * Tip shown on the loading screen, picked in changeScene.
     */
    private static int tipIndex;
    private static int page;
    private static Image manImage;
    private static Image womanImage;
    /**
     * Touch highlight flags. pointerDragged sets the direction ones, pointerReleased clears them
     * all, and drawGame draws the pressed image for each flag that is set.
     */
    public static boolean attackPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean leftJumpPressed;
    public static boolean rightJumpPressed;
    public static boolean skill2Pressed;
    public static boolean skill1Pressed;
    public static boolean skill3Pressed;
    public static boolean skill4Pressed;
    private static ImageSprite hudSprite;
    /**
     * The frame loop runs while this is true. Clearing it ends run(), which then destroys the app.
     */
    public static boolean running;
    /**
     * Scene loaded before the current one. Load step 1 unloads the animations listed for it.
     */
    private static int previousScene;
    /**
     * Index into sceneNames and the per-scene data; it also selects the music track.
     */
    public static int sceneId;
    /**
     * Pool of 80 actor shells. After initActors, slot 0 holds the hero.
     */
    public static Entity[] actors;
    /**
     * nextLinks and prevLinks thread the shells into two doubly linked lists, free and active, by
     * slot index; -1 ends a list. The arrays and the pool must keep the same size.
     */
    public static int[] nextLinks;
    private static int[] prevLinks;
    /**
     * Singly linked draw list sorted by layer, rebuilt by drawGame every frame.
     */
    private static int[] drawLinks;
    /**
     * Class id for the next forced activation with a negative actor id. setPendingClass fills it
     * and activateActor clears it once used.
     */
    private static int pendingClass;
    /**
     * When set, drawGame overlays the minimap in scenes 2 and up.
     */
    public static boolean mapOverlay;
    private static String[] sceneNames;
    /**
     * Asks the map renderer to redraw the whole view on the next dirty-region update. It is set on
     * state changes and cleared after one world update.
     */
    private static boolean fullRefresh;
    /**
     * Stored values of persistent actors, keyed by the decimal string of the packed int built in
     * putSavedState.
     */
    public static Hashtable savedStates;
    private static Image smallDigits;
    private static Image goldDigits;
    private static Image goldImage;
    private static Image arrowImage;
    public static boolean paused;
    private static Image pauseImage;
    /**
     * -1 until the first drag, so the first drag event gets a zero delta.
     */
    private static int lastDragX;
    private static int lastDragY;
    /**
     * Touch rectangles; hitTest hands the first four values of a row to IoUtil.contains.
     */
    private static final short[][] touchRects;
    private static int[] questPopupRect;
    private static int[] questDetailRect;
    private static int[] questListRect;
    private static String acceptPrompt;
    /**
     * Overlay message state. paint checks it before the game; showMessage fills it and hideMessage
     * clears it.
     */
    private static boolean messageShown;
    private static String messageText;
    private static byte messageType;
    /**
     * Frames a type 1 message has been shown, counted only in state 4; it hides after 30.
     */
    private static byte messageTicks;
    private static short[] messageRect;
    private static boolean messageHeld;
    private static String overwritePrompt;
    private static Image storyImage;
    private static String storyText;
    /**
     * Story overlay fade: 1 lowers alpha by 5 per frame, 2 raises it by 5, -1 stops.
     */
    private static byte fadeMode;
    private static short fadeAlpha;
    /**
     * Latest multi-touch positions from getCurrentPointer, used to press the remaining pointer
     * again when the second one lifts.
     */
    private int[] pointerXs;
    private int[] pointerYs;
    private int pointerCount = 0;

    static {
        String[] hints = {"\u5728\u8df3\u8dc3\u8fc7\u7a0b\u4e2d\u518d\u6309\u4e00\u6b21\u8df3\u8dc3\u952e\u4e3a\u4e8c\u6bb5\u8df3\u3002",
                "\u6b66\u5668,\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
                "\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002",
                "\u5b9d\u77f3\u6253\u9020\u6709\u4e00\u5b9a\u5f97\u6210\u529f\u7387\uff0c\u6210\u529f\u7684\u8bdd\u6bcf\u5347\u4e00\u7ea7\u4f1a\u6709\u975e\u5e38\u53ef\u89c2\u7684\u5c5e\u6027\u52a0\u6210\u3002",
                "\u5feb\u6377\u952e\u4f7f\u7528\u7684\u7269\u54c1\u662f\u7269\u54c1\u680f\u53ea\u52a0\u751f\u547d\u6216\u6cd5\u529b\u7684\u7269\u54c1\u3002",
                "\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
                "\u6b66\u5668,\u9632\u5177\uff0c\u9970\u54c1\u53ef\u4ee5\u901a\u8fc7\u6253\u9020\u754c\u9762\u5229\u7528\u76f8\u5e94\u7684\u5b9d\u77f3\u63d0\u9ad8\u7269\u54c1\u7b49\u7ea7\uff0c\u8bb0\u4f4f\u53ea\u6709\u7a7f\u5728\u8eab\u4e0a\u7684\u88c5\u5907\uff0c\u624d\u53ef\u4ee5\u6253\u9020\u3002",
                "\u63d0\u9ad8\u4f60\u7684\u6280\u80fd\u7b49\u7ea7\u624d\u80fd\u83b7\u5f97\u66f4\u9ad8\u7684\u6280\u80fd\u6740\u4f24\u529b\u3002",
                "\u5728\u602a\u7269\u8eab\u4e0a\u7206\u51fa\u7684\u7d20\u6750\u53ef\u4ee5\u5728\u57ce\u5185\u7684\u585e\u7ef4\u5c14\u5904\u5151\u6362\u91d1\u5e01\u3002",
                "\u66b4\u51fb\u53ef\u4ee5\u4ea7\u751f\u5f88\u9ad8\u7684\u653b\u51fb\u3002"};
        tipIndex = -1;
        page = 0;
        manImage = null;
        womanImage = null;
        attackPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        leftJumpPressed = false;
        rightJumpPressed = false;
        skill2Pressed = false;
        skill1Pressed = false;
        skill3Pressed = false;
        skill4Pressed = false;
        hudSprite = null;
        running = true;
        previousScene = -1;
        sceneId = -1;
        // Eighty shells: the pool and the three link arrays share this size, and initActors links
        // indices 0 to 79.
        actors = new Entity[80];
        nextLinks = new int[80];
        prevLinks = new int[80];
        drawLinks = new int[80];
        TileRenderer.initCache();
        pendingClass = -1;
        mapOverlay = false;
        sceneNames = new String[]{"\u5723 \u6bbf \u5916 \u56f4", "\u5723 \u6bbf \u8d70 \u5eca", "\u89c2 \u661f \u9053",
                "\u5929 \u7a7a \u4e4b \u57ce", "\u4ea1 \u9b42 \u5ce1 \u8c37", "\u5ce1 \u8c37 \u6df1 \u5904",
                "\u795e \u6bbf \u4e4b \u5dc5", "\u5931 \u843d \u795e \u6bbf", "\u9b54 \u57ce \u5165 \u53e3",
                "\u6b7b \u5bc2 \u9b54 \u57ce", "\u9b54 \u57ce \u5185 \u90e8", "\u9b54 \u57ce \u4e2d \u5fc3",
                "\u5c01 \u846c \u4e66 \u5e93", "\u4e66 \u5e93\u4e0a \u5c42", "\u4e66 \u5e93 \u4e0b \u5c42",
                "\u85cf \u4e66 \u9601", "\u6ce5 \u6cde \u6cbc \u6cfd", "\u6cbc \u6cfd \u6df1 \u5904",
                "\u6e38 \u9b42 \u5c71 \u811a", "\u6e38 \u9b42 \u5c71 \u8170", "\u5e7d \u9b42 \u5c71 \u9876",
                "\u5fb7 \u53e4 \u62c9 \u57ce"};
        fullRefresh = true;
        savedStates = new Hashtable<>();
        smallDigits = null;
        goldDigits = null;
        goldImage = null;
        arrowImage = null;
        paused = false;
        pauseImage = null;
        lastDragX = -1;
        lastDragY = -1;
        touchRects = new short[][]{{0, 295, 40, 320, 0}, {200, 295, 240, 320, 0}, {35, 248, 92, 266, 0},
                {80, 252, 158, 263, 0}, {152, 248, 197, 266, 0}, {100, 106, 139, 123, 0}, {98, 130, 142, 143, 1},
                {85, 296, 120, 311, 0}, {123, 297, 150, 314, 1}, {11, 94, 42, 210, 0}, {196, 94, 230, 210, 0}};
        // rectangles are stored as {unused, x, y, width, height}
        questPopupRect = new int[]{0, 125, 85, 150, 70};
        questDetailRect = new int[]{0, 4, 176, 392, 60};
        // The list box is centered on the 400x240 screen, 12 character widths wide and at least 48
        // high. With 16-pixel characters and lines: x = 104, width = 192, height = 56, y = 92.
        questListRect = new int[]{0, (400 - FontMetrics.charWidth * 12) / 2,
                120 - Math.max(FontMetrics.lineHeight * 3 + 8, 48) / 2, 400 - (400 - FontMetrics.charWidth * 12),
                Math.max(FontMetrics.lineHeight * 3 + 8, 48)};
        acceptPrompt = GameTexts.acceptQuestPrompt;
        messageShown = false;
        messageText = null;
        messageType = -1;
        messageTicks = 0;
        messageRect = new short[4];
        messageHeld = false;
        overwritePrompt = GameTexts.deleteWarning;
        storyImage = null;
        storyText = GameTexts.storyText;
        fadeMode = 0;
        fadeAlpha = 255;
    }

    /**
     * Loads the static game data and enters the logo state, and starts the frame thread last so
     * that run() sees a fully set-up canvas.
     */
    public CGame() {
        GameDataLoader.loadConfig();
        changeScene(0);
        Script.init();
        GameDataLoader.loadCss();
        GameDataLoader.loadChoices();
        new UiForm();
        new PurchaseDialog();
        CMenuLogo.init();
        // Reads the config and clear records at startup; the main menu reads them again before
        // continuing a game.
        SaveStore.loadRecord("CL_GAME_CF", 1);
        SaveStore.loadRecord("CL_GAME_CLEAR", 1);
        GameInfo.loadTexts();
        // Music stays off until the player answers the music prompt in state 22.
        SoundPlayer.enabled = false;
        instance = this;
        GameInfo.init();
        charge = LTCharge.getInstance();
        new Thread(this).start();
    }

    /**
     * Returns the current advanceLoad step; the loading state treats 100 or more as done.
     */
    static int getLoadStep() {
        return loadStep;
    }

    /**
     * Index 0 gives anchor 20, which is Graphics.TOP | Graphics.LEFT; other indexes read the
     * FontMetrics anchor table.
     */
    public static int getCellAnchor(int idx) {
        int value;
        switch (idx) {
            case 0:
                value = 20;
                break;
            default:
                value = FontMetrics.cellAnchors[idx];
                break;
        }
        return value;
    }

    // Draws text wrapped to the rectangle width; '|' forces a line break. Returns the y below the last line.
    private static int drawWrappedText(Graphics graphics, String text, int offsetY, int[] rect, int anchor) {
        String line = null;
        int lineWidth = 0;
        int x = rect[1];
        int y = rect[2];
        int maxWidth = rect[3];
        int bottom = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // The character's width is added before the break test. On overflow the loop steps i
            // back one and cuts the line before the character that did not fit, and that character
            // starts the next line with its width counted again.
            lineWidth += graphics.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '|') {
                line = text.substring(start, i);
                lineWidth = 0;
                start = i + 1;
            } else if (lineWidth > maxWidth) {
                i--;
                line = text.substring(start, i + 1);
                lineWidth = 0;
                start = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(start, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Each line is clipped to the rectangle, then the clip goes back to the full
                // 400x240 screen.
                graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
                graphics.drawString(line, x, y + offsetY, 20);
                // bottom is measured from y without offsetY, so the caller gets the top plus the
                // unscrolled height of the text whatever the scroll offset is.
                bottom = graphics.getFont().getHeight() + 2 + y;
                graphics.setClip(0, 0, 400, 240);
                line = null;
                y = bottom;
            }
        }
        return bottom;
    }

    // Moves the selection up or down, skipping null entries.
    private static int moveSelection(String[] items, int index) {
        // Mask 10 steps forward and mask 5 steps back. Forward wraps past the end (for 8 items, 7
        // goes to 0) and backward starts from the last item when at 0. The items array needs at
        // least one non-null entry for the skip loop to end.
        if (InputState.isPressed(10)) {
            for (index = (index + 1) % items.length; items[index] == null; index++, index %= items.length) {}
        } else if (InputState.isPressed(5)) {
            for (index = (index - 1 + items.length) % items.length; items[index] == null; index--, index %= items.length) {}
        }
        return index;
    }

    // Builds a bit mask of the 512-pixel map cells covered by the rectangle.
    private static long regionMask(short[] rect) {
        int left = 0;
        // Cells are numbered row by row as bit row * stride + col, where stride is the number of
        // cell columns, so the map must fit in 64 cells for the long to hold them.
        int maxCol = TileRenderer.tileMap.pixelWidth - 1 >> 9;
        int bottom = TileRenderer.tileMap.pixelHeight - 1 >> 9;
        // Right and bottom are clamped to the last map cell and left and top to 0, so a rectangle
        // partly off the map marks only the cells on it.
        int right = rect[2] >> 9;
        if (right > maxCol) {
            right = maxCol;
        }
        int rectBottom = rect[3] >> 9;
        if (rectBottom <= bottom) {
            bottom = rectBottom;
        }
        int row = rect[1] >> 9;
        if (row < 0) {
            row = 0;
        }
        int rectLeft = rect[0] >> 9;
        if (rectLeft >= 0) {
            left = rectLeft;
        }
        // Example on a 2048-wide map, so stride 4: rect {600, 100, 1100, 700} covers columns 1 to
        // 2 of rows 0 to 1, bits 1, 2, 5 and 6, giving mask 102.
        int stride = maxCol + 1;
        long mask = 0L;
        long rowBit = 1L << row * stride;
        for (; row <= bottom; row++) {
            for (int col = left; col <= right; col++) {
                mask |= rowBit << col;
            }
            rowBit <<= stride;
        }
        return mask;
    }

    /**
     * Builds a comma-separated reward summary: up to two stat rewards as label plus amount, then
     * an item and an equipment entry as name, "x", count. -32768 in a field means no reward there,
     * and a stat type outside the listed cases adds no text.
     */
    public static String getQuestRewardText(int questId) {
        DataRecord quest = DataRecord.records[questId];
        String text = "";
        if (quest.rewardTypeA != -32768) {
            switch (quest.rewardTypeA) {
                case 1:
                    text = new StringBuffer().append("").append("\u6700\u5927\u751f\u547d+").append(quest.rewardAmountA).toString();
                    break;
                case 3:
                    text = new StringBuffer().append("").append("\u6700\u5927\u9b54\u6cd5+").append(quest.rewardAmountA).toString();
                    break;
                case 4:
                    text = new StringBuffer().append("").append("\u653b\u51fb\u529b+").append(quest.rewardAmountA).toString();
                    break;
                case 5:
                    text = new StringBuffer().append("").append("\u9632\u5fa1\u529b+").append(quest.rewardAmountA).toString();
                    break;
                case 14:
                    text = new StringBuffer().append("").append("\u91d1\u94b1+").append(quest.rewardAmountA).toString();
                    break;
                case 19:
                    text = new StringBuffer().append("").append("\u7b49\u7ea7+").append(quest.rewardAmountA).toString();
                    break;
                case 35:
                    text = new StringBuffer().append("").append("\u7ecf\u9a8c\u503c+").append(quest.rewardAmountA).toString();
                    break;
                default:
                    break;
            }
        }
        if (quest.rewardTypeB != -32768) {
            // A comma is added only when an earlier part produced text, so a quest with only an
            // item reward gives just the item entry.
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            switch (quest.rewardTypeB) {
                case 1:
                    text = new StringBuffer().append(text).append("\u6700\u5927\u751f\u547d+").append(quest.rewardAmountB).toString();
                    break;
                case 3:
                    text = new StringBuffer().append(text).append("\u6700\u5927\u9b54\u6cd5+").append(quest.rewardAmountB).toString();
                    break;
                case 4:
                    text = new StringBuffer().append(text).append("\u653b\u51fb\u529b+").append(quest.rewardAmountB).toString();
                    break;
                case 5:
                    text = new StringBuffer().append(text).append("\u9632\u5fa1\u529b+").append(quest.rewardAmountB).toString();
                    break;
                case 14:
                    text = new StringBuffer().append(text).append("\u91d1\u94b1+").append(quest.rewardAmountB).toString();
                    break;
                case 19:
                    text = new StringBuffer().append(text).append("\u7b49\u7ea7+").append(quest.rewardAmountB).toString();
                    break;
                case 35:
                    text = new StringBuffer().append(text).append("\u7ecf\u9a8c\u503c+").append(quest.rewardAmountB).toString();
                    break;
                default:
                    break;
            }
        }
        if (quest.rewardItemId != -32768) {
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            // Equipment kind 1 is built for the item reward and kind 0 for the equipment reward,
            // and only their names are used.
            Equipment item = Equipment.create((short) 1, quest.rewardItemId);
            text = new StringBuffer().append(text).append(item.getName()).append("x").append(quest.rewardItemCount).toString();
        }
        if (quest.rewardEquipmentId != -32768) {
            if (text != "") {
                text = new StringBuffer().append(text).append(",").toString();
            }
            Equipment item = Equipment.create((short) 0, quest.rewardEquipmentId);
            text = new StringBuffer().append(text).append(item.getName()).append("x").append(quest.rewardEquipmentCount).toString();
        }
        return text;
    }

    /**
     * Picks the font for a text style from its second CSS value: 0, 1 and 2 select FontMetrics
     * fonts, and any other value the default font.
     */
    private static Font getSignFont(int style) {
        Font font;
        switch (GameDataLoader.cssValues[style][1]) {
            case 0:
                font = FontMetrics.defaultFont;
                break;
            case 1:
                font = FontMetrics.styleFont1;
                break;
            case 2:
                font = FontMetrics.styleFont2;
                break;
            default:
                font = FontMetrics.defaultFont;
                break;
        }
        return font;
    }

    // Moves the actor shell from the active list back to the free list.
    public static Entity deactivateActor(int slot) {
        int actorId = actors[slot].actorId;
        DebugFlags.check(actorId < 0 || actorSlots[actorId] >= 0,
                new StringBuffer().append("actor ").append(actorId).append(" has not been activated yet.").toString());
        Entity actor;
        // The shell leaves the active list only if expireIfGone agrees. Otherwise null is returned
        // and the actor stays active in its slot.
        if (actors[slot].expireIfGone()) {
            if (actorId >= 0) {
                actorSlots[actorId] = -1;
            }
            // Unlinks the slot from the active list, moving activeHead when it was first, then
            // pushes it on the front of the free list.
            if (prevLinks[slot] >= 0) {
                nextLinks[prevLinks[slot]] = nextLinks[slot];
            } else {
                activeHead = nextLinks[slot];
            }
            if (nextLinks[slot] >= 0) {
                prevLinks[nextLinks[slot]] = prevLinks[slot];
            }
            prevLinks[slot] = -1;
            nextLinks[slot] = freeHead;
            if (freeHead >= 0) {
                prevLinks[freeHead] = (short) slot;
            }
            freeHead = (short) slot;
            DebugFlags.activeCount--;
            if (DebugFlags.debug) {
                DebugFlags.log(new StringBuffer().append(" -- _active_actors_count ").append(DebugFlags.activeCount).toString());
            }
            actor = actors[slot];
        } else {
            actor = null;
        }
        return actor;
    }

    // Takes a free actor shell, creates the actor class for it and puts it on the active list.
    public static Entity activateActor(int actorId, boolean force) {
        DebugFlags.check(freeHead >= 0, "No available actor shells!");
        DebugFlags.check(actorId < 0 || actorSlots[actorId] < 0,
                new StringBuffer().append("actor #").append(actorId).append(" has been already activated.").toString());
        // freeHead is -1 when all 80 shells are in use. The check only logs this, and slot < 0
        // then yields null further down.
        short slot = (short) freeHead;
        create: {
            // A negative actor id only spawns when forced, and then takes its class from
            // pendingClass instead of the actor data.
            if (slot >= 0 && (actorId >= 0 || force)) {
                int classId;
                if (actorId >= 0) {
                    // Bit 2 in the actor's flag word blocks ordinary activation; a forced
                    // activation ignores it.
                    if ((GameDataLoader.actorData[GameDataLoader.actorDataIndex[actorId] + 2] & 2) != 0 && !force) {
                        break create;
                    }
                    short type = GameDataLoader.actorData[GameDataLoader.actorDataIndex[actorId]];
                    // The actor's type indexes itemArgs to give the class id.
                    classId = GameDataLoader.itemArgs[type];
                } else {
                    classId = pendingClass;
                }
                if (classId < 0) {
                    DebugFlags.log("ClassID \u4e0d\u5b58\u5728 ");
                } else {
                    // The class id picks the entity class. Some classes also get a minimap colour
                    // (0xFF4500, 0xFF00FF, 0xFF3737, 0xFFFF00). An id with no case keeps whatever
                    // object is already in the shell.
                    switch (classId) {
                        case 2:
                        case 3:
                        case 5:
                        case 6:
                        case 8:
                        case 13:
                        case 15:
                        case 16:
                            actors[slot] = new Npc();
                            break;
                        case 4:
                            actors[slot] = new EnemyEntity();
                            actors[slot].minimapColor = 16729344;
                            break;
                        case 12:
                            actors[slot] = new EnemyEntity();
                            actors[slot].minimapColor = 16711935;
                            break;
                        case 21:
                        case 22:
                            actors[slot] = new EnemyEntity();
                            actors[slot].minimapColor = 16725815;
                            break;
                        case 30:
                            actors[slot] = new Npc();
                            actors[slot].minimapColor = 16776960;
                            break;
                        case 100:
                            actors[slot] = new Npc();
                            break;
                        default:
                            break;
                    }
                    actors[slot].linkId = -1;
                    // pendingClass is single-use: it is cleared after one creation.
                    if (pendingClass >= 0) {
                        pendingClass = -1;
                    }
                }
            }
        }
        Entity actor;
        if (slot < 0) {
            actor = null;
        } else if (actors[slot].spawnAt(slot, actorId, force)) {
            if (actorId >= 0) {
                actorSlots[actorId] = slot;
            }
            // Pops the slot off the front of the free list, then pushes it on the front of the
            // active list.
            if ((freeHead = nextLinks[slot]) >= 0) {
                prevLinks[freeHead] = -1;
            }
            nextLinks[slot] = activeHead;
            if (activeHead >= 0) {
                prevLinks[activeHead] = slot;
            }
            activeHead = slot;
            DebugFlags.onActivate();
            actor = actors[slot];
        } else {
            actor = null;
        }
        return actor;
    }

    /**
     * Advances only the animations of the active actors, for states such as dialog and choice
     * where the world waits but sprites keep moving.
     */
    public static void tickActors() {
        for (int slot = activeHead; slot >= 0; slot = nextActive) {
            nextActive = nextLinks[slot];
            actors[slot].updateAnim();
        }
    }

    /**
     * Widths over 410 become 402. The box is centered on (200, 120): width 300 with three 16-pixel
     * lines gives a box 68 high at x 50, y 86. Type 1 hides itself after 30 frames of play; type 2
     * waits for any key.
     */
    public static void showMessage(byte type, String text, short width) {
        if (width > 410) {
            width = 402;
        }
        messageShown = true;
        messageText = text;
        messageType = type;
        messageTicks = 0;
        textLines = null;
        messageRect[0] = (short) (200 - width / 2);
        messageRect[2] = width;
        textLines = IoUtil.wrapText(text, FontMetrics.defaultFont, messageRect[2] - 12);
        messageRect[3] = (short) (textLines.length * FontMetrics.lineHeight + 20);
        messageRect[1] = (short) (120 - messageRect[3] / 2);
    }

    /**
     * Runs the leave step for the old state, then the enter step for the new one, and marks the
     * map for a full redraw. Code that keeps running after a call here must check state, as
     * paintGame does before drawing.
     */
    public static void changeScene(int newState) {
        previousState = state;
        logoTimer = 0;
        switch (previousState) {
            case 0:
                // Leaving the logo screen drops the logo images; loadLogo loads them again if
                // state 0 or 22 is entered.
                logoImage = null;
                currentLogo = null;
                waveImage = null;
                titleImage = null;
                break;
            case 2:
                releaseMenu();
                break;
            case 3:
                if (SoundPlayer.enabled) {
                    // Leaving the loading screen restarts music for the loaded scene. Scenes 0 to
                    // 2, 8 to 11 and 21 play track 1; 4, 5 and 16 to 20 track 2; 6, 7 and 12 to 15
                    // track 3; any other scene track 0. The same mapping is repeated in the menu,
                    // music and touch code, and each copy must change with it.
                    SoundPlayer.stop();
                    // pick the music track for the current scene
                    if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 8 && sceneId != 9 && sceneId != 10
                            && sceneId != 11 && sceneId != 21) {
                        if (sceneId != 4 && sceneId != 5 && sceneId != 16 && sceneId != 17 && sceneId != 18
                                && sceneId != 19 && sceneId != 20) {
                            if (sceneId != 6 && sceneId != 7 && sceneId != 12 && sceneId != 13 && sceneId != 14
                                    && sceneId != 15) {
                                SoundPlayer.play(0, -1);
                            } else {
                                SoundPlayer.play(3, -1);
                            }
                        } else {
                            SoundPlayer.play(2, -1);
                        }
                    } else {
                        SoundPlayer.play(1, -1);
                    }
                }
                // textLines held the loading tip and is reused by other screens.
                textLines = null;
                ScreenEffects.clearWindows();
                break;
            case 7:
                // Closing the pause menu restores its window.
                ScreenEffects.restoreWindow(ScreenEffects.mainPanel);
                break;
            case 10:
                textLines = null;
                break;
            case 14:
                InputState.clear();
                ScreenEffects.clearWindow(ScreenEffects.mainPanel);
                ScreenEffects.clearWindow(ScreenEffects.subPanel);
                break;
            case 15:
                if (speaker != null) {
                    speaker = null;
                }
                dialogText = null;
                dialogSigns = null;
                dialogRect = null;
                if (portrait != null) {
                    // The dialog portrait sprite is released when the dialog closes, so the next
                    // dialog builds a new one.
                    portrait.release();
                    portrait = null;
                }
                break;
            case 16:
                // Leaving the script-run state marks the script as not running.
                Script.running = false;
                InputState.clear();
                break;
            case 18:
                InputState.clear();
                ScreenEffects.clearWindow(ScreenEffects.mainPanel);
                ScreenEffects.clearWindow(ScreenEffects.subPanel);
                break;
            case 20:
                // Collects garbage after leaving state 20.
                System.gc();
                break;
            case 24:
                ResourceLoader.frames = GameDataLoader.items;
                break;
            default:
                break;
        }
        state = newState;
        switch (newState) {
            case 0:
                loadLogo();
                break;
            case 2:
                {
                    // Whether a save exists decides the starting cursor and whether a new game
                    // asks before overwriting.
                    hasSave = SaveStore.hasSaveRecord();
                    timer = 0;
                    countdownPaused = false;
                    countdown = false;
                    textLines = null;
                    linkImage = IoUtil.loadImage("dianx");
                    closeImage = IoUtil.loadImage("close");
                    storyImage = IoUtil.loadImage("s_s");
                    onImage = IoUtil.loadImage("kai");
                    offImage = IoUtil.loadImage("guan");
                    IoUtil.loadImage("yun");
                    // The cursor starts on entry 1 when a save exists, otherwise on entry 0.
                    menuIndex = hasSave ? 1 : 0;
                    scrollBarImage = IoUtil.loadImage("gundongtiao");
                    diamondImage = IoUtil.loadImage("zuanshi");
                    aboutImage = IoUtil.loadImage("about");
                    backMenuImage = IoUtil.loadImage("backmenu");
                    helpImage = IoUtil.loadImage("help");
                    // The pending slot and frame arrays are created once and reused each time the
                    // menu is entered.
                    if (GameDataLoader.pendingSlots == null || GameDataLoader.pendingItems == null) {
                        GameDataLoader.pendingSlots = new ResourceLoader[100];
                        GameDataLoader.pendingItems = new Frame[100];
                    }
                    // The menu sprite is loaded from res.bin again only after releaseMenu or play
                    // has cleared it.
                    if (menuSprite == null) {
                        ResourceLoader.load("/bin/res.bin", new int[]{0}, GameDataLoader.pendingSlots, GameDataLoader.pendingItems);
                        menuSprite = new ImageSprite(GameDataLoader.pendingSlots[0]);
                    }
                    menuSprite.setX(200);
                    menuSprite.setY(120);
                    menuSprite.setAnimIndex(0);
                    ResourceLoader.frames = GameDataLoader.pendingItems;
                    // The break statements below leave the switch once a track has started; the
                    // fullRefresh line after the switch still runs.
                    if (SoundPlayer.enabled) {
                        SoundPlayer.stop();
                        if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 8 && sceneId != 9 && sceneId != 10
                                && sceneId != 11 && sceneId != 21) {
                            if (sceneId != 4 && sceneId != 5 && sceneId != 16 && sceneId != 17 && sceneId != 18
                                    && sceneId != 19 && sceneId != 20) {
                                if (sceneId != 6 && sceneId != 7 && sceneId != 12 && sceneId != 13 && sceneId != 14
                                        && sceneId != 15) {
                                    SoundPlayer.play(0, -1);
                                    break;
                                }
                                SoundPlayer.play(3, -1);
                                break;
                            }
                            SoundPlayer.play(2, -1);
                            break;
                        }
                        SoundPlayer.play(1, -1);
                    }
                    break;
                }
            case 3:
                {
                    // the extra six values give a few tips more weight
                    int tip = IoUtil.random(0, GameTexts.tips.length - 1 + 6);
                    if (tip > GameTexts.tips.length - 1) {
                        switch (tip - GameTexts.tips.length) {
                            case 0:
                            case 1:
                                tipIndex = 1;
                                break;
                            case 2:
                            case 3:
                                tipIndex = 4;
                                break;
                            case 4:
                            case 5:
                                tipIndex = 7;
                                break;
                            default:
                                break;
                        }
                    } else {
                        tipIndex = tip;
                    }
                    textLines = null;
                    // The tip is wrapped to 340 pixels for the loading screen.
                    textLines = IoUtil.wrapText(GameTexts.tips[tipIndex], FontMetrics.defaultFont, 340);
                    // The HUD images are loaded on the first load and kept for later scenes.
                    if (hudImages == null) {
                        hudImages = new Image[4];
                    }
                    if (arrowImage == null) {
                        arrowImage = IoUtil.loadImage("xiaojiantou");
                    }
                    if (smallDigits == null) {
                        smallDigits = IoUtil.loadImage("smallnum");
                    }
                    if (goldImage == null) {
                        goldImage = IoUtil.loadImage("gold");
                    }
                    if (goldDigits == null) {
                        goldDigits = IoUtil.loadImage("goldnum");
                    }
                    if (hudImages[0] == null) {
                        hudImages[0] = IoUtil.loadImage("hp");
                    }
                    if (hudImages[1] == null) {
                        hudImages[1] = IoUtil.loadImage("mp");
                    }
                    if (hudImages[2] == null) {
                        hudImages[2] = IoUtil.loadImage("exp");
                    }
                    if (hudImages[3] == null) {
                        hudImages[3] = IoUtil.loadImage("ui");
                    }
                    if (manImage == null) {
                        manImage = IoUtil.loadImage("roleman");
                    }
                    if (womanImage == null) {
                        womanImage = IoUtil.loadImage("rolewomen");
                    }
                    // Loading restarts at step 0 and the LoaderThread is started; the loading
                    // state waits until loadStep reaches 100.
                    loadStep = 0;
                    loadProgress = 0;
                    loadScreenImage = IoUtil.loadImage("load");
                    loadBarImage = IoUtil.loadImage("load1");
                    loadCornerImage = IoUtil.loadImage("load2");
                    new LoaderThread().start();
                    break;
                }
            case 4:
                {
                    // Images for the play HUD and the on-screen controls are loaded here.
                    shopImage = IoUtil.loadImage("shop");
                    upImage = IoUtil.loadImage("up");
                    downImage = IoUtil.loadImage("down");
                    leftImage = IoUtil.loadImage("left");
                    rightImage = IoUtil.loadImage("right");
                    lockedImage = IoUtil.loadImage("locked");
                    rightJumpImage = IoUtil.loadImage("rightjump");
                    leftJumpImage = IoUtil.loadImage("leftjump");
                    attackImage = IoUtil.loadImage("att");
                    skillImage = IoUtil.loadImage("att1");
                    noticeImage = IoUtil.loadImage("lw");
                    noticeImageAlt = IoUtil.loadImage("lw1");
                    mapImage = IoUtil.loadImage("map");
                    heroineImage = IoUtil.loadImage("nvzhu");
                    heroImage = IoUtil.loadImage("nanzhu");
                    MenuController.charUpgradeMode = false;
                    MenuController.altPortrait = null;
                    MenuController.iconSprite = null;
                    HeroScene.doubleJumpUsed = false;
                    ResourceLoader.frames = GameDataLoader.items;
                    ResourceLoader.frames = GameDataLoader.items;
                    if (hudSprite == null) {
                        // The HUD sprite comes from animation slot 66 and is built only once.
                        hudSprite = new ImageSprite(GameDataLoader.slots[66]);
                    }
                    hudSprite.setAnimIndex(0);
                    hudSprite.setPosition(200, 120);
                    // Entering play drops the menu sprite and unloads the menu's resource entry 0.
                    menuSprite = null;
                    ResourceLoader.unloadResources(new int[]{0}, GameDataLoader.pendingSlots, GameDataLoader.pendingItems);
                    break;
                }
            case 7:
                menuIndex = 0;
                // With 16-pixel lines and four entries, each row takes 21 pixels, so pauseMenuY =
                // (240 - 84 - 20) / 2 = 68 and the window is 94 high.
                pauseMenuX = 140;
                pauseMenuY = (240 - pauseMenuItems.length * (FontMetrics.lineHeight + 5) - 20) / 2;
                ScreenEffects.mainPanel = ScreenEffects.addWindow(pauseMenuX, pauseMenuY, 120,
                        pauseMenuItems.length * (FontMetrics.lineHeight + 5) + 10, 1, -1879048192, 3);
                break;
            case 9:
                page = 0;
                textLines = null;
                textLines = IoUtil.wrapText(GameInfo.helpText[0], FontMetrics.defaultFont, 380);
                break;
            case 10:
                page = 0;
                textLines = null;
                textLines = IoUtil.wrapText(GameInfo.aboutText[0], FontMetrics.defaultFont, 380);
                break;
            case 14:
                InputState.clear();
                // questGiver is 1-based, so giver 1 opens list 0.
                questList = QuestList.lists[questGiver - 1];
                questScroll = 0;
                questCursor = 0;
                ScreenEffects.mainPanel = ScreenEffects.addWindow(questDetailRect[1], questDetailRect[2], questDetailRect[3],
                        questDetailRect[4], 6, ScreenEffects.defaultColor, 3);
                // The detail text starts one box height down and scrolls up from there.
                questTextY = questDetailRect[4];
                ScreenEffects.subPanel = ScreenEffects.addWindow(questListRect[1], questListRect[2], questListRect[3],
                        questListRect[4], 6, ScreenEffects.defaultColor, 3);
                break;
            case 15:
                {
                    speaker = Script.findActor(speakerId);
                    dialogText = Script.dialogTexts[dialogIndex];
                    dialogSigns = Script.dialogSigns[dialogIndex];
                    short action = portraitAction;
                    // A portrait needs both an action other than -1 and a valid portrait
                    // animation. An existing portrait is reused as it is.
                    if (action != -1 && GameDataLoader.portraitAnimId >= 0) {
                        short animId = GameDataLoader.portraitAnimId;
                        int x = 32;
                        if (portraitSide == 1) {
                            x = 368;
                        }
                        if (portrait == null) {
                            portrait = new ImageSprite(GameDataLoader.slots[animId], x, 183, action);
                        }
                    }
                    textStart = 0;
                    textEnd = dialogText.length();
                    dialogColor = 16777215;
                    // Types 0, 2 and 3 use the bottom box and type 1 a box at mid screen. These
                    // cases return from the method, so each sets fullRefresh itself.
                    switch (dialogType) {
                        case 0:
                        case 2:
                        case 3:
                            ScreenEffects.mainPanel = ScreenEffects.addWindow(4, 184, 392, 48, 6, ScreenEffects.defaultColor, 3);
                            dialogRect = new int[]{0, 4, 184, 392, 48};
                            fullRefresh = true;
                            return;
                        case 1:
                            ScreenEffects.mainPanel = ScreenEffects.addWindow(8, 90, 384, 60, 6, ScreenEffects.defaultColor, 3);
                            dialogRect = new int[]{0, 8, 90, 384, 60};
                            fullRefresh = true;
                            return;
                        default:
                            fullRefresh = true;
                            return;
                    }
                }
            case 17:
                {
                    // The pan starts at the camera centre, cameraX + 200 and cameraY + 120 (half
                    // of the 400x240 screen), shifted into 8-bit fixed point.
                    panX = Camera.cameraX + 200 << 8;
                    panY = Camera.cameraY + 120 << 8;
                    if (panSpeed <= 0) {
                        panSpeed = 1280;
                    }
                    int angle = IoUtil.angle(panTargetX - panX, panTargetY - panY);
                    panStepX = IoUtil.cosine(panSpeed, angle);
                    panStepY = IoUtil.sine(panSpeed, angle);
                    // Step count = pixel distance / pixels per step. For example, 100 pixels at
                    // speed 1280 takes 20 steps.
                    panSteps = (IoUtil.distance(Math.abs(panX - panTargetX) >> 8, Math.abs(panY - panTargetY) >> 8) << 8)
                            / panSpeed;
                    break;
                }
            case 18:
                {
                    // The prompt text, its sign table and its option strings all come from the
                    // loader's tables at index choiceId.
                    choiceText = GameDataLoader.choiceNames[CGame.choiceId];
                    choiceSigns = GameDataLoader.choiceSteps[CGame.choiceId];
                    choiceOptions = GameDataLoader.choiceTexts[CGame.choiceId];
                    textStart = 0;
                    textEnd = choiceText.length();
                    visibleOptions = (byte) choiceOptions.length;
                    optionCount = (byte) choiceOptions.length;
                    selectedOption = 0;
                    optionScroll = 0;
                    ScreenEffects.mainPanel = ScreenEffects.addWindow(4, 176, 392, 60, 6, ScreenEffects.defaultColor, 3);
                    dialogRect = new int[]{0, 4, 176, 392, 60};
                    // The option box is at least 48 high and four font lines plus 8. With a
                    // 16-pixel font it is 72 high at y = 84.
                    int height = Math.max((screen.getFont().getHeight() << 2) + 8, 48);
                    int top = 120 - height / 2;
                    ScreenEffects.subPanel = ScreenEffects.addWindow(20, top, 360, height, 6, ScreenEffects.defaultColor, 3);
                    choiceRect = new int[]{0, 20, top, 360, height};
                    InputState.clear();
                    break;
                }
            case 21:
                // The music menu's cursor starts on the current setting: 0 when music is on, 1
                // when off.
                if (SoundPlayer.enabled) {
                    menuIndex = 0;
                    break;
                }
                menuIndex = 1;
                break;
            case 22:
                loadLogo();
                break;
            case 40:
                ResourceLoader.frames = GameDataLoader.items;
                // The 28 character sprites come from animation slot 67, one action each, and are
                // built only if missing.
                for (int i = 0; i < 28; i++) {
                    if (MenuController.charSprites[i] == null) {
                        MenuController.charSprites[i] = new ImageSprite(GameDataLoader.slots[67], 0, 0, i);
                    }
                }
                break;
            default:
                break;
        }
        fullRefresh = true;
    }

    /**
     * Leaves the current scene for targetScene with the hero to be placed at (x, y) facing dir.
     * The live state of the persistent actors is written back into their actor data,
     * snapshotActors stores it under the current scene, and the load runs in mode 2 with
     * resumeScript set.
     */
    public static void saveAndReload(int targetScene, int x, int y, int dir, boolean resume) {
        pendingX = x;
        pendingY = y;
        pendingDir = dir;
        resumeScript = true;
        for (int slot = activeHead; slot >= 0; slot = nextLinks[slot]) {
            Entity actor = actors[slot];
            // The state mask 0x80000014 selects the actors whose state is saved.
            if (actor != null && actor.hasState(-2147483628)) {
                // Attribute ids 2, 8, 9, 7 and 3 hold flags, x and y in pixels (shifted out of
                // 8-bit fixed point), animation kind and action; restoreSavedStates reads the same
                // ids back.
                Entity.setAttr(actor.actorId, (short) 2, actor.stateFlags);
                Entity.setAttr(actor.actorId, (short) 8, actor.posXFixed >> 8);
                Entity.setAttr(actor.actorId, (short) 9, actor.posYFixed >> 8);
                Entity.setAttr(actor.actorId, (short) 7, actor.animKind);
                Entity.setAttr(actor.actorId, (short) 3, actor.actionId);
            }
        }
        snapshotActors(sceneId);
        loadMode = 2;
        enterScene(targetScene);
    }

    // Key layout: kind in bits 30-31, scene in bits 24-29, actor id in the low 24 bits.
    public static final void putSavedState(int kind, int scene, int actorId, short[] values) {
        // Example: kind 0, scene 5, actor 17 gives the key "83886097". Kind and scene are masked
        // to 2 and 6 bits, so scene ids above 63 share keys with lower ones.
        savedStates.put(String.valueOf((kind & 3) << 30 | (scene & 0x3f) << 24 | 0xffffff & actorId), values);
    }

    private static void drawGame(Graphics graphics) {
        // Draws one play frame: map, actors by layer, floating numbers, the HUD from scene 2 on,
        // windows and effects, then the countdown. Many states call it, so the countdown also runs
        // in dialog, choice and pause states.
        ResourceLoader.frames = GameDataLoader.items;
        clearScreen(graphics, 0);
        ScreenEffects.updateShake();
        mapRenderer.renderWorld(graphics, Camera.cameraX, Camera.cameraY);
        ScreenEffects.drawBlink(graphics);
        // sort the visible actors by layer into a draw list
        int head = -1;
        for (int slot = activeHead; slot >= 0; slot = nextLinks[slot]) {
            int layer = actors[slot].getLayer();
            // Only actors with a layer of 0 or more are drawn, and of those only the ones with
            // state mask 0x80000008 or the shell in slot 0.
            if (layer >= 0 && (actors[slot].hasState(-2147483640) || slot == 0)) {
                int prev = -1;
                int cursor;
                int next;
                // Insertion sort: the walk passes entries with a lower layer, and the actor is
                // linked in before the first entry with an equal or higher layer. Lower layers
                // draw first, and within a layer an actor visited later draws before those already
                // placed.
                for (cursor = head; cursor >= 0 && actors[cursor].getLayer() < layer; cursor = next) {
                    next = drawLinks[cursor];
                    prev = cursor;
                }
                if (prev < 0) {
                    head = slot;
                } else {
                    drawLinks[prev] = slot;
                }
                drawLinks[slot] = cursor;
            }
        }
        nextActive = head;
        while (nextActive >= 0) {
            actors[nextActive].draw(graphics);
            // Each drawn actor is also queued with the map renderer, which draws the queued
            // sprites later on the viewport.
            mapRenderer.queueSprite(actors[nextActive]);
            nextActive = drawLinks[nextActive];
        }
        FloatingNumbers.updateAll(graphics);
        if (sceneId >= 2) {
            // Script variable 23 picks which of the two portrait images the HUD shows; character
            // select sets it to 0 or 1.
            if (Script.variables[23] > 0) {
                graphics.drawImage(manImage, 1, 0, 20);
            } else {
                graphics.drawImage(womanImage, 1, 0, 20);
            }
            ResourceLoader.frames = GameDataLoader.items;
            hudSprite.setPosition(200, 120);
            hudSprite.draw(graphics);
            hudSprite.update();
            mapRenderer.drawViewport(Camera.viewCenterX, Camera.viewCenterY, graphics);
            mapRenderer.drawQueuedSprites(graphics);
            if (mapOverlay) {
                TileRenderer.drawMinimap(graphics);
            }
            HeroScene hero = CGame.player;
            if (GameInfo.hasNotice) {
                // blinkTick runs 0 to 5, and each notice image is shown for three frames.
                if (++blinkTick >= 6) {
                    blinkTick = 0;
                }
                if (blinkTick < 3) {
                    graphics.drawImage(noticeImage, 300, 35, 0);
                } else if (blinkTick < 6) {
                    graphics.drawImage(noticeImageAlt, 300, 35, 0);
                }
            }
            graphics.drawImage(shopImage, 302, 2, 0);
            graphics.drawImage(mapImage, 264, 2, 0);
            if (upPressed) {
                graphics.drawImage(upImage, 22, 154, 0);
            }
            if (downPressed) {
                graphics.drawImage(downImage, 22, 220, 0);
            }
            if (leftPressed) {
                graphics.drawImage(leftImage, 0, 180, 0);
            }
            if (rightPressed) {
                graphics.drawImage(rightImage, 61, 180, 0);
            }
            if (rightJumpPressed) {
                graphics.drawImage(rightJumpImage, 56, 156, 0);
            }
            if (leftJumpPressed) {
                graphics.drawImage(leftJumpImage, 0, 156, 0);
            }
            if (skill1Pressed) {
                graphics.drawImage(skillImage, 367, 148, 0);
            }
            if (skill2Pressed) {
                graphics.drawImage(skillImage, 330, 162, 0);
            }
            if (skill3Pressed) {
                graphics.drawImage(skillImage, 298, 205, 0);
            }
            if (skill4Pressed) {
                graphics.drawImage(skillImage, 256, 205, 0);
            }
            if (attackPressed) {
                graphics.drawImage(attackImage, 350, 190, 0);
            }
            // The first bar is cut to image width * stats[0] / stats[1]. The second and third are
            // clipped to stats[2] * 89 / stats[3] and stats[35] * 66 / stats[11] pixels; for
            // example 30 of 60 gives 44 pixels.
            if (hudImages[3] != null) {
                graphics.drawRegion(hudImages[0], 0, 0, hudImages[0].getWidth() * CGame.player.stats[0] / hero.stats[1],
                        hudImages[0].getHeight(), 0, 51, 3, 0);
                graphics.setClip(50, 12, hero.stats[2] * 89 / hero.stats[3], 21);
                graphics.drawImage(hudImages[1], 50, 12, 0);
                graphics.setClip(25, 20, hero.stats[35] * 66 / hero.stats[11], 21);
                graphics.drawImage(hudImages[2], 25, 20, 0);
                graphics.setClip(0, 0, 400, 240);
                graphics.setColor(16777215);
                IoUtil.drawNumber(graphics, smallDigits, new StringBuffer().append(hero.stats[0]).append("/").append(hero.stats[1]).toString(),
                        106, 3, 17, 16);
                IoUtil.drawNumber(graphics, smallDigits, new StringBuffer().append(hero.stats[2]).append("/").append(hero.stats[3]).toString(),
                        95, 12, 17, 16);
                IoUtil.drawNumber(graphics, smallDigits, new StringBuffer().append(hero.stats[19]).append("").toString(), 43, 6, 17, 16);
                IoUtil.drawText(graphics, sceneNames[sceneId].trim(), 398, 62, 24, 16423514, 4473157);
                graphics.drawImage(goldImage, 5, 50, 20);
                IoUtil.drawNumber(graphics, goldDigits, new StringBuffer().append(hero.gold).append("").toString(), 27, 53, 20, 10);
            }
        }
        // Until MenuController.characterOwned[0] is set, the hero's stats[0] is refilled to
        // stats[1] on each drawn frame.
        if (!MenuController.characterOwned[0]) {
            CGame.player.stats[0] = CGame.player.stats[1];
        }
        ScreenEffects.drawWindows(graphics);
        ScreenEffects.drawEffects(graphics);
        ScreenEffects.drawForeground(graphics);
        // timer is in milliseconds and falls by 50 per drawn frame, matching the frame time.
        // 3725000 shows 1, 2 and 5 with the three unit labels. Once it goes negative, the
        // countdown stops and state 23 is entered.
        if (countdown) {
            graphics.setClip(0, 0, 400, 240);
            graphics.setColor(16777215);
            String text = "";
            long seconds = timer / 1000L;
            if (seconds / 3600L > 0L) {
                text = new StringBuffer().append("").append(seconds / 3600L).append("\u5c0f\u65f6").toString();
                seconds %= 3600L;
            }
            if (seconds / 60L > 0L) {
                text = new StringBuffer().append(text).append(seconds / 60L).append("\u5206").toString();
                seconds %= 60L;
            }
            graphics.drawString(new StringBuffer().append(text).append(seconds).append("\u79d2").toString(), 395, 10, 24);
            if (!countdownPaused) {
                timer -= 50;
            }
            if (timer < 0) {
                countdown = false;
                changeScene(23);
            }
        }
    }

    public static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.setClip(0, 0, 400, 240);
        graphics.fillRect(0, 0, 400, 240);
    }

    // Draws the dialog text with its inline signs, at most two lines per page.
    private static void drawDialogText(Graphics graphics, int lineLimit, int textColor, int[] rect, int outlineColor) {
        int x = rect[1] + 4;
        int y = rect[2] + 4;
        int lines = 0;
        graphics.setColor(dialogColor);
        graphics.setFont(FontMetrics.defaultFont);
        // For each character, the sign table (triples of character index, kind, argument) is
        // searched from the start. A sign at this index can force a new line (kind 0), switch to
        // style 3 and play speaker animation argument - 1 (kind 1), switch to the style in the
        // argument (kind 2) or go back to style 0 (kind 3).
        for (int index = textStart; index < textEnd; index++) {
            int signOffset = 0;
            int signIndex = 0;
            boolean newLine;
            match: while (true) {
                if (signIndex < dialogSigns.length / 3) {
                    if (index != dialogSigns[signOffset]) {
                        signOffset += 3;
                        signIndex++;
                        continue;
                    }
                    switch (dialogSigns[signOffset + 1]) {
                        case 0:
                            newLine = true;
                            break match;
                        case 1:
                            graphics.setColor(getSignColor(3));
                            if (speaker != null) {
                                signOffset += 2;
                                speaker.setPublicAnim(dialogSigns[signOffset] - 1);
                                newLine = false;
                                break match;
                            }
                            break;
                        case 2:
                            {
                                signOffset += 2;
                                short style = dialogSigns[signOffset];
                                graphics.setColor(getSignColor(style));
                                graphics.setFont(getSignFont(style));
                                newLine = false;
                                break match;
                            }
                        case 3:
                            graphics.setColor(getSignColor(0));
                            graphics.setFont(getSignFont(0));
                            newLine = false;
                            break match;
                        default:
                            {
                                signIndex++;
                                System.out.println(new StringBuffer()
                                        .append("matchDialogSign():no match the dialog text sign = ").append(dialogSigns[signIndex]).toString());
                                newLine = false;
                                break match;
                            }
                    }
                }
                newLine = false;
                break;
            }
            char ch = dialogText.charAt(index);
            // A line break comes from a sign or from overflow. When a third line would begin,
            // textEnd is cut to this character, which ends the loop and marks where the next page
            // starts.
            if (newLine || graphics.getFont().charWidth(ch) + x > rect[1] + rect[3]) {
                lines++;
                x = rect[1] + 4;
                y += FontMetrics.lineHeight;
                if (lines >= 2) {
                    textEnd = index;
                    continue;
                }
            }
            savedColor = graphics.getColor();
            // A non-negative outlineColor draws the character offset by one pixel in four
            // directions before drawing it on top in the current colour.
            if (outlineColor >= 0) {
                graphics.setColor(outlineColor);
                graphics.drawChar(ch, x + 1, y, 20);
                graphics.drawChar(ch, x - 1, y, 20);
                graphics.drawChar(ch, x, y + 1, 20);
                graphics.drawChar(ch, x, y - 1, 20);
            }
            graphics.setColor(savedColor);
            graphics.drawChar(ch, x, y, 20);
            x += graphics.getFont().charWidth(ch);
            // Reaching the last character sets textEnd back to the full length, which is how
            // updateDialog knows the text has been fully shown.
            if (index == dialogText.length() - 1) {
                textEnd = dialogText.length();
            }
        }
        // Keeps the colour in use at the end of the page for the next page.
        savedColor = graphics.getColor();
    }

    // Draws text wrapped to the box width; '#' forces a line break.
    private static void drawWrappedBox(Graphics graphics, String text, int[] rect, int textColor, int shadowColor, boolean centered) {
        // Uses the small plain system font (face 0, style 0, size 8).
        boxFont = Font.getFont(0, 0, 8);
        int height = boxFont.getHeight();
        int left = rect[1];
        int width = rect[3];
        int top = rect[2];
        int x = left + 2;
        // The clip is left on the box after the method returns.
        graphics.setClip(rect[1], rect[2], rect[3], rect[4]);
        graphics.setFont(boxFont);
        graphics.setColor(16776960);
        boolean atMark = false;
        int end = 0;
        boolean done = false;
        int start = 0;
        int line = 0;
        while (!done) {
            // end grows until the substring reaches width - 4 or a '#' is next. The character that
            // overshot is given back, and a '#' is stepped over after its line is drawn.
            while (boxFont.stringWidth(text.substring(start, end)) < width - 4) {
                end++;
                if (end > text.length()) {
                    done = true;
                    break;
                }
                if (end < text.length() && text.charAt(end) == '#') {
                    atMark = true;
                    break;
                }
            }
            if (!atMark) {
                end--;
            }
            graphics.drawString(text.substring(start, end), x, line * height + top + 2, 20);
            if (atMark) {
                end++;
            }
            start = end;
            line++;
            atMark = false;
        }
    }

    /**
     * Points the loader at the play frames before drawing, since the sprite's frames come from
     * there.
     */
    public static void drawSprite(Graphics graphics, ImageSprite sprite) {
        ResourceLoader.frames = GameDataLoader.items;
        if (sprite != null) {
            sprite.draw(graphics);
            sprite.update();
        }
    }

    /**
     * The selected row is drawn in 0x00FFFF, the other rows in white, one line height apart from
     * optionScroll.
     */
    private static void drawChoiceOptions(Graphics graphics, int[] rect, int color, int outlineColor) {
        int x = rect[1];
        int y = rect[2] + 3;
        int width = rect[3];
        short lineHeight = FontMetrics.lineHeight;
        for (int option = optionScroll; option < visibleOptions + optionScroll; option++) {
            if (selectedOption == option) {
                IoUtil.drawTextInBox(graphics, choiceOptions[option], x, y + (option - optionScroll) * lineHeight, width,
                        FontMetrics.lineHeight, 65535, 0);
            } else {
                IoUtil.drawTextInBox(graphics, choiceOptions[option], x, y + (option - optionScroll) * lineHeight, width,
                        FontMetrics.lineHeight, 16777215, 0);
            }
        }
    }

    /**
     * Drops the scene's data, HUD and menu sprites, script tables and the main portrait. With full
     * set it also releases every animation slot, every item frame and the tile cache; the load
     * calls it with false, and exiting from the pause menu with true.
     */
    public static void releaseResources(boolean full) {
        int i = 0;
        ScreenEffects.reset();
        FloatingNumbers.clearAll();
        GameDataLoader.actorData = null;
        GameDataLoader.actorDataIndex = null;
        actorSlots = null;
        actorRegions = null;
        if (mapRenderer != null) {
            TileRenderer.tileMap.release(full);
        }
        if (full) {
            for (int anim = 0; anim < GameDataLoader.slotCount; anim++) {
                if (GameDataLoader.slots[anim] != null) {
                    GameDataLoader.slots[anim].release();
                    GameDataLoader.slots[anim] = null;
                    System.out.println(new StringBuffer().append("DEBUG >>\u3000realse animation[").append(anim)
                            .append("].").toString());
                }
            }
            for (int entry = 0; entry < GameDataLoader.items.length; entry++) {
                if (GameDataLoader.items[entry] != null) {
                    GameDataLoader.items[entry].release();
                    GameDataLoader.items[entry] = null;
                }
            }
            TileMap.cache = null;
        }
        hudSprite = null;
        MenuController.altPortrait = null;
        MenuController.iconSprite = null;
        for (; i < 28; i++) {
            MenuController.charSprites[i] = null;
        }
        GameDataLoader.animIds = null;
        GameDataLoader.animCounts = null;
        GameDataLoader.animKeys = null;
        GameDataLoader.animData = null;
        scriptGroup = -1;
        scriptStep = -1;
        scriptOwner = -1;
        Script.programs = null;
        Script.program = null;
        Script.dialogTexts = null;
        if (MenuController.mainPortrait != null) {
            MenuController.mainPortrait.release();
            MenuController.mainPortrait = null;
        }
        System.gc();
    }

    /**
     * True when any bit of flag is set in the loader's flags.
     */
    public static boolean hasFlag(byte flag) {
        return (GameDataLoader.flags & flag) != 0;
    }

    /**
     * Passes a copy of the first four values of rect to IoUtil.contains.
     */
    private static boolean hitTest(int x, int y, short[] rect) {
        return IoUtil.contains(x, y, new short[]{rect[0], rect[1], rect[2], rect[3]});
    }

    /**
     * Updates and draws the sprite, and returns true once the sprite reports flag 4; null gives
     * false.
     */
    public static boolean drawAnim(Graphics graphics, ImageSprite sprite) {
        boolean finished = false;
        if (sprite != null) {
            sprite.update();
            sprite.draw(graphics, null);
            if (sprite.hasFlag(4)) {
                finished = true;
            }
        }
        return finished;
    }

    /**
     * Copies the four bound values at offset 10 of the actor's data record into bounds, in the
     * order regionMask and IoUtil.intersects read them.
     */
    private static short[] copyActorBounds(int actorId, short[] bounds) {
        System.arraycopy(GameDataLoader.actorData, GameDataLoader.actorDataIndex[actorId] + 10, bounds, 0, 4);
        return bounds;
    }

    // Runs one step of scene loading; the caller keeps calling until the step count reaches 100.
    static int advanceLoad() {
        // Step 1 frees the old scene: a non-full release, then the animations listed for
        // previousScene are unloaded.
        if (loadStep == 1) {
            if (loadStep == 1) {
                releaseResources(false);
                if (previousScene != -1) {
                    int scene = previousScene;
                    int[] ids;
                    if (scene == -1) {
                        ids = null;
                    } else {
                        // Bit set of animation ids: anim 70 sets bit 6 of word 1. Reading it back
                        // in id order gives a sorted list with each id once, even if the scene
                        // list repeats an id.
                        long[] used = new long[GameDataLoader.slotCount / 64 + 1];
                        for (int i = GameDataLoader.sceneLists[scene].length - 1; i >= 0; i--) {
                            short anim = GameDataLoader.sceneLists[scene][i];
                            used[anim / 64] |= 1L << anim % 64;
                        }
                        int[] found = new int[GameDataLoader.slotCount];
                        int count = 0;
                        for (int anim = 0; anim < GameDataLoader.slotCount; anim++) {
                            int word = anim / 64;
                            if ((1L << anim % 64 & used[word]) != 0L) {
                                found[count] = anim;
                                count++;
                            }
                        }
                        ids = new int[count];
                        System.arraycopy(found, 0, ids, 0, count);
                    }
                    previousAnimations = ids;
                    ResourceLoader.unloadResources(ids, GameDataLoader.slots, GameDataLoader.items);
                }
                System.gc();
            }
        } else if (loadStep == 15) {
            // Step 15 loads the scene's map, builds its renderer and loads the scene script; the
            // memory used is logged.
            long freeMemory = Runtime.getRuntime().freeMemory();
            TileMap map = TileMap.getInstance();
            map.load(sceneId, "/bin/map.bin");
            mapRenderer = new TileRenderer(map);
            System.out.println(new StringBuffer().append("Map Mem  :")
                    .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
            Script.loadSceneScript(sceneId);
        } else if (loadStep == 25) {
            // Step 25 resolves the scene's animation ids.
            sceneAnimationIds = ResourceLoader.resolveIndices(sceneId, -1);
        } else if (loadStep == 59) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            // Step 59 loads those animations into the loader's slots and frames.
            ResourceLoader.load("/bin/animation.mp3", sceneAnimationIds, GameDataLoader.slots, GameDataLoader.items);
            ResourceLoader.frames = GameDataLoader.items;
            loadStep = 59;
            System.out.println(new StringBuffer().append("Animation Mem  :")
                    .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        } else if (loadStep == 80) {
            long freeMemory = Runtime.getRuntime().freeMemory();
            // Step 80 loads the scene data and the level's tiles.
            gameData.loadScene(sceneId);
            TileRenderer.loadLevel(sceneId);
            System.out.println(new StringBuffer().append("Scenes+Script Mem  :")
                    .append((freeMemory - Runtime.getRuntime().freeMemory()) / 1023L).append("k").toString());
        }
        // Returns the next step; steps with no work only count toward 100.
        return ++loadStep;
    }

    /**
     * Returns the first group whose key list holds actorId, or -1.
     */
    public static int findScriptGroup(int actorId) {
        for (int group = 0; group < GameDataLoader.animGroupCount; group++) {
            for (int i = 0; i < GameDataLoader.animCounts[group]; i++) {
                if (GameDataLoader.animKeys[group][i] == actorId) {
                    return group;
                }
            }
        }
        return -1;
    }

    /**
     * An inactive actor is activated by force and reset first, so script code can reach actors
     * that are out of view.
     */
    public static Entity getActorById(int id) {
        if (actorSlots[id] < 0) {
            activateActor(id, true).reset();
        }
        return actors[actorSlots[id]];
    }

    public static void endScript() {
        scriptGroup = -1;
        scriptStep = -1;
        scriptTick = -1;
        short slot = actorSlots[scriptOwner];
        // The owner's shell is killed only if the owner is active.
        if (slot >= 0) {
            actors[slot].die(false);
        }
        scriptOwner = -1;
        scriptActor = null;
        // If the hero had a script track, it returns to action 0; its state flags keep only bits 0
        // to 7 and 28 to 29 (mask 0x300000ff), and then state 0x40400000 is added.
        if (player.scriptTrack >= 0) {
            player.updateMove();
            player.startAction(0, -1, true);
            player.stateFlags &= 0x300000ff;
            player.addState(1077936128);
        }
    }

    /**
     * Sets the class the next forced activation with a negative id will create.
     */
    public static void setPendingClass(int actorId) {
        // A negative id gives no class; otherwise the actor's type is used.
        pendingClass = actorId < 0 ? -1 : GameDataLoader.itemArgs[GameDataLoader.actorData[GameDataLoader.actorDataIndex[actorId]]];
    }

    private static void drawScriptScene(Graphics graphics) {
        drawGame(graphics);
    }

    /**
     * Draws up to three rows from questScroll, 20 pixels apart. The cursor row is white, rows with
     * status 100 grey, and the others 0x00FFFF.
     */
    private static void drawQuestList(Graphics graphics, int[] rect, int color, int selectedColor) {
        for (int row = 0; row < 3; row++) {
            DataRecord quest = DataRecord.records[questList.questIds[questScroll + row]];
            if (questScroll + row >= questList.count) {
                break;
            }
            String line;
            if (quest.type == 0) {
                line = new StringBuffer().append(questScroll + row + 1).append(".").append("\u4e3b\u7ebf:").append(quest.name)
                        .toString();
            } else {
                line = new StringBuffer().append(questScroll + row + 1).append(".").append("\u652f\u7ebf:").append(quest.name)
                        .toString();
            }
            if (questCursor == row) {
                graphics.setColor(16777215);
                graphics.drawString(line, rect[1], rect[2] + row * 20, 0);
            } else if (quest.status == 100) {
                graphics.setColor(125, 125, 125);
                graphics.drawString(line, rect[1], rect[2] + row * 20, 0);
            } else {
                graphics.setColor(65535);
                graphics.drawString(line, rect[1], rect[2] + row * 20, 0);
            }
        }
    }

    /**
     * Picks the text colour from the style's first CSS value: 0 gives white (0xFFFFFF), any other
     * value indexes FontMetrics.colors.
     */
    private static int getSignColor(int style) {
        short colorIndex = GameDataLoader.cssValues[style][0];
        int color;
        switch (colorIndex) {
            case 0:
                color = 16777215;
                break;
            default:
                color = FontMetrics.colors[colorIndex];
                break;
        }
        return color;
    }

    private static void loadLogo() {
        logoImage = IoUtil.loadImage("logo_1");
        IoUtil.loadImage("logo_2");
        IoUtil.loadImage("logo_3");
        currentLogo = logoImage;
        waveImage = IoUtil.loadImage("logo1");
        titleImage = IoUtil.loadImage("logo2");
        logoTimer = 0;
        Image wave = waveImage;
        waveWidth = wave.getWidth();
        waveHeight = wave.getHeight();
        (logoGraphics = (logoBuffer = Image.createImage(waveWidth, waveHeight)).getGraphics()).setColor(9303029);
        logoGraphics.fillRect(0, 0, logoBuffer.getWidth(), logoBuffer.getHeight());
        backgroundImage = IoUtil.loadImage("bg");
        yesImage = IoUtil.loadImage("yes");
        yesFocusImage = IoUtil.loadImage("yes1");
        noImage = IoUtil.loadImage("no");
        noFocusImage = IoUtil.loadImage("no1");
        backImage = IoUtil.loadImage("back");
        musicImage = IoUtil.loadImage("music");
    }

    // Stores the saved data of the persistent actors of the given scene.
    public static final void snapshotActors(int scene) {
        for (int actorId = GameDataLoader.sceneActorCount - 1; actorId >= 0; actorId--) {
            short flags = GameDataLoader.actorData[GameDataLoader.actorDataIndex[actorId] + 2];
            // Only actors with both flag bits 4 and 0x10 are stored.
            if ((flags & 4) == 4 && (flags & 0x10) == 16) {
                // defaultFrames gives the layout: layout[0] lists offsets into the actor's data
                // record and layout[1] stat indexes.
                byte[][] layout = Entity.defaultFrames();
                if (layout != null) {
                    if (layout.length != 2) {
                        System.out.println("ERROR: , \u83b7\u5f97\u4fdd\u5b58\u4fe1\u606f\u51fa\u9519\uff01\u7ea6\u5b9a\u8fd4\u56de\u4e3a2\u7ef4\u6570\u7ec4");
                    } else {
                        int dataCount;
                        if (layout[0] == null) {
                            dataCount = 0;
                        } else {
                            dataCount = layout[0].length;
                        }
                        // The layout[0] attributes come from the actor data, then the layout[1]
                        // stats from the live actor, in the order restoreSavedStates reads them.
                        short[] values = new short[(layout[1] == null ? 0 : layout[1].length) + dataCount];
                        if (layout[0] != null) {
                            int i = 0;
                            int out = 0;
                            while (i < dataCount) {
                                values[out] = GameDataLoader.actorData[(layout[0][i] & 0xff) + GameDataLoader.actorDataIndex[actorId]];
                                i++;
                                out++;
                            }
                        }
                        // Stats are copied only from an active actor; for an inactive one that
                        // part of the array stays zero.
                        if (layout[1] != null && actorSlots[actorId] >= 0) {
                            for (int i = 0; i < layout[1].length; i++) {
                                values[dataCount + i] = actors[actorSlots[actorId]].stats[layout[1][i]];
                            }
                        }
                        putSavedState(0, scene, actorId, values);
                    }
                }
            }
        }
    }

    /**
     * Draws the prompt the same way drawDialogText does, but with up to four lines, lines starting
     * at the box edge, a 0x00FFFF outline with black text and no speaker animation; then it draws
     * the options.
     */
    private static void drawChoice(Graphics graphics) {
        drawGame(graphics);
        if (ScreenEffects.effectDone) {
            String text = choiceText;
            short[] signs = choiceSigns;
            int[] rect = dialogRect;
            int x = rect[1];
            int y = rect[2] + 3;
            graphics.setColor(dialogColor);
            graphics.setFont(FontMetrics.defaultFont);
            int index = textStart;
            int lines = 0;
            for (; index < textEnd; index++) {
                int signIndex = 0;
                int signOffset = 0;
                boolean newLine;
                while (true) {
                    if (signIndex >= signs.length / 3) {
                        newLine = false;
                        break;
                    }
                    if (index != signs[signOffset]) {
                        signOffset += 3;
                        signIndex++;
                        continue;
                    }
                    switch (signs[signOffset + 1]) {
                        case 0:
                            newLine = true;
                            break;
                        case 1:
                            newLine = false;
                            break;
                        case 2:
                            {
                                short style = signs[signOffset + 2];
                                graphics.setColor(getSignColor(style));
                                graphics.setFont(getSignFont(style));
                                newLine = false;
                                break;
                            }
                        case 3:
                            graphics.setColor(getSignColor(0));
                            graphics.setFont(getSignFont(0));
                            newLine = false;
                            break;
                        default:
                            {
                                signIndex++;
                                System.out.println(new StringBuffer()
                                        .append("matchDialogSign():no match the dialog text sign = ").append(signs[signIndex]).toString());
                                newLine = false;
                                break;
                            }
                    }
                    break;
                }
                char ch = text.charAt(index);
                if (newLine || graphics.getFont().charWidth(ch) + x > rect[1] + rect[3]) {
                    lines++;
                    x = rect[1];
                    y += FontMetrics.lineHeight;
                    // A fifth line cuts textEnd here, so mask 8 in updateChoice can page to the
                    // rest.
                    if (lines >= 4) {
                        textEnd = index;
                        continue;
                    }
                }
                savedColor = graphics.getColor();
                graphics.setColor(65535);
                graphics.drawChar(ch, x + 1, y, 20);
                graphics.drawChar(ch, x - 1, y, 20);
                graphics.drawChar(ch, x, y + 1, 20);
                graphics.drawChar(ch, x, y - 1, 20);
                graphics.setColor(0);
                graphics.drawChar(ch, x, y, 20);
                x += graphics.getFont().charWidth(ch);
                if (index == text.length() - 1) {
                    textEnd = text.length();
                }
            }
            drawChoiceOptions(graphics, choiceRect, 16777215, 0);
        }
    }

    /**
     * Resets timer and drops the menu's logo and sprite along with its resource entry 0.
     */
    private static void releaseMenu() {
        timer = 0;
        currentLogo = null;
        menuSprite = null;
        ResourceLoader.unloadResources(new int[]{0}, GameDataLoader.pendingSlots, GameDataLoader.pendingItems);
    }

    private static void enterScene(int scene) {
        // previousScene lets load step 1 unload the old scene's animations.
        previousScene = sceneId;
        sceneId = scene;
        changeScene(3);
    }

    private static void drawDialog(Graphics graphics) {
        drawGame(graphics);
        switch (dialogType) {
            case 0:
            case 2:
            case 3:
                // Left-side portraits draw as they are. Right-side ones draw with direction -1 and
                // add an arrow at the bottom right that jitters 1 to 3 pixels each frame.
                if (portraitSide == 0) {
                    if (ScreenEffects.effectDone) {
                        if (portrait != null) {
                            drawSprite(graphics, portrait);
                        }
                        drawDialogText(graphics, 2, -1, dialogRect, -1);
                    }
                    break;
                }
                if (ScreenEffects.effectDone) {
                    if (portrait != null) {
                        portrait.setDirection(-1);
                        drawSprite(graphics, portrait);
                    }
                    drawDialogText(graphics, 2, -1, dialogRect, -1);
                    graphics.drawImage(arrowImage, 396, 232 - IoUtil.random(1, 3), 40);
                }
                break;
            case 1:
                if (ScreenEffects.effectDone) {
                    // Type 1 text gets a white outline.
                    drawDialogText(graphics, 2, -1, dialogRect, 16777215);
                }
                break;
            default:
                break;
        }
    }

    private static void updateExitConfirm() {
        // Confirm stops the loop, releasing all resources first when the exit came from the pause
        // menu. Back returns to the state that opened the prompt.
        if (InputState.isPressed(20480)) {
            if (previousState == 7) {
                releaseResources(true);
            }
            running = false;
        } else if (InputState.isPressed(8192)) {
            changeScene(previousState);
        }
    }

    // Applies the stored states of the scene's persistent actors after loading.
    private static final void restoreSavedStates(int scene) {
        Enumeration keys = savedStates.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            int packed = Integer.parseInt(key);
            // Entries for other scenes are skipped; the scene sits in bits 24 to 29 of the key.
            if (scene != (packed >> 24 & 0x3f)) {
                continue;
            }
            int actorId = packed & 0xffffff;
            short[] values = (short[]) savedStates.get(key);
            // Only kind 0 entries are applied; other kinds are skipped.
            switch (packed >> 30 & 3) {
                case 0:
                    {
                        if (actorSlots[actorId] < 0) {
                            System.out.println(new StringBuffer()
                                    .append("\u6c38\u4e45\u6027\u5bf9\u8c61\u6ca1\u6709\u5168\u5c40\u6fc0\u6d3b\uff0cactorId = ")
                                    .append(actorId).toString());
                            break;
                        }
                        Entity actor = actors[actorSlots[actorId]];
                        if (actor != null && actor.hasState(-2147483628)) {
                            byte[][] layout = Entity.defaultFrames();
                            if (layout != null) {
                                int read;
                                if (layout[0] != null) {
                                    int length = layout[0].length;
                                    int i = 0;
                                    read = 0;
                                    while (i < length) {
                                        short value = values[read++];
                                        Entity.setAttr(actor.actorId, layout[0][i], value);
                                        // Positions go back into 8-bit fixed point, and animation
                                        // and action are set again so the sprite matches the
                                        // restored values.
                                        if (layout[0][i] == 2) {
                                            actor.stateFlags = value;
                                        } else if (layout[0][i] == 8) {
                                            actor.posXFixed = value << 8;
                                        } else if (layout[0][i] == 9) {
                                            actor.posYFixed = value << 8;
                                        } else if (layout[0][i] == 7) {
                                            actor.animKind = value;
                                            actor.setAnim(actor.animKind);
                                        } else if (layout[0][i] == 3) {
                                            actor.actionId = value;
                                            actor.setAction(actor.actionId);
                                        }
                                        i++;
                                    }
                                } else {
                                    read = 0;
                                }
                                // If the restored flags carry state mask 0x80000080, the actor
                                // dies and its stats are not applied.
                                if (actor.hasState(-2147483520)) {
                                    actor.die(false);
                                    continue;
                                }
                                if (layout[1] != null) {
                                    int length = layout[1].length;
                                    int i = 0;
                                    while (i < length) {
                                        actor.stats[layout[1][i]] = values[read];
                                        i++;
                                        read++;
                                    }
                                }
                                System.out.println(new StringBuffer().append("\u66f4\u6539\u5bf9\u8c61\uff0cactorID = ")
                                        .append(actor.actorId).toString());
                            }
                        }
                        continue;
                    }
                default:
                    continue;
            }
            continue;
        }
    }

    private static void drawScriptRun(Graphics graphics) {
        drawGame(graphics);
    }

    private static void updatePan() {
        // Example: 20 steps at speed 1280 move the centre 100 pixels in 20 frames, about one
        // second, and the world keeps updating while it moves.
        if (panSteps == 0) {
            changeScene(16);
        } else {
            panSteps--;
            panX += panStepX;
            panY += panStepY;
            Camera.setViewCenter(panX >> 8, panY >> 8);
            updateWorld();
        }
    }

    private static final void drawMessage(Graphics graphics) {
        // Type 1 draws a box filled 0x20000000 with yellow text. Type 2 draws a box for its first
        // 5 ticks and 0xABE53C text. Other types draw black text with no box. The lines are
        // centered on x 200.
        int color = 16776960;
        if (messageText != null && messageType != -1) {
            switch (messageType) {
                case 1:
                    TextRenderer.drawBox(graphics, messageRect, 536870912, 16776960);
                    break;
                case 2:
                    if (messageTicks <= 5) {
                        TextRenderer.drawBox(graphics, messageRect, 805306368, 11265340);
                    }
                    color = 11265340;
                    break;
                default:
                    color = 0;
                    break;
            }
            IoUtil.drawLines(textLines, 200, messageRect[1] + 10, color, -1, 17);
        }
    }

    private static void initActors() {
        // Resets the shell pool for a freshly loaded scene. The hero object is created once and
        // kept, so its stats carry over between scenes.
        for (int i = 0; i < actors.length; i++) {
            actors[i] = new Entity();
            if (actors[i].sprite != null) {
                actors[i].sprite.release();
                actors[i].sprite = null;
            }
        }
        if (player == null) {
            player = new HeroScene();
        }
        player.sprite = null;
        actors[0] = player;
        // all shells are relinked below, so the player must be unlisted before it is activated again
        player.listIndex = -1;
        if (DebugFlags.debug) {
            DebugFlags.activeCount = 0;
        }
        // Links every shell into the free list 0, 1, ..., 79 and leaves the active list empty.
        for (int i = 0; i < 80; i++) {
            nextLinks[i] = (short) (i + 1);
            prevLinks[i] = (short) (i - 1);
            actors[i].linkId = -1;
        }
        prevLinks[0] = -1;
        nextLinks[79] = -1;
        activeHead = -1;
        freeHead = 0;
        // Clears each actor's slot and precomputes its map cell mask from its bounds.
        for (int i = 0; i < GameDataLoader.sceneActorCount; i++) {
            actorSlots[i] = -1;
            copyActorBounds(i, Entity.tmpRectA);
            actorRegions[i] = regionMask(Entity.tmpRectA);
        }
        Entity.cameraOverride = 0;
        Camera.bounded = false;
        ScreenEffects.reset();
        // The hero is activated first, by force, and then the camera is placed on it.
        activateActor(0, true);
        player.reset();
        Script.running = false;
        player.updateCamera();
        Camera.updateCamera(false);
        Script.eventCount = 0;
        Script.cutsceneCount = 0;
        fullRefresh = true;
        ScreenEffects.offsetX = 0;
        ScreenEffects.offsetY = 0;
        InputState.clear();
        mapRenderer.updateDirtyRegion(Camera.cameraX, Camera.cameraY, fullRefresh);
        System.gc();
        MenuController.player = player;
        // A first updateActors pass activates the actors already in view before the first frame is
        // drawn.
        updateActors();
    }

    private static void updateGame() {
        boolean scripting = scriptGroup >= 0;
        updateWorld();
        if (!player.pendingRevive && player.stats[0] > 0) {
            // While a skippable script runs (attribute 16399 of the script actor is 0), the mask
            // 4096 key calls updateWorld in a loop until the script ends, finishing it within one
            // frame.
            if (scriptActor != null && scriptActor.getAttr(16399) == 0 && scripting && InputState.isPressed(4096)) {
                while (scriptGroup >= 0 && scriptStep >= 0) {
                    updateWorld();
                }
            }
        } else {
            // When the hero is down or waiting to revive, play moves to state 23.
            changeScene(23);
            InputState.clear();
        }
    }

    private static void updateScriptScene() {
        // Updates actors and the script with no free camera step, then redraws the dirty map
        // region.
        updateActors();
        updateScript();
        mapRenderer.updateDirtyRegion(Camera.cameraX, Camera.cameraY, fullRefresh);
        fullRefresh = false;
    }

    private static void updateChoice() {
        tickActors();
        if (ScreenEffects.effectDone) {
            // Mask 1 moves up and wraps from the first option to the last; mask 2 moves down and
            // wraps from the last to the first.
            if (InputState.isPressed(1)) {
                if (--selectedOption < optionCount - visibleOptions && optionScroll >= optionCount - visibleOptions) {
                    optionScroll--;
                }
                if (selectedOption == -1) {
                    selectedOption = choiceOptions.length - 1;
                    optionScroll = (byte) (optionCount - visibleOptions);
                }
                InputState.clear();
            } else if (InputState.isPressed(2)) {
                if (++selectedOption >= visibleOptions && selectedOption <= optionCount && optionScroll + visibleOptions < optionCount) {
                    optionScroll++;
                }
                if (selectedOption == choiceOptions.length) {
                    selectedOption = 0;
                    optionScroll = 0;
                }
                InputState.clear();
            }
            // Mask 8 pages the prompt: from the last page back to the start, otherwise on from
            // textEnd.
            if (InputState.isPressed(8)) {
                if (textEnd == choiceText.length()) {
                    textStart = 0;
                    textEnd = choiceText.length();
                } else {
                    textStart = textEnd;
                    textEnd = choiceText.length();
                }
                InputState.clear();
            }
            // Confirm stores the chosen option under choiceId and returns to the script-run state.
            if (InputState.isPressed(16384) && selectedOption != -1) {
                GameDataLoader.choiceStates[choiceId] = selectedOption;
                changeScene(16);
                InputState.clear();
            }
        }
    }

    private static void updateDialog() {
        tickActors();
        if (ScreenEffects.effectDone) {
            switch (dialogType) {
                // Type 2 advances by itself: a real press resets the wait, otherwise after 18
                // frames the confirm bit is injected.
                case 2:
                    if (InputState.isPressed(16384)) {
                        autoTicks = 0;
                        break;
                    }
                    // advance on its own after a short wait
                    if (++autoTicks > 18) {
                        autoTicks = 0;
                        InputState.keyBits |= 0x4000;
                    }
                    break;
                default:
                    break;
            }
            if (InputState.isPressed(16384)) {
                // Confirm closes the dialog once textEnd has reached the end of the text,
                // otherwise it moves to the next page.
                if (textEnd == dialogText.length()) {
                    ScreenEffects.restoreWindow(ScreenEffects.mainPanel);
                    changeScene(16);
                } else {
                    textStart = textEnd;
                    textEnd = dialogText.length();
                    dialogColor = savedColor;
                }
                InputState.clear();
            }
        }
    }

    private static void updateWorld() {
        // With no script group playing, the camera updates freely, unless a pan is running or
        // cutscenes are pending.
        updateActors();
        if (scriptGroup >= 0) {
            updateScript();
        } else {
            Camera.updateCamera(state != 17 && Script.cutsceneCount <= 0);
        }
        mapRenderer.updateDirtyRegion(Camera.cameraX, Camera.cameraY, fullRefresh);
        fullRefresh = false;
    }

    // Activates actors that come into view, deactivates the rest and updates all active actors.
    private static void updateActors() {
        boolean scripting = true;
        // The camera's cell mask is computed once per frame and tested against each actor's
        // precomputed mask.
        long viewMask = regionMask(Camera.cameraRect);
        for (int actorId = GameDataLoader.sceneActorCount - 1; actorId >= 0; actorId--) {
            short flags = GameDataLoader.actorData[GameDataLoader.actorDataIndex[actorId] + 2];
            boolean alwaysActive = (flags & 4) == 4;
            boolean inRegion = (actorRegions[actorId] & viewMask) != 0L;
            boolean visible = IoUtil.intersects(Camera.cameraRect, copyActorBounds(actorId, Entity.tmpRectA));
            boolean active;
            // An actor is active if it has flag bit 4, or if its bounds meet the camera both by
            // cell mask and by the exact rectangle test.
            if (!alwaysActive && (!inRegion || !visible)) {
                active = false;
            } else {
                active = true;
            }
            short slot = actorSlots[actorId];
            if (active) {
                if (slot < 0) {
                    Entity actor = activateActor(actorId, false);
                    if (actor != null) {
                        actor.reset();
                    }
                }
            } else if (!active) {
                if (slot >= 0) {
                    Entity actor = deactivateActor(slot);
                    if (actor != null) {
                        actor.release();
                    }
                }
                // An actor with both flag bits 2 and 0x40 set has bit 2 cleared in its stored
                // flags when it leaves view.
                if ((flags & 0x42) == 66) {
                    Entity.setAttr(actorId, (short) 2, flags & ~2);
                }
            }
        }
        if (scriptStep < 0 || scriptGroup < 0) {
            scripting = false;
        }
        for (int slot = activeHead; slot >= 0; slot = nextActive) {
            nextActive = nextLinks[slot];
            Entity actor = actors[slot];
            // Each active actor gets one of four updates: script keyframes when it has a script
            // track, cutscene movement, a script animation for events, or the normal update.
            if (scripting && actor.scriptTrack >= 0) {
                actor.updateAnim();
                actor.updateKeyframe();
            } else if (Script.cutsceneCount > 0 && actor.moving && state != 19) {
                actor.updateAnim();
                actor.updateMoveCounters();
                // When stepCutscene returns false and the current script blocks, control goes to
                // the script-run state and the walk stops for this frame.
                if (!Script.stepCutscene() && Script.current != null && Script.current.blocking) {
                    changeScene(16);
                    return;
                }
            } else if (Script.eventCount > 0 && actor.scriptAnimPlaying && state != 19) {
                actor.updateScriptAnim();
                if (!Script.stepEvent() && Script.current != null && Script.current.blocking) {
                    changeScene(16);
                    return;
                }
            } else {
                // While EnemyEntity.paused is set, enemies skip updateAnim() but still think and
                // move.
                if (!EnemyEntity.paused || !(actor instanceof EnemyEntity)) {
                    // While ghostFrames counts down, the hero records its sprite position each
                    // frame.
                    if (actor == player && player.ghostFrames-- > 0) {
                        player.recordSpritePosition();
                    }
                    actor.updateAnim();
                }
                // During a pan the hero is not updated.
                if (state == 17) {
                    if (actor != player) {
                        actor.update();
                    }
                } else {
                    // While events or cutscenes are pending, the walk stops at the hero, so shells
                    // after it in the active list are not updated this frame.
                    if ((Script.eventCount > 0 || Script.cutsceneCount > 0) && actor == player) {
                        return;
                    }
                    actor.decStun();
                    actor.update();
                    // If an update has switched to the script-run state, the rest of the walk is
                    // skipped.
                    if (state == 16) {
                        return;
                    }
                    // The camera follows Camera.target when one is set, otherwise the hero.
                    if (Camera.target != null) {
                        Camera.target.updateCamera();
                    } else if (player == actor) {
                        player.updateCamera();
                    }
                }
            }
        }
    }

    private static void updateScript() {
        if (scriptStep < 0) {
            // The first call of a group clears every active actor's track, then gives each actor
            // in the group its track index and first keyframe, activating actors as needed.
            for (int slot = activeHead; slot >= 0; slot = nextLinks[slot]) {
                actors[slot].scriptTrack = -1;
            }
            scriptStep = 0;
            scriptTick = 0;
            for (int i = 0; i < GameDataLoader.animCounts[scriptGroup]; i++) {
                Entity actor = getActorById(GameDataLoader.animKeys[scriptGroup][i]);
                actor.scriptTrack = i;
                actor.keyFrameIndex = 0;
                actor.updateKeyframe();
            }
        } else {
            // Slow mode advances one step every third tick; otherwise one step per frame with tick
            // += 3, so three ticks per step in both modes.
            if (ScreenEffects.slowMode) {
                if (++scriptTick % 3 == 0) {
                    scriptStep++;
                }
            } else {
                scriptTick += 3;
                scriptStep++;
            }
            // The group ends when scriptStep reaches its length in animIds; if the script scene
            // state 19 was running, the previous state returns.
            if (scriptStep >= GameDataLoader.animIds[scriptGroup]) {
                endScript();
                if (state == 19) {
                    changeScene(previousState);
                }
            } else if (scriptActor.getAttr(16399) != 2 && scriptActor.getAttr(16399) != 1) {
                Camera.viewCenterX = scriptActor.posXFixed >> 8;
                Camera.viewCenterY = scriptActor.posYFixed >> 8;
                if (scriptActor.keyFrameIndex == 0) {
                    Camera.updateCamera(true);
                } else {
                    Camera.updateCamera(false);
                }
            } else {
                Camera.updateCamera(true);
                if (scriptActor.getAttr(16399) == 1) {
                    player.updateCamera();
                }
            }
        }
    }

    private static void hideMessage() {
        textLines = null;
        messageShown = false;
        messageText = null;
        messageType = -1;
    }

    private static void startStory() {
        // Drops the menu and wraps the story text once; storyLength sets when it ends.
        storyPlaying = true;
        timer = 0;
        releaseMenu();
        if (textLines == null) {
            timer = 0;
            storyLength = (textLines = IoUtil.wrapText(storyText, FontMetrics.defaultFont, 360)).length * FontMetrics.lineHeight + 100;
        }
    }

    private static void finishStory() {
        textLines = null;
        storyPlaying = false;
        storyImage = null;
        // Script variables whose type is not 0 and every quest status are reset, and saved actor
        // states are dropped, before scene 0 loads in mode 0.
        for (int i = 0; i < Script.variables.length; i++) {
            if (Script.variableTypes[i] != 0) {
                Script.variables[i] = 0;
            }
        }
        for (int i = 0; i < DataRecord.records.length; i++) {
            if (DataRecord.records[i] != null) {
                DataRecord.records[i].status = 0;
            }
        }
        savedStates.clear();
        loadMode = 0;
        enterScene(0);
    }

    protected void current2Point(int count, int[] xs, int[] ys) {}

    /**
     * Keeps the pointer count and arrays as given; pointer2Released reads index 0 from them.
     */
    @Override
    protected void getCurrentPointer(int count, int[] xs, int[] ys) {
        pointerCount = count;
        this.pointerXs = xs;
        this.pointerYs = ys;
    }

    protected void getPointerCount(int count) {}

    /**
     * Pauses when the canvas is hidden, except in the purchase and loading states, and stops music
     * if it is on.
     */
    @Override
    public void hideNotify() {
        if (state != 24 && state != 3) {
            if (SoundPlayer.enabled && state != 3) {
                SoundPlayer.stop();
            }
            paused = true;
        }
    }

    /**
     * Maps the key to an input bit and ORs it into the held bits; keyReleased clears the same bit,
     * so several keys can be held at once.
     */
    @Override
    public void keyPressed(int keyCode) {
        int mask = InputState.mapKey(keyCode);
        lastKeyCode = keyCode;
        InputState.setState(InputState.keyBits = mask | InputState.keyBits);
    }

    @Override
    public void keyReleased(int keyCode) {
        lastKeyCode = 0;
        InputState.setState(InputState.keyBits = ~InputState.mapKey(keyCode) & InputState.keyBits);
    }

    @Override
    protected void paint(Graphics graphics) {
        boolean messageOnly = true;
        if (running) {
            CGame.screen = graphics;
            directGraphics = DirectUtils.getDirectGraphics(graphics);
            // While paused, the first frame only loads the pause image and later frames draw it.
            // Mask 8192 resumes, returning the hero to action 0 if a script was running and
            // restarting the music.
            if (paused) {
                clearScreen(graphics, 0);
                if (pauseImage == null) {
                    pauseImage = IoUtil.loadImage("pause");
                } else {
                    graphics.drawImage(pauseImage, 200, 120, 3);
                    graphics.setColor(39679);
                    graphics.drawString("\u8fd4\u56de", 400, 240, 40);
                }
                if (InputState.isPressed(8192)) {
                    InputState.clear();
                    if (player != null && 16 == state) {
                        player.startAction(0, -1, true);
                    }
                    paused = false;
                    if (SoundPlayer.enabled) {
                        SoundPlayer.play(SoundPlayer.musicId, -1);
                    }
                }
            } else {
                // ScreenEffects gets the current tick once per frame before any drawing.
                ScreenEffects.tick = ScreenEffects.currentTick();
                graphics.setFont(FontMetrics.defaultFont);
                // A type 1 message lets the game run and draw under it, shown only in play. Any
                // other message skips paintGame, so the game waits and only the message is drawn.
                if (messageShown) {
                    switch (messageType) {
                        case 1:
                            if (state == 4 && messageTicks <= 30) {
                                messageTicks++;
                            }
                            if (messageTicks > 30) {
                                hideMessage();
                            }
                            messageOnly = false;
                            break;
                        case 2:
                            if (InputState.anyPressed()) {
                                InputState.clear();
                                hideMessage();
                            }
                            break;
                        default:
                            break;
                    }
                    if (messageOnly) {
                        drawMessage(graphics);
                    } else {
                        paintGame(graphics);
                        if (state == 4) {
                            drawMessage(graphics);
                        }
                    }
                } else {
                    paintGame(graphics);
                }
            }
        }
    }

    protected void paintGame(Graphics graphics) {
        // Each case runs its state's update and then draws only if the update left the state
        // unchanged, because changeScene may already have freed what the draw would use.
        switch (state) {
            case 0:
                // After 60 frames (about three seconds) the logo gives way to the music prompt,
                // state 22.
                if (++logoTimer > 60) {
                    changeScene(22);
                }
                if (state == 0) {
                    if (logoTimer >= 0 && currentLogo != null) {
                        clearScreen(graphics, 16777215);
                        graphics.drawImage(currentLogo, 200, 120, 3);
                    }
                    if (logoTimer >= 30 && titleImage != null) {
                        clearScreen(graphics, 16777215);
                        graphics.drawImage(titleImage, 200, 140, 33);
                        Image wave = waveImage;
                        // wavePhase steps pi/6 per frame, a full cycle in 12 frames. Each 3-pixel
                        // strip of the wave image is copied into logoBuffer with its destination y
                        // moved by waveOffset, whose size grows with the row by the factor row /
                        // 28 + 1.
                        double phase = wavePhase * 3.141592653589793 / 6.0;
                        // shift each 3-pixel strip sideways to make the logo wave
                        for (int row = 0; row < waveHeight - 3; row += 3) {
                            waveOffset = (int) ((row / 28.0 + 1.0) * Math.sin(waveHeight / 28.0 * (waveHeight - row) / (row + 1) + phase));
                            logoGraphics.drawRegion(wave, 0, row, waveWidth, 3, 0, 0, waveOffset + row, 0);
                        }
                        wavePhase = ++wavePhase % 12;
                        graphics.drawRegion(logoBuffer, 0, 0, waveWidth, waveHeight, 0, 200, 140, 17);
                    }
                    // A missing image moves the timer on by 30 so the logo screen does not stall
                    // on it.
                    if (waveImage == null && logoTimer >= 0) {
                        logoTimer += 30;
                    }
                    if (titleImage == null && logoTimer >= 30) {
                        logoTimer += 30;
                    }
                    if (logoTimer >= 60) {
                        logoTimer += 30;
                    }
                }
                break;
            case 2:
                if (menuLocked != 1) {
                    if (storyPlaying) {
                        // The story scrolls 2 pixels per frame and ends at the end of the text or
                        // on mask 2048. With 10 lines of 16 pixels, storyLength is 260 and it ends
                        // after about 121 frames.
                        if ((timer += 2) > storyLength - 20 || InputState.isPressed(2048)) {
                            finishStory();
                        }
                    } else if (noSaveNotice) {
                        if (InputState.isPressed(8192)) {
                            noSaveNotice = false;
                        }
                    } else if (confirmOverwrite) {
                        // Confirming deletes both save record stores, ignoring the exception a
                        // missing store raises, then starts the story.
                        if (InputState.isPressed(20480)) {
                            try {
                                RecordStore.deleteRecordStore("CL_GAME_TL");
                            } catch (RecordStoreException e) {}
                            try {
                                RecordStore.deleteRecordStore("CL_GAME_RL");
                            } catch (RecordStoreException e) {}
                            confirmOverwrite = false;
                            startStory();
                        } else if (InputState.isPressed(8192)) {
                            confirmOverwrite = false;
                        }
                    } else if (menuIndex != moveSelection(mainMenuItems, menuIndex)) {
                        menuIndex = moveSelection(mainMenuItems, menuIndex);
                        menuLocked = 1;
                    } else {
                        timer++;
                        if (InputState.isPressed(20480)) {
                            // Entries 0 to 5 start or continue the game, open help, about and
                            // music, and save the clear record; entries 6 and 7 have no action
                            // here.
                            switch (menuIndex) {
                                case -5:
                                    changeScene(8);
                                    break;
                                case 0:
                                    if (hasSave) {
                                        confirmOverwrite = true;
                                        break;
                                    }
                                    startStory();
                                    break;
                                case 1:
                                    {
                                        // The config and clear records are read, then the main
                                        // save; if it loads, the role record follows, the config
                                        // is read again after a clear, and the current scene loads
                                        // in mode 1.
                                        SaveStore.loadRecord("CL_GAME_CF", 1);
                                        SaveStore.loadRecord("CL_GAME_CLEAR", 1);
                                        if (SaveStore.loadRecord("CL_GAME_TL", 1)) {
                                            SaveStore.loadRecord("CL_GAME_RL", 1);
                                            if (gameCleared) {
                                                SaveStore.loadRecord("CL_GAME_CF", 1);
                                            }
                                            CGame.loadMode = 1;
                                            enterScene(sceneId);
                                            break;
                                        }
                                        noSaveNotice = true;
                                        break;
                                    }
                                case 2:
                                    changeScene(9);
                                    break;
                                case 3:
                                    changeScene(10);
                                    break;
                                case 4:
                                    changeScene(21);
                                    break;
                                case 5:
                                    {
                                        SaveStore.saveRecord("CL_GAME_CLEAR", 1);
                                        break;
                                    }
                                default:
                                    break;
                            }
                        }
                    }
                } else {
                    menuLocked = 0;
                }
                if (state == 2) {
                    clearScreen(graphics, 0);
                    if (storyPlaying && storyLength != 0) {
                        clearScreen(graphics, 0);
                        // With storyLength 260, fade mode 1 starts whenever timer is a multiple of
                        // 128 (130 rounded down to 16), and mode 2 on the other multiples of 64.
                        if (timer % (storyLength >> 1 & ~0xf) == 0) {
                            fadeAlpha = 255;
                            fadeMode = 1;
                        } else if (timer % ((storyLength >> 1) - 51 & ~0xf) == 0) {
                            fadeAlpha = 0;
                            fadeMode = 2;
                        }
                        switch (fadeMode) {
                            case 1:
                                if (fadeAlpha >= 0) {
                                    IoUtil.fillAlpha(graphics, 0, 20, 400, 140, fadeAlpha << 24);
                                    fadeAlpha = fadeAlpha - 5 < 0 ? (short) 0 : (short) (fadeAlpha - 5);
                                    break;
                                }
                                fadeMode = -1;
                                break;
                            case 2:
                                if (fadeAlpha <= 255) {
                                    IoUtil.fillAlpha(graphics, 0, 20, 400, 140, fadeAlpha << 24);
                                    fadeAlpha = fadeAlpha + 5 > 255 ? (short) 255 : (short) (fadeAlpha + 5);
                                    break;
                                }
                                fadeMode = -1;
                                break;
                            default:
                                break;
                        }
                        graphics.setClip(0, 125, 400, 115 - FontMetrics.lineHeight);
                        if (textLines != null) {
                            // The text is bottom-centre anchored at y = 240 - timer - 15, so it
                            // rises two pixels a frame inside the clip.
                            IoUtil.drawLines(textLines, 200, 240 - timer - 15, 15838549, -1, 33);
                        }
                        graphics.drawImage(storyImage, 200, 200, 17);
                        graphics.setColor(16777215);
                        graphics.setClip(0, 215, 400, 240);
                        graphics.drawString(GameTexts.skipLabel, 400, 240, 40);
                        break;
                    }
                    ResourceLoader.frames = GameDataLoader.pendingItems;
                    if (menuSprite != null) {
                        // When the intro animation 0 reports flag 4, the menu sprite switches to
                        // animation 1.
                        if (menuSprite.action == 0 && menuSprite.hasFlag(4)) {
                            menuSprite.setAnimIndex(1);
                        }
                        menuSprite.update();
                        menuSprite.draw(graphics);
                    }
                    if (menuTouched) {
                        // The touched button stays highlighted for touchDelay frames, then key
                        // code 5 fires as if it had been pressed.
                        if (--touchDelay <= 0) {
                            menuTouched = false;
                            touchDelay = 8;
                            instance.keyPressed(5);
                        }
                        UiForm.drawSecondarySprite(graphics, 24, menuIndex + 2);
                    }
                    ScreenEffects.drawMenuPanels(graphics);
                    graphics.drawImage(linkImage, 20, 20, 20);
                    graphics.drawImage(closeImage, 390, 10, 24);
                    if (noSaveNotice) {
                        IoUtil.drawConfirm(graphics, noSaveText, null, "\u8fd4\u56de", 13686171, 0);
                        break;
                    }
                    if (confirmOverwrite) {
                        IoUtil.drawConfirm(graphics, overwritePrompt, TextConstants.confirmLabel, TextConstants.cancelLabel, 13686171, 0);
                    }
                }
                break;
            case 3:
                loadProgress++;
                // The load finishes only when the bar has reached 100 and the loader has reached
                // step 100, whichever comes later.
                if ((loadProgress = Math.min(100, loadProgress)) >= 100 && loadStep >= 100) {
                    loadProgress = 0;
                    switch (CGame.loadMode) {
                        case 0:
                            changeScene(4);
                            initActors();
                            // Mode 0 enters play, builds the pool and starts with a reset
                            // inventory.
                            player.resetInventory();
                            break;
                        case 1:
                            initActors();
                            // Mode 1 switches the hero's stats array to statsBase and fills it
                            // from the loaded save, position included, before the stored actor
                            // states are applied.
                            player.stats = player.statsBase;
                            player.copyFrom(SaveStore.gameData);
                            player.posXFixed = SaveStore.gameData.posXFixed;
                            player.posYFixed = SaveStore.gameData.posYFixed;
                            player.updateCamera();
                            Camera.updateCamera(false);
                            restoreSavedStates(sceneId);
                            changeScene(4);
                            break;
                        case 2:
                            {
                                // Mode 2 places the hero at the pending position and facing,
                                // activates the actors in view, applies stored states, and goes to
                                // script-run or play depending on resumeScript.
                                initActors();
                                player.setPos(pendingX, pendingY);
                                player.pushFacing(Entity.sign(pendingDir));
                                player.startAction(0, -1, true);
                                updateActors();
                                restoreSavedStates(sceneId);
                                player.updateCamera();
                                Camera.updateCamera(false);
                                if (resumeScript) {
                                    changeScene(16);
                                    break;
                                }
                                changeScene(4);
                                break;
                            }
                        default:
                            break;
                    }
                    // Script variables of type 2 are cleared after each completed load.
                    for (int i = 0; i < Script.variables.length; i++) {
                        if (Script.variableTypes[i] == 2) {
                            Script.variables[i] = 0;
                        }
                    }
                    InputState.clear();
                    Camera.updateCamera(false);
                    // Scene 3 starts the hero in action 17 and sets tutorialScene.
                    if (sceneId == 3) {
                        player.startAction(17, -1, true);
                        tutorialScene = true;
                    } else {
                        tutorialScene = false;
                    }
                    mapRenderer.buildMinimap();
                }
                if (state == 3) {
                    clearScreen(graphics, 0);
                    graphics.drawImage(loadScreenImage, 0, 0, 0);
                    graphics.drawImage(loadCornerImage, 400, 0, 24);
                    // The bar image is cut to loadProgress percent of its width.
                    graphics.drawRegion(loadBarImage, 0, 0, loadBarImage.getWidth() * loadProgress / 100, loadBarImage.getHeight(), 0, 50, 207, 0);
                    IoUtil.drawNumber(graphics, smallDigits, new StringBuffer().append(loadProgress).append("").toString(), 200, 200, 33, 16);
                    int filled = loadProgress * 183 / 100;
                    graphics.fillRect(filled + 28, 289, 183 - filled, 10);
                    graphics.setColor(10180602);
                    graphics.drawString("\u6e38\u620f\u63d0\u793a", 200, 60, 33);
                    IoUtil.drawLines(textLines, 200, FontMetrics.lineHeight + 60 + 10, 4252415, -1, 33);
                }
                break;
            case 4:
                updateGame();
                if (state == 4) {
                    drawGame(graphics);
                }
                break;
            case 7:
                // Pause menu: entry 0 returns to play or the script, entry 1 opens the shop menu
                // in state 20, entries 2 and 3 open purchases; back returns to play.
                menuIndex = moveSelection(pauseMenuItems, menuIndex);
                if (InputState.isPressed(20480)) {
                    switch (menuIndex) {
                        case 0:
                            if (previousState != 4 && previousState != 16) {
                                changeScene(4);
                                break;
                            }
                            changeScene(previousState);
                            break;
                        case 1:
                            MenuController.setSubMode((byte) 0);
                            MenuController.enterState(11);
                            changeScene(20);
                            MenuController.shopTab = 0;
                            InputState.clear();
                            break;
                        case 2:
                        case 3:
                            // buy gold and double experience are PurchaseDialog products 1 and 2
                            PurchaseDialog.selectProduct((byte) (menuIndex - 1), true);
                            break;
                        default:
                            break;
                    }
                } else if (InputState.isPressed(8192)) {
                    changeScene(4);
                }
                if (state == 7) {
                    drawGame(graphics);
                    graphics.setClip(0, 0, 400, 240);
                    if (ScreenEffects.effectDone) {
                        for (int i = 0; i < pauseMenuItems.length; i++) {
                            int color = menuIndex == i ? 65292 : 16764672;
                            IoUtil.drawText(graphics, pauseMenuItems[i], 200, (FontMetrics.lineHeight + 5) * i + pauseMenuY + 6, 17, color, 0);
                        }
                    }
                }
                break;
            case 8:
                // The exit prompt is drawn only while the state is still 8 after input.
                updateExitConfirm();
                if (state == 8) {
                    clearScreen(graphics, 0);
                    IoUtil.drawText(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f?", 200, 120, 33, 14089984, -1);
                    graphics.setClip(0, 0, 400, 240);
                    if ("\u786e\u5b9a" != null) {
                        IoUtil.drawText(graphics, "\u786e\u5b9a", 0, 240 - FontMetrics.lineHeight, 20, 14089984, 0);
                    }
                    if ("\u8fd4\u56de" != null) {
                        IoUtil.drawText(graphics, "\u8fd4\u56de", 400, 240 - FontMetrics.lineHeight, 24, 14089984, 0);
                    }
                }
                break;
            case 9:
                // Back returns to the previous state; masks 8 and 4 turn the page within
                // pageCount.
                if (InputState.isPressed(8192)) {
                    changeScene(previousState);
                } else if (InputState.isPressed(8)) {
                    if (page < pageCount - 1) {
                        page++;
                    }
                } else if (InputState.isPressed(4) && page > 0) {
                    page--;
                }
                if (state == 9) {
                    clearScreen(graphics, 0);
                    graphics.drawImage(helpImage, 0, 0, 0);
                }
                break;
            case 10:
                if (InputState.isPressed(8192)) {
                    changeScene(previousState);
                }
                if (InputState.isPressed(8)) {
                    if (page < pageCount - 1) {
                        page++;
                    }
                } else if (InputState.isPressed(4) && page > 0) {
                    page--;
                }
                if (state == 10) {
                    clearScreen(graphics, 0);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.drawImage(aboutImage, 165, 37, 0);
                    graphics.drawImage(backImage, 0, 240, 36);
                    // Example: 9 lines give 3 pages; page 3 wraps to 0 and -1 wraps to 2.
                    pageCount = (textLines.length - 1) / 4 + 1;
                    if (page >= pageCount || page < 0) {
                        page = (page + pageCount) % pageCount;
                    }
                    int first = page << 2;
                    for (int i = 0; i < 4 && first + i < textLines.length; i++) {
                        IoUtil.drawText(graphics, textLines[first + i], 200, (FontMetrics.lineHeight + 3) * i + 60 + 35, 33, 16764672, -1);
                    }
                    if (page != 0) {
                        IoUtil.drawText(graphics, "<<", 170, 215, 17, 16764672, -1);
                    }
                    if (page != pageCount - 1) {
                        IoUtil.drawText(graphics, ">>", 230, 215, 17, 16764672, -1);
                    }
                }
                break;
            case 14:
                // Popups are checked in a fixed order: accept text, finish text, reward text, the
                // two notices, the accept prompt, and only then list navigation.
                if (showAcceptText) {
                    if (InputState.isPressed(16384)) {
                        showAcceptText = false;
                        ScreenEffects.clearWindow(ScreenEffects.popupPanel);
                        ScreenEffects.mainPanel = ScreenEffects.addWindow(CGame.questDetailRect[1], CGame.questDetailRect[2],
                                CGame.questDetailRect[3], CGame.questDetailRect[4], 6, ScreenEffects.defaultColor, 3);
                        ScreenEffects.subPanel = ScreenEffects.addWindow(questListRect[1], questListRect[2], questListRect[3],
                                questListRect[4], 6, ScreenEffects.defaultColor, 3);
                    }
                } else if (showFinishText) {
                    if (InputState.isPressed(16384)) {
                        showFinishText = false;
                        showRewardText = true;
                    }
                } else if (showRewardText) {
                    if (InputState.isPressed(16384)) {
                        showRewardText = false;
                        ScreenEffects.clearWindow(ScreenEffects.popupPanel);
                        ScreenEffects.mainPanel = ScreenEffects.addWindow(CGame.questDetailRect[1], CGame.questDetailRect[2],
                                CGame.questDetailRect[3], CGame.questDetailRect[4], 6, ScreenEffects.defaultColor, 3);
                        ScreenEffects.subPanel = ScreenEffects.addWindow(questListRect[1], questListRect[2], questListRect[3],
                                questListRect[4], 6, ScreenEffects.defaultColor, 3);
                        // After the reward text is closed, the quest is completed and the list
                        // windows are rebuilt.
                        Script.completeQuest(questList.questIds[questScroll + questCursor]);
                    }
                } else if (questAcceptedNotice) {
                    if (InputState.isPressed(16384)) {
                        questAcceptedNotice = false;
                    }
                } else if (questDoneNotice) {
                    if (InputState.isPressed(16384)) {
                        questDoneNotice = false;
                    }
                } else if (confirmAccept) {
                    if (InputState.isPressed(1)) {
                        confirmChoice = 0;
                    }
                    if (InputState.isPressed(2)) {
                        confirmChoice = 1;
                    }
                    if (InputState.isPressed(16384)) {
                        switch (confirmChoice) {
                            case 0:
                                // Answer 0 marks the quest accepted (status 1) and shows its
                                // accept text in a popup; answer 1 only closes the prompt.
                                DataRecord.records[questList.questIds[questScroll + questCursor]].status = 1;
                                confirmAccept = false;
                                confirmChoice = 0;
                                showAcceptText = true;
                                ScreenEffects.clearWindow(ScreenEffects.mainPanel);
                                ScreenEffects.clearWindow(ScreenEffects.subPanel);
                                ScreenEffects.popupPanel = ScreenEffects.addWindow(questPopupRect[1], questPopupRect[2], questPopupRect[3],
                                        questPopupRect[4], 6, ScreenEffects.defaultColor, 3);
                                break;
                            case 1:
                                confirmAccept = false;
                                confirmChoice = 0;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // The cursor moves within the three visible rows and the list scrolls when the
                    // cursor would leave them; moving down stops at the last quest.
                    if (InputState.isPressed(1)) {
                        questDoneNotice = false;
                        questAcceptedNotice = false;
                        if (questCursor == 0) {
                            if (questScroll != 0) {
                                questScroll--;
                            }
                        } else {
                            questCursor--;
                        }
                    } else if (InputState.isPressed(2)) {
                        questDoneNotice = false;
                        questAcceptedNotice = false;
                        if (questScroll + questCursor + 1 < questList.count) {
                            if (questCursor < 2) {
                                questCursor++;
                            } else {
                                questScroll++;
                            }
                        }
                    }
                    // Confirm acts on the quest's status: 0 asks to accept, 99 becomes 100 and
                    // shows the finish and reward texts, 100 shows one notice, and any other
                    // status the other notice.
                    if (InputState.isPressed(16384)) {
                        if (DataRecord.records[questList.questIds[questScroll + questCursor]].status == 0) {
                            confirmAccept = true;
                        } else if (DataRecord.records[questList.questIds[questScroll + questCursor]].status == 99) {
                            DataRecord.records[questList.questIds[questScroll + questCursor]].status = 100;
                            showFinishText = true;
                            ScreenEffects.clearWindow(ScreenEffects.mainPanel);
                            ScreenEffects.clearWindow(ScreenEffects.subPanel);
                            ScreenEffects.popupPanel = ScreenEffects.addWindow(questPopupRect[1], questPopupRect[2], questPopupRect[3],
                                    questPopupRect[4], 6, ScreenEffects.defaultColor, 3);
                        } else if (DataRecord.records[questList.questIds[questScroll + questCursor]].status == 100) {
                            questDoneNotice = true;
                        } else {
                            questAcceptedNotice = true;
                        }
                    }
                    if (InputState.isPressed(8192)) {
                        changeScene(16);
                    }
                }
                if (14 == state) {
                    drawGame(graphics);
                    if (ScreenEffects.effectDone) {
                        if (showAcceptText) {
                            graphics.setColor(16711680);
                            drawWrappedBox(graphics, DataRecord.records[questList.questIds[questScroll + questCursor]].acceptText,
                                    questPopupRect, 16776960, 16776960, false);
                            break;
                        }
                        if (showFinishText) {
                            graphics.setColor(16711680);
                            drawWrappedBox(graphics, DataRecord.records[questList.questIds[questScroll + questCursor]].finishText,
                                    questPopupRect, 16776960, 16776960, false);
                            break;
                        }
                        if (showRewardText) {
                            graphics.setColor(16711680);
                            drawWrappedBox(graphics,
                                    new StringBuffer().append("\u83b7\u5f97\u5956\u52b1\uff1a")
                                    .append(getQuestRewardText(questList.questIds[questScroll + questCursor])).toString(),
                                    questPopupRect, 16776960, 16776960, false);
                            break;
                        }
                        drawQuestList(graphics, questListRect, 16777215, 65535);
                        int[] detailRect = CGame.questDetailRect;
                        if (questAcceptedNotice) {
                            graphics.setColor(65535);
                            graphics.drawString("\u4f60\u5df2\u7ecf\u63a5\u53d7\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01",
                                    detailRect[1], detailRect[2], 0);
                            break;
                        }
                        if (questDoneNotice) {
                            graphics.setColor(65535);
                            graphics.drawString("\u4f60\u5df2\u7ecf\u5b8c\u6210\u4e86\u8fd9\u4e2a\u4efb\u52a1\uff01",
                                    detailRect[1], detailRect[2], 0);
                            break;
                        }
                        if (confirmAccept) {
                            graphics.setColor(65535);
                            graphics.drawString(acceptPrompt, detailRect[1], detailRect[2], 0);
                            switch (confirmChoice) {
                                case 0:
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u662f", detailRect[1], detailRect[2] + 20, 0);
                                    graphics.setColor(65535);
                                    graphics.drawString("\u5426", detailRect[1], detailRect[2] + 40, 0);
                                    return;
                                case 1:
                                    graphics.setColor(65535);
                                    graphics.drawString("\u662f", detailRect[1], detailRect[2] + 20, 0);
                                    graphics.setColor(16777215);
                                    graphics.drawString("\u5426", detailRect[1], detailRect[2] + 40, 0);
                                    return;
                                default:
                                    return;
                            }
                        }
                        DataRecord quest = DataRecord.records[questList.questIds[questScroll + questCursor]];
                        String status = "";
                        switch (quest.status) {
                            case 0:
                                status = "\u672a\u63a5\u53d7";
                                break;
                            case 1:
                                status = "\u672a\u5b8c\u6210";
                                break;
                            case 99:
                                status = "\u5df2\u5b8c\u6210,\u672a\u63d0\u4ea4";
                                break;
                            case 100:
                                status = "\u5df2\u5b8c\u6210";
                                break;
                            default:
                                break;
                        }
                        String info = new StringBuffer().append(quest.description).append("|").append("\u4efb\u52a1\u72b6\u6001\uff1a")
                                .append(status).toString();
                        String detail = new StringBuffer().append(info).append("|\u4efb\u52a1\u5956\u52b1\uff1a|")
                                .append(getQuestRewardText(questList.questIds[questScroll + questCursor])).toString();
                        graphics.setColor(65535);
                        // scroll the detail text upward and restart once it has left the box
                        int bottom = drawWrappedText(graphics, detail, questTextY -= 2, detailRect, 20);
                        if (-questTextY > bottom - detailRect[2]) {
                            questTextY = detailRect[4];
                        }
                    }
                }
                break;
            case 15:
                updateDialog();
                if (state == 15) {
                    drawDialog(graphics);
                }
                break;
            case 16:
                Script.run();
                if (state == 16) {
                    drawScriptRun(graphics);
                }
                break;
            case 17:
                updatePan();
                if (state == 17) {
                    drawGame(graphics);
                }
                break;
            case 18:
                updateChoice();
                if (state == 18) {
                    drawChoice(graphics);
                }
                break;
            case 19:
                updateScriptScene();
                if (state == 19) {
                    drawScriptScene(graphics);
                }
                break;
            case 20:
                // State 20 hands input and drawing to MenuController over the map.
                MenuController.handleInput();
                if (state == 20) {
                    clearScreen(graphics, 0);
                    mapRenderer.renderWorld(graphics, Camera.cameraX, Camera.cameraY);
                    MenuController.draw(graphics);
                }
                break;
            case 21:
                menuIndex = moveSelection(TextConstants.musicLabels, menuIndex);
                // Confirm on entry 0 turns music on and starts the scene's track, any other entry
                // turns it off; confirm and back both return to the previous state.
                if (InputState.isPressed(20480)) {
                    if (menuIndex == 0) {
                        SoundPlayer.enabled = true;
                        if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 8 && sceneId != 9 && sceneId != 10
                                && sceneId != 11 && sceneId != 21) {
                            if (sceneId != 4 && sceneId != 5 && sceneId != 16 && sceneId != 17 && sceneId != 18
                                    && sceneId != 19 && sceneId != 20) {
                                if (sceneId != 6 && sceneId != 7 && sceneId != 12 && sceneId != 13 && sceneId != 14
                                        && sceneId != 15) {
                                    SoundPlayer.play(0, -1);
                                } else {
                                    SoundPlayer.play(3, -1);
                                }
                            } else {
                                SoundPlayer.play(2, -1);
                            }
                        } else {
                            SoundPlayer.play(1, -1);
                        }
                    } else {
                        SoundPlayer.enabled = false;
                        SoundPlayer.stop();
                    }
                    changeScene(previousState);
                } else if (InputState.isPressed(8192)) {
                    changeScene(previousState);
                }
                if (state == 21) {
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.drawImage(musicImage, 200, 70, 17);
                    graphics.drawImage(yesImage, 50, 170, 36);
                    graphics.drawImage(noImage, 350, 170, 40);
                    if (SoundPlayer.enabled) {
                        graphics.drawImage(yesFocusImage, 50, 170, 36);
                    } else {
                        graphics.drawImage(noFocusImage, 350, 170, 40);
                    }
                    graphics.drawImage(backImage, 0, 240, 36);
                }
                break;
            case 22:
                // Confirm turns music on and back leaves it off; both go on to the main menu.
                if (InputState.isPressed(20480)) {
                    SoundPlayer.enabled = true;
                    if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 8 && sceneId != 9 && sceneId != 10
                            && sceneId != 11 && sceneId != 21) {
                        if (sceneId != 4 && sceneId != 5 && sceneId != 16 && sceneId != 17 && sceneId != 18
                                && sceneId != 19 && sceneId != 20) {
                            if (sceneId != 6 && sceneId != 7 && sceneId != 12 && sceneId != 13 && sceneId != 14
                                    && sceneId != 15) {
                                SoundPlayer.play(0, -1);
                            } else {
                                SoundPlayer.play(3, -1);
                            }
                        } else {
                            SoundPlayer.play(2, -1);
                        }
                    } else {
                        SoundPlayer.play(1, -1);
                    }
                    changeScene(2);
                } else if (InputState.isPressed(8192)) {
                    SoundPlayer.enabled = false;
                    changeScene(2);
                }
                if (state == 22) {
                    clearScreen(graphics, 0);
                    graphics.drawImage(backgroundImage, 0, 0, 0);
                    graphics.drawImage(musicImage, 200, 70, 17);
                    graphics.drawImage(yesImage, 50, 170, 36);
                    graphics.drawImage(noImage, 350, 170, 40);
                }
                break;
            case 23:
                MenuController.handleOptionInput();
                if (state == 23) {
                    MenuController.drawOptions(graphics);
                }
                break;
            case 24:
                // The purchase dialog handles this state by itself.
                PurchaseDialog.processPurchase();
                if (state == 24) {}
                break;
            case 26:
                if (InputState.isPressed(20480)) {
                    // Confirm and back both return to the music prompt.
                    changeScene(22);
                } else if (InputState.isPressed(8192)) {
                    changeScene(22);
                }
                if (state == 26) {}
                break;
            case 31:
                if (InputState.isPressed(8192)) {
                    changeScene(previousState);
                }
                if (state == 31) {
                    // The shop panel is drawn under the notice only when panel 17 is open.
                    if (MenuController.panelId == 17) {
                        MenuController.drawShop(graphics);
                    }
                    graphics.setClip(0, 0, 400, 240);
                    ScreenEffects.drawWindowFrame(graphics, 20, 90, 360, 60, Integer.MIN_VALUE, 0);
                    IoUtil.drawText(graphics, TextConstants.fillerText, 200, 120 - FontMetrics.lineHeight, 17, 16777215, -1);
                    graphics.setColor(65280);
                    graphics.drawString("\u8fd4\u56de", 380, 150, 40);
                }
                break;
            case 40:
                // Character screen input and drawing belong to MenuController.
                MenuController.handleCharacterInput();
                if (state == 40) {
                    MenuController.drawSell(graphics);
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void pointer2Pressed(int x, int y) {
        // A second touch clears the input and then acts as a normal press.
        InputState.clear();
        pointerPressed(x, y);
    }

    @Override
    protected void pointer2Released(int x, int y) {
        // Lifting the second finger releases everything, then presses again where the first
        // pointer is, if any remain.
        pointerReleased(x, y);
        if (pointerCount != 0) {
            pointerPressed(pointerXs[0], pointerYs[0]);
            InputState.latchPressed();
        }
    }

    @Override
    public void pointerDragged(int x, int y) {
        int dy;
        int dx;
        if (lastDragX == -1 && lastDragY == -1) {
            lastDragX = x;
            lastDragY = y;
            dy = 0;
            dx = 0;
        } else {
            dx = x - lastDragX;
            dy = y - lastDragY;
        }
        // In play, dragging over the on-screen arrows presses direction keys, and the matching
        // highlight flag is set.
        if (state == 4) {
            // on-screen direction pad
            if (x > 0 && x < 28 && y > 180 && y < 220) {
                // Left and right are latched and clear the input only when another key was last,
                // so holding keeps the move going.
                if (lastKeyCode != 3) {
                    InputState.clear();
                }
                keyPressed(3);
                InputState.latchPressed();
                leftPressed = true;
                return;
            }
            leftPressed = false;
            if (x > 48 && x < 87 && y > 183 && y < 217) {
                if (lastKeyCode != 4) {
                    InputState.clear();
                }
                keyPressed(4);
                InputState.latchPressed();
                rightPressed = true;
                return;
            }
            rightPressed = false;
            if (x > 22 && x < 54 && y > 156 && y < 187) {
                // Up and down send key codes 50 and 56, the standard keypad 2 and 8 codes,
                // clearing the input first.
                InputState.clear();
                keyPressed(50);
                upPressed = true;
                return;
            }
            upPressed = false;
            if (x > 18 && x < 61 && y > 219 && y < 240) {
                InputState.clear();
                keyPressed(56);
                downPressed = true;
                return;
            }
            downPressed = false;
        }
        // dragging a scroll bar knob moves the list
        if (MenuController.panelId == 2) {
            short[] rect = UiForm.getCellBounds(2, 27);
            // The knob sits (height - 6) * position / count below the bar top, minus the form
            // scroll; for height 106 and item 5 of 10 that is 50. A drag within 30 pixels of it
            // moving under 10 pixels sideways sends key code 2 when moving down and 1 when moving
            // up.
            int knobY = rect[1] - UiForm.offsetY + (rect[3] - 6) * MenuController.menuModel.getAbsoluteIndex() / MenuController.menuModel.getItemCount();
            if (x > rect[0] - UiForm.offsetX - 30 && x < rect[0] - UiForm.offsetX + 30 && y > knobY - 30 && y < knobY + 30) {
                InputState.clear();
                if (Math.abs(dx) < 10) {
                    if (dy > 0) {
                        keyPressed(2);
                    } else if (dy < 0) {
                        keyPressed(1);
                    }
                }
            }
        }
        if (MenuController.panelId == 3 && MenuController.menuModel.items.size() > 4) {
            short[] rect = UiForm.getCellBounds(3, 36);
            int knobY = rect[1] - UiForm.offsetY + (rect[3] - 6) * MenuController.menuModel.offset / MenuController.menuModel.items.size();
            if (x > rect[0] - UiForm.offsetX - 30 && x < rect[0] - UiForm.offsetX + 30 && y > knobY - 30 && y < knobY + 30) {
                InputState.clear();
                if (Math.abs(dx) < 10) {
                    if (dy > 0) {
                        keyPressed(2);
                    } else if (dy < 0) {
                        keyPressed(1);
                    }
                }
            }
        }
        if (MenuController.panelId == 11) {
            short[] rect = UiForm.getCellBounds(11, 21);
            // Panel 11 places its knob by cursor / 24 and panel 13 by cursor / 9.
            int knobY = rect[1] - UiForm.offsetY + (rect[3] - 6) * MenuController.menuModel.cursor / 24;
            if (x > rect[0] - UiForm.offsetX - 30 && x < rect[0] - UiForm.offsetX + 30 && y > knobY - 30 && y < knobY + 30) {
                InputState.clear();
                if (Math.abs(dx) < 10) {
                    if (dy > 0) {
                        keyPressed(2);
                    } else if (dy < 0) {
                        keyPressed(1);
                    }
                }
            }
        }
        if (MenuController.panelId == 13) {
            short[] rect = UiForm.getCellBounds(13, 6);
            int knobY = rect[1] - UiForm.offsetY + (rect[3] - 6) * MenuController.menuModel.cursor / 9;
            if (x > rect[0] - UiForm.offsetX - 30 && x < rect[0] - UiForm.offsetX + 30 && y > knobY - 30 && y < knobY + 30) {
                InputState.clear();
                if (Math.abs(dx) < 10) {
                    if (dy > 0) {
                        keyPressed(2);
                    } else if (dy < 0) {
                        keyPressed(1);
                    }
                }
            }
        }
        // The position is kept for the next drag's delta.
        lastDragX = x;
        lastDragY = y;
    }

    @Override
    protected void pointerNotInRect(int x, int y) {
        // A touch outside the canvas is handled as a release.
        pointerReleased(-1, -1);
    }

    @Override
    public void pointerPressed(int x, int y) {
        int option = 0;
        // While paused, the bottom-left corner sends key code 6 and the bottom-right key code 7.
        if (paused) {
            if (x < 50 && y > 200) {
                keyPressed(6);
            } else if (x > 350 && y > 200) {
                keyPressed(7);
            }
            timer++;
        } else if (state == 20) {
            MenuController.handleTouch(x, y);
        } else if (state != 4 && state != 16 && state != 15 && state != 18) {
            // The no-save and overwrite prompts map their left button to key code 6 and right
            // button to key code 7.
            if (noSaveNotice || confirmOverwrite) {
                if (x > 0 && x < 67 && y > 135 && y < 160) {
                    instance.keyPressed(6);
                } else if (x > 342 && x < 400 && y > 129 && y < 161) {
                    instance.keyPressed(7);
                }
            }
            if (state == 40) {
                if (MenuController.charUpgradeMode) {
                    if (MenuController.charLockedNotice) {
                        if (UiForm.contains(19, 3, x, y)) {
                            MenuController.charLockedNotice = false;
                        }
                        if (UiForm.contains(19, 2, x, y)) {
                            MenuController.charLockedNotice = false;
                        }
                        return;
                    }
                    if (UiForm.contains(22, 7, x, y)) {
                        instance.keyPressed(7);
                        MenuController.charUpgradeMode = false;
                    }
                    // In upgrade mode, a first tap on slot 0 or 1 selects it. A second tap on a
                    // locked slot shows the locked notice; on an unlocked one it sets script
                    // variable 23 and reloads the scene through saveAndReload.
                    for (int i = 0; i < 2; i++) {
                        if (UiForm.contains(22, i + 5, x, y)) {
                            if (MenuController.charSlot != i) {
                                MenuController.charSlot = i;
                            } else if (!MenuController.unlocked[MenuController.charSlot]) {
                                MenuController.charLockedNotice = true;
                            } else {
                                if (MenuController.charSlot == 0) {
                                    Script.variables[23] = 0;
                                } else {
                                    Script.variables[23] = 1;
                                }
                                saveAndReload(MenuController.slotKey, MenuController.focusRow, MenuController.focusCol,
                                        MenuController.itemId, true);
                            }
                        }
                    }
                } else {
                    // Cell 3 enters upgrade mode if the character is owned and otherwise opens
                    // purchase product 6; cell 4 opens the dialog state.
                    if (UiForm.contains(21, 3, x, y)) {
                        if (MenuController.characterOwned[MenuController.slotIndex]) {
                            MenuController.charUpgradeMode = true;
                        } else {
                            PurchaseDialog.selectProduct((byte) 6, true);
                        }
                    }
                    if (UiForm.contains(21, 4, x, y)) {
                        changeScene(15);
                    }
                }
            }
            if (state == 23) {
                // The first tap on an option selects it and a second tap sends key code 6.
                for (int i = 0; i < 2; i++) {
                    if (UiForm.contains(23, i + 2, x, y)) {
                        if (i != MenuController.shopOption) {
                            MenuController.shopOption = (byte) i;
                        } else {
                            instance.keyPressed(6);
                        }
                    }
                }
            }
            if (state == 22) {
                if (x > 15 && x < 137 && y > 97 && y < 198) {
                    instance.keyPressed(6);
                } else if (x > 257 && x < 400 && y > 97 && y < 198) {
                    instance.keyPressed(7);
                }
            }
            if (state == 9) {
                if (x > 0 && x < 70 && y > 182 && y < 240) {
                    instance.keyPressed(7);
                }
            } else {
                if (state == 8) {
                    if (x > 0 && x < 70 && y > 182 && y < 240) {
                        instance.keyPressed(6);
                    }
                    if (x > 350 && x < 400 && y > 182 && y < 240) {
                        instance.keyPressed(7);
                    }
                }
                if (state == 10) {
                    if (x > 0 && x < 60 && y > 180 && y < 240) {
                        instance.keyPressed(7);
                    }
                    if (x > 147 && x < 191 && y > 204 && y < 236) {
                        instance.keyPressed(3);
                    }
                    if (x > 206 && x < 258 && y > 202 && y < 236) {
                        instance.keyPressed(4);
                    }
                }
                if (state == 2) {
                    if (storyPlaying && x > 350 && x < 400 && y > 200 && y < 240) {
                        finishStory();
                    }
                    // Cells 2 to 9 of form 24 select menu entries 0 to 7 and start the delayed
                    // press.
                    for (int i = 0; i < 8; i++) {
                        if (UiForm.contains(24, i + 2, x, y)) {
                            menuIndex = i;
                            menuTouched = true;
                        }
                    }
                    // The top-left corner asks the platform to open a request and, whether or not
                    // that throws, stops the frame loop.
                    if (x > 0 && x < 80 && y > 0 && y < 70) {
                        try {
                            CMIDlet.instance.platformRequest("http://127.0.0.1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            running = false;
                        }
                    }
                    if (x > 350 && x < 400 && y > 0 && y < 70) {
                        changeScene(8);
                    }
                }
                if (state == 31 && x > 335 && x < 388 && y > 117 && y < 159) {
                    instance.keyPressed(7);
                }
                if (state == 7) {
                    // A tap on a pause row selects it, and a tap on the row already selected sends
                    // key code 5.
                    for (; option < pauseMenuItems.length; option++) {
                        if (x >= pauseMenuX && x <= pauseMenuX + 120 && y > pauseMenuY + 6 + (FontMetrics.lineHeight + 5) * option
                                && y < pauseMenuY + 6 + (FontMetrics.lineHeight + 5) * (option + 1)) {
                            if (menuIndex == option) {
                                instance.keyPressed(5);
                            } else {
                                menuIndex = option;
                            }
                        }
                    }
                } else {
                    if (state == 21) {
                        if (x > 0 && x < 71 && y > 175 && y < 236) {
                            instance.keyPressed(7);
                        }
                        // The left area turns music on with the scene's track and the right area
                        // turns it off.
                        if (x > 15 && x < 137 && y > 97 && y < 174) {
                            SoundPlayer.enabled = true;
                            if (sceneId != 0 && sceneId != 1 && sceneId != 2 && sceneId != 8 && sceneId != 9 && sceneId != 10
                                    && sceneId != 11 && sceneId != 21) {
                                if (sceneId != 4 && sceneId != 5 && sceneId != 16 && sceneId != 17 && sceneId != 18
                                        && sceneId != 19 && sceneId != 20) {
                                    if (sceneId != 6 && sceneId != 7 && sceneId != 12 && sceneId != 13 && sceneId != 14
                                            && sceneId != 15) {
                                        SoundPlayer.play(0, -1);
                                    } else {
                                        SoundPlayer.play(3, -1);
                                    }
                                } else {
                                    SoundPlayer.play(2, -1);
                                }
                            } else {
                                SoundPlayer.play(1, -1);
                            }
                        } else if (x > 257 && x < 400 && y > 97 && y < 174) {
                            SoundPlayer.enabled = false;
                            SoundPlayer.stop();
                        }
                    }
                    if (state == 9) {
                        if (hitTest(x, y, touchRects[7])) {
                            instance.keyPressed(3);
                        } else if (hitTest(x, y, touchRects[8])) {
                            instance.keyPressed(4);
                        }
                    }
                }
            }
        } else {
            // In play and the script states the hero handles the touch.
            player.onTouch(x, y);
        }
    }

    @Override
    public void pointerReleased(int x, int y) {
        attackPressed = false;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        leftJumpPressed = false;
        rightJumpPressed = false;
        skill2Pressed = false;
        skill1Pressed = false;
        skill3Pressed = false;
        skill4Pressed = false;
        InputState.clear();
    }

    @Override
    public void run() {
        // Each frame latches the input, paints synchronously and then yields until 50 ms after it
        // began, so at most 20 frames run per second; a slow frame goes straight into the next
        // one.
        while (running) {
            long frameEnd = System.currentTimeMillis() + 50L;
            System.currentTimeMillis();
            InputState.latchPressed();
            repaint();
            serviceRepaints();
            while (frameEnd > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // When the loop has been stopped, the app is destroyed.
        if (!running) {
            CMIDlet.instance.destroyApp(true);
        }
    }

    @Override
    protected void showNotify() {}
}
