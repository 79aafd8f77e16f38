/*
 * Runs the in-game menu screens as one static state machine: handleInput reads InputState key
 * masks and acts on the current state, enterState switches states and prepares each one's data,
 * and draw renders whichever state sits on top of the state history. handleTouch turns taps into
 * keyPressed calls on the canvas, which then come back through handleInput, or into direct cursor
 * and tab changes. All screens share the single ItemList menuModel, which each state repoints with
 * switchCategory, and a set of notice flags that make a screen wait for one dismiss key before
 * reading anything else. enterState has to run before handleInput, draw or handleTouch for a
 * state, because it records the canvas, the list category and, for state 0, the player that those
 * methods read.
 */
package game;

import javax.microedition.lcdui.Graphics;

import unnamed.Camera;
import unnamed.DataRecord;
import unnamed.FontMetrics;
import unnamed.HeroScene;
import unnamed.ImageSprite;
import unnamed.InputState;
import unnamed.ItemTable;
import unnamed.Script;
import unnamed.SoundPlayer;
import unnamed.Rect;
import unnamed.ResourceLoader;
import unnamed.SaveStore;
import unnamed.GameDataLoader;
import unnamed.TextConstants;
import unnamed.TextRenderer;
import unnamed.UiForm;

/**
 * Holds only static members, so there is one menu session at a time, and the fields below are
 * shared between key input, touch input and drawing.
 */
public final class MenuController {
    /**
     * Canvas that handleTouch sends synthetic key codes to. It is assigned only in enterState, so
     * a touch before the first enterState call has no canvas to reach.
     */
    private static CGame gameCanvas;
    /**
     * Hero the menu reads and edits. It is set from CGame.player when state 0 is entered, while
     * several branches use CGame.player directly instead.
     */
    public static HeroScene player;
    /**
     * One sprite reused for every item icon: placeIcon moves it and sets its frame, and each
     * caller draws it right after, so icons drawn in a loop need no sprites of their own.
     */
    public static ImageSprite iconSprite;
    /**
     * Equipped items offered for engraving in state 4, filled by enterState from getEquippedItems.
     * While it is null, state 4 ignores input and draws only its panel.
     */
    private static Equipment[] items;
    /**
     * Task rows built by enterState(6), each holding the name with a status suffix, the
     * description and the reward text.
     */
    private static String[][] menuRows;
    /**
     * Panel whose touch regions handleTouch checks. enterState sets it to the new state, and
     * dialogs switch it to 9 (use or sell) or 12 (quantity) and back to 3 or 11.
     */
    public static int panelId;
    private static String itemName;
    /**
     * drawSell turns slotKey 4, 6, 8, 12, 16, 18 or 21 into slotIndex 0 to 6. Any other key leaves
     * slotIndex as it was.
     */
    public static int slotKey;
    private static String itemDesc;
    /**
     * Index of the character shown by drawSell and checked against characterOwned in
     * handleCharacterInput.
     */
    public static int slotIndex;
    private static String itemExtra;
    public static int tickCounter;
    /**
     * Set when player.equipItem refuses an item in state 2. While it is set, state 2 only listens
     * for key 8192 to clear it.
     */
    private static boolean equipRefusedNotice;
    /**
     * maxedOut and noGems are computed by refreshUpgradeDetail. On the next confirm in state 4
     * they decide whether the maxed or no-gems notice opens instead of the upgrade roll.
     */
    private static boolean maxedOut;
    /**
     * Current handleInput state. After enterState it always equals stateHistory[historyTop], the
     * value draw switches on.
     */
    private static int state;
    private static boolean noGems;
    private static boolean upgradeDone;
    /**
     * Task list scroll position: rows scrollOffset to scrollOffset+3 are visible and cursorIndex
     * (0 to 3) picks one of them, so the absolute row is their sum.
     */
    private static int scrollOffset;
    private static boolean maxedNotice;
    private static int cursorIndex;
    private static boolean noGemsNotice;
    private static int savedStat;
    private static boolean upgradeFailed;
    /**
     * Position in items of the item being engraved. It wraps at both ends in state 4.
     */
    private static int itemIndex;
    /**
     * 0 or 1 in the use/sell choice of state 3. 0 uses the item and 1 opens the quantity dialog.
     */
    private static int choiceIndex;
    private static boolean infoShown;
    private static boolean finishPending;
    private static boolean noSkillPoints;
    /**
     * Row in settingsLabels, kept within 0 to length-1 by wrapping.
     */
    private static int settingsIndex;
    private static boolean skillMaxed;
    /**
     * The shared list model. Each state points it at its own category, so a state's cursor and
     * offset only mean something after that state's own switchCategory call.
     */
    public static ItemList menuModel;
    /**
     * Stack of entered states, with historyTop as the index of its top and -1 meaning empty.
     * enterState pops back instead of pushing when a state is already on it.
     */
    private static int[] stateHistory;
    private static int historyTop;
    /**
     * Highlighted main menu button, 0 to 5. Most screens draw it as the highlight of panel 0 cells
     * 2 to 7.
     */
    public static int buttonIndex;
    private static final String[] labels;
    private static final String placeholderText;
    /**
     * Candidate minus equipped values for player stats 1, 3, 4, 5 and 6, in that order. They are
     * all zero when no candidate is being compared.
     */
    private static short[] statDeltas;
    /**
     * True while state 2 shows the candidate list for one equipment slot instead of the three slot
     * rows.
     */
    private static boolean equipMode;
    private static String levelTooLowMsg;
    private static String successMsg;
    private static String maxedMsg;
    private static String noGemsMsg;
    private static String upgradeFailMsg;
    /**
     * Inventory tab 0 to 3. Tab t shows list category t + 4.
     */
    private static int tabIndex;
    private static boolean subMenuOpen;
    /**
     * quantityMode opens the sell-quantity dialog, and quantity stays between 1 and the selected
     * stack size.
     */
    private static boolean quantityMode;
    private static int quantity;
    private static String quantityTitle;
    private static String infoText;
    /**
     * Set when an item needs confirming before use. The next confirm press in state 3 uses it.
     */
    private static boolean confirmPending;
    private static String confirmText;
    private static String finishMsg;
    private static String noSkillPointsMsg;
    private static String skillMaxedMsg;
    /**
     * Animation index of each portrait, equal to cursor + 41, refreshed by drawSkills every frame.
     */
    private static int portraitFrameMain;
    private static int portraitFrameAlt;
    public static ImageSprite mainPortrait;
    public static ImageSprite altPortrait;
    private static final String[] settingsLabels;
    /**
     * While true, state 7 reads confirm as leaving to scene 2 and back as closing the prompt, and
     * drawSettings draws only the prompt.
     */
    private static boolean exitConfirmOpen;
    /**
     * Read by enterState(11): 1 opens the buy list on side 0, and any other value opens it on side
     * 1.
     */
    private static byte subMode;
    /**
     * Buy list side: 0 shows category 8 and buys with addEquipment, 1 shows category 9 and buys
     * with addToBag.
     */
    private static int sideIndex;
    private static boolean buyMode;
    /**
     * Units in the buy dialog. It starts at 1 when the dialog opens and has no upper bound other
     * than the gold check refusing the total.
     */
    private static int buyCount;
    private static boolean boughtNotice;
    private static boolean noMoneyNotice;
    private static String boughtText;
    private static String noMoneyText;
    private static boolean exchangeDone;
    private static boolean exchangeFailed;
    private static String exchangeDoneText;
    private static String exchangeFailedText;
    /**
     * Gold paid per exchange, indexed by absolute list position. Its last index, 9, is the divisor
     * drawExchange's scroll bar uses.
     */
    private static final short[] exchangeRewards;
    /**
     * Bag key of the item an exchange spends. drawExchange writes it from the selected row and
     * state 13's confirm reads it.
     */
    private static int selectedItemId;
    /**
     * Touch boxes as {x, y, width, height} in screen coordinates, grouped by use. handleTouch
     * tests group 1 in the quantity dialog, group 3 on panel 0 and group 4 on every panel without
     * an overlay, always with absolute set.
     */
    private static final short[][][] hitBoxes;
    /**
     * Unlock flags for the two selectable heroes. Index 1 starts unlocked and index 0 does not.
     */
    public static boolean[] unlocked;
    private static boolean purchaseOkNotice;
    private static boolean purchaseFailNotice;
    private static boolean tipDismissed;
    private static boolean tipPending;
    public static byte[] sceneIds;
    public static boolean alreadyBought;
    /**
     * Highlighted option on the current shop tab: 0 or 1 on tab 0 and 0 to 3 on tab 1. It resets
     * to 0 when the tab changes by touch.
     */
    public static byte purchaseChoice;
    public static byte shopTab;
    private static String[] characterDescs;
    private static String[] shopItemNames;
    private static String[] exchangeRewardNames;
    private static String[] exchangeSuccessMsgs;
    private static String[] insufficientGemMsgs;
    public static boolean pendingClose;
    public static boolean pendingRefresh;
    public static int shopOption;
    /**
     * Notice texts: entry 0 is the title of both notices, entry 1 the body after an unlock and
     * entry 2 the body when gems run short.
     */
    private static String[] notices;
    /**
     * Shop icon sprites, created on first draw from the frames in shopIconFrames. Tab 0 shows the
     * first two and tab 1 the other four.
     */
    private static ImageSprite[] shopIcons;
    private static int[] shopIconFrames;
    /**
     * Twenty-eight sprites read as four groups of seven: drawSell adds 0, 7, 14 or 21 to slotIndex
     * to pick one from each group.
     */
    public static ImageSprite[] charSprites;
    /**
     * Ownership of the seven characters drawSell can show. An unowned one gets the locked image,
     * and handleCharacterInput offers a purchase for it.
     */
    public static boolean[] characterOwned;
    public static int charSlot;
    public static boolean refreshNeeded;
    public static boolean shopOpen;
    public static boolean charUpgradeMode;
    public static boolean charLockedNotice;
    public static int scrollSpeed;
    public static int lastKey;
    /**
     * Hero highlighted in state 10, 0 or 1. Only handleTouch changes it, and handleInput only
     * reads it.
     */
    private static byte panelIndex;
    /**
     * Gems spent on unlocks. Unlocking hero 1 costs 5, so 7 gems leave 2.
     */
    public static int gemCount;
    // Target x, y and facing that the chapter gate (state 40) passes to CGame.saveAndReload.
    public static int focusRow;
    public static int focusCol;
    public static int itemId;
    
    public static byte getSubMode() {
        return MenuController.subMode;
    }
    
    /**
     * Runs once per input poll for the current state. Most cases check their overlays first, so a
     * shown notice swallows every key but its dismiss key. They then handle list keys, and after
     * that confirm and back.
     */
    public static void handleInput() {
        // The label lets an inner switch leave the whole state switch with break menu, which skips
        // the back-key check that would follow in the same state.
        menu: switch (state) {
            case 0: {
                // buttonIndex wraps over 0 to 5 with keys 4 and 8. For example, key 4 on button 0
                // gives 5 and key 8 on button 5 gives 0.
                if (InputState.isPressed(4)) {
                    if (buttonIndex > 0) {
                        --buttonIndex;
                    }
                    else {
                        buttonIndex = 5;
                    }
                }
                if (InputState.isPressed(8)) {
                    if (buttonIndex < 5) {
                        ++buttonIndex;
                    }
                    else {
                        buttonIndex = 0;
                    }
                }
                // Confirm opens state buttonIndex + 1 for buttons 0 to 4 (button 2 opens state 3)
                // and state 7 for button 5. Taps use CGame.MENU_BUTTON_STATES instead.
                if (InputState.isPressed(20480)) {
                    if (buttonIndex == 5) {
                        enterState(7);
                    }
                    else {
                        enterState(buttonIndex + 1);
                    }
                }
                if (InputState.isPressed(8192)) {
                    CGame.changeScene(4);
                    break;
                }
                break;
            }
            case 1: {
                // State 1 has no controls of its own, and either key leaves to scene 4.
                if (InputState.isPressed(8192) || InputState.isPressed(16384)) {
                    CGame.changeScene(4);
                    break;
                }
                break;
            }
            case 2: {
                // The notice blocks the list: nothing but key 8192 is read until it is cleared.
                if (equipRefusedNotice) {
                    if (InputState.isPressed(8192)) {
                        equipRefusedNotice = false;
                        break;
                    }
                    break;
                }
                else {
                    // handleKeys reports whether the cursor moved, and the comparison is rebuilt
                    // only then, not on every frame the cursor stays on a row.
                    final boolean moved = MenuController.menuModel.handleKeys();
                    final Equipment selected = MenuController.menuModel.getSelected();
                    if (moved && MenuController.equipMode) {
                        computeStatDeltas(selected);
                    }
                    if (MenuController.equipMode) {
                        // Leaving equip mode clears the comparison and goes back to the slot rows
                        // of category 0.
                        if (InputState.isPressed(8192)) {
                            MenuController.equipMode = false;
                            computeStatDeltas(null);
                            MenuController.menuModel.switchCategory(0, false);
                        }
                        if (InputState.isPressed(20480)) {
                            // Row 0 of each equipment list is the "return" entry drawn by
                            // drawEquipment. Confirming it leaves equip mode without equipping
                            // anything. If equipItem refuses, equip mode stays open so the notice
                            // shows over the list.
                            if (MenuController.menuModel.getAbsoluteIndex() != 0) {
                                if (!MenuController.player.equipItem(selected)) {
                                    equipRefusedNotice = true;
                                    break;
                                }
                            }
                            MenuController.equipMode = false;
                            computeStatDeltas(null);
                            MenuController.menuModel.switchCategory(0, false);
                        }
                        break;
                    }
                    else {
                        if (InputState.isPressed(8192)) {
                            // Back returns to scene 16 when the menu was opened from state 15, 16
                            // or 18, and to scene 4 otherwise. States 4 and 5 use the same rule.
                            if (CGame.previousState == 15 || CGame.previousState == 16 || CGame.previousState == 18) {
                                CGame.changeScene(16);
                            }
                            else {
                                CGame.changeScene(4);
                            }
                            break;
                        }
                        if (InputState.isPressed(20480)) {
                            // Slot rows 0, 1 and 2 open candidate categories 1, 2 and 3 and save
                            // the player's stat 20, 21 or 24. computeStatDeltas uses that stat as
                            // the key of the item equipped in that slot.
                            MenuController.equipMode = true;
                            switch (MenuController.menuModel.getAbsoluteIndex()) {
                                case 0: {
                                    MenuController.menuModel.switchCategory(1, true);
                                    MenuController.savedStat = MenuController.player.stats[20];
                                    break;
                                }
                                case 1: {
                                    MenuController.menuModel.switchCategory(2, true);
                                    MenuController.savedStat = MenuController.player.stats[21];
                                    break;
                                }
                                case 2: {
                                    MenuController.menuModel.switchCategory(3, true);
                                    MenuController.savedStat = MenuController.player.stats[24];
                                    break;
                                }
                            }
                        }
                        break;
                    }
                }
            }
            case 3: {
                // State 3's overlays are checked from top to bottom: info, use confirm, quantity
                // dialog, then use/sell choice. The first one open takes the whole frame.
                if (infoShown) {
                    if (InputState.isPressed(8192)) {
                        infoShown = false;
                    }
                    break;
                }
                if (confirmPending) {
                    // Confirm uses the pending item and back drops it. Both return touch handling
                    // to panel 3.
                    if (InputState.isPressed(20480)) {
                        CGame.player.useItem(MenuController.menuModel.getSelected());
                        confirmPending = false;
                        MenuController.panelId = 3;
                    }
                    else if (InputState.isPressed(8192)) {
                        confirmPending = false;
                        MenuController.panelId = 3;
                    }
                    break;
                }
                if (quantityMode) {
                    // The quantity wraps within 1..the stack size returned by getCount. For
                    // example, with 5 held, left from 1 gives 5 and right from 5 gives 1.
                    if (InputState.isPressed(4)) {
                        if (MenuController.quantity > 1) {
                            --MenuController.quantity;
                        }
                        else {
                            MenuController.quantity = MenuController.menuModel.getSelected().getCount();
                        }
                    }
                    else if (InputState.isPressed(8)) {
                        if (MenuController.quantity < MenuController.menuModel.getSelected().getCount()) {
                            ++MenuController.quantity;
                        }
                        else {
                            MenuController.quantity = 1;
                        }
                    }
                    else if (InputState.isPressed(20480)) {
                        // Tab 1 removes items from the main inventory, and the other tabs discard
                        // from the bag. Each unit sold adds getPrice(true) to gold, so
                        // selling 3 at 40 adds 120.
                        switch (MenuController.tabIndex) {
                            case 1: {
                                MenuController.player.removeItem(MenuController.menuModel.getSelected(), MenuController.quantity);
                                break;
                            }
                            default: {
                                MenuController.player.discardBagItem(MenuController.menuModel.getSelected(), MenuController.quantity);
                                break;
                            }
                        }
                        MenuController.player.gold += MenuController.menuModel.getSelected().getPrice(true) * MenuController.quantity;
                        quantityMode = false;
                        MenuController.panelId = 3;
                        // A stack sold down to zero is removed at its absolute index, so the list
                        // does not keep an empty row.
                        if (MenuController.menuModel.getSelected().getCount() <= 0) {
                            MenuController.menuModel.removeAt(MenuController.menuModel.getAbsoluteIndex());
                        }
                    }
                    else if (InputState.isPressed(8192)) {
                        quantityMode = false;
                        MenuController.panelId = 3;
                    }
                    break;
                }
                if (subMenuOpen) {
                    // Keys 1 and 2 both toggle between the two choices.
                    if (InputState.isPressed(1) || InputState.isPressed(2)) {
                        choiceIndex = ((choiceIndex == 0) ? 1 : 0);
                    }
                    if (InputState.isPressed(20480)) {
                        switch (choiceIndex) {
                            case 0: {
                                MenuController.subMenuOpen = false;
                                final Equipment selected = MenuController.menuModel.getSelected();
                                // getDetail must hold a decimal number, since parseInt throws
                                // otherwise. An item with detail 5 is not used at once: when
                                // script variable 10 is nonzero a message is shown, otherwise the
                                // use confirm opens and the confirm branch above uses the item.
                                if (Integer.parseInt(selected.getDetail()) == 5) {
                                    if (Script.variables[10] != 0) {
                                        CGame.showMessage((byte)2, GameTexts.returnScrollHint, (short)402);
                                        break;
                                    }
                                    MenuController.confirmPending = true;
                                    break;
                                }
                                else {
                                    // Other items are used immediately, and a stack emptied by the
                                    // use is removed from the list.
                                    CGame.player.useItem(selected);
                                    MenuController.panelId = 3;
                                    if (MenuController.menuModel.getSelected().getCount() <= 0) {
                                        MenuController.menuModel.removeAt(MenuController.menuModel.getAbsoluteIndex());
                                        break;
                                    }
                                    break;
                                }
                            }
                            case 1: {
                                // The second choice opens the quantity dialog at 1. tabIndex is
                                // still 0 here, so the sale goes through discardBagItem.
                                MenuController.subMenuOpen = false;
                                quantityMode = true;
                                MenuController.panelId = 12;
                                MenuController.quantity = 1;
                                break;
                            }
                        }
                    }
                    if (InputState.isPressed(8192)) {
                        MenuController.subMenuOpen = false;
                        MenuController.panelId = 3;
                        break;
                    }
                    break;
                }
                else {
                    MenuController.menuModel.handleKeys();
                    final int previousIndex = MenuController.tabIndex;
                    // Tabs wrap over 0 to 3 with keys 4 and 8. A change resets UiForm.textKey and
                    // loads category tab + 4; for example, key 8 on tab 3 gives tab 0 and category
                    // 4.
                    if (InputState.isPressed(4)) {
                        if (MenuController.tabIndex > 0) {
                            --MenuController.tabIndex;
                        }
                        else {
                            MenuController.tabIndex = 3;
                        }
                    }
                    if (InputState.isPressed(8)) {
                        if (MenuController.tabIndex < 3) {
                            ++MenuController.tabIndex;
                        }
                        else {
                            MenuController.tabIndex = 0;
                        }
                    }
                    if (previousIndex != MenuController.tabIndex) {
                        UiForm.textKey = -1;
                        switch (MenuController.tabIndex) {
                            case 0: {
                                MenuController.menuModel.switchCategory(4, true);
                                break;
                            }
                            case 1: {
                                MenuController.menuModel.switchCategory(5, true);
                                break;
                            }
                            case 2: {
                                MenuController.menuModel.switchCategory(6, true);
                                break;
                            }
                            case 3: {
                                MenuController.menuModel.switchCategory(7, true);
                                break;
                            }
                        }
                    }
                    if (InputState.isPressed(20480)) {
                        // Confirm on an empty tab does nothing.
                        if (MenuController.menuModel.getItemCount() <= 0) {
                            break;
                        }
                        final Equipment selected = MenuController.menuModel.getSelected();
                        // Tab 0 opens the use/sell choice. Tabs 1 to 3 open the quantity dialog
                        // when getPrice(false) is above 0 and otherwise show infoText, and break
                        // menu then skips the back check below.
                        switch (MenuController.tabIndex) {
                            case 0: {
                                MenuController.subMenuOpen = true;
                                MenuController.choiceIndex = 0;
                                MenuController.panelId = 9;
                                break;
                            }
                            case 1:
                            case 2:
                            case 3: {
                                if (selected.getPrice(false) > 0) {
                                    quantityMode = true;
                                    MenuController.panelId = 12;
                                    MenuController.quantity = 1;
                                    break;
                                }
                                infoShown = true;
                                break menu;
                            }
                        }
                    }
                    if (InputState.isPressed(8192)) {
                        CGame.changeScene(4);
                        break;
                    }
                    break;
                }
            }
            case 4: {
                // With no equipped items, state 4 ignores every key, including back.
                if (MenuController.items != null) {
                    // Result notices close with key 8192. After an upgrade roll the detail is
                    // rebuilt, so the new level, gem count and rate show.
                    if (upgradeDone) {
                        if (InputState.isPressed(8192)) {
                            refreshUpgradeDetail();
                            upgradeDone = false;
                        }
                        break;
                    }
                    if (noGemsNotice) {
                        if (InputState.isPressed(8192)) {
                            noGemsNotice = false;
                        }
                        break;
                    }
                    if (maxedNotice) {
                        if (InputState.isPressed(8192)) {
                            maxedNotice = false;
                        }
                        break;
                    }
                    if (upgradeFailed) {
                        if (InputState.isPressed(8192)) {
                            refreshUpgradeDetail();
                            upgradeFailed = false;
                        }
                        break;
                    }
                    if (InputState.isPressed(8192)) {
                        if (CGame.previousState == 15 || CGame.previousState == 16 || CGame.previousState == 18) {
                            CGame.changeScene(16);
                        }
                        else {
                            CGame.changeScene(4);
                        }
                    }
                    if (MenuController.items != null) {
                        if (InputState.isPressed(20480)) {
                            // The maxed or no-gems notice opens instead of a roll, based on the
                            // flags refreshUpgradeDetail last computed.
                            if (maxedOut) {
                                maxedNotice = true;
                                break;
                            }
                            if (noGems) {
                                noGemsNotice = true;
                                break;
                            }
                            // The roll succeeds when it is at most getSuccessRate(nextLevel). With
                            // a rate of 85, a roll of 60 upgrades and a roll of 90 fails.
                            final int roll = IoUtil.random(1, 100);
                            final int nextLevel = MenuController.items[itemIndex].getLevel() + 1;
                            if (roll <= MenuController.items[itemIndex].getSuccessRate(nextLevel)) {
                                // The item is unequipped before levelUp and equipped again after
                                // it, so whatever those calls apply to the hero is removed at the
                                // old level and redone at the new one.
                                CGame.player.unequipItem(MenuController.items[itemIndex]);
                                MenuController.items[itemIndex].levelUp();
                                CGame.player.equipItem(MenuController.items[itemIndex]);
                                // One gem is used on success and also on failure. Its bag key is
                                // the item's gem index with bit 0x1000 set, the same key scheme
                                // drawExchange uses.
                                CGame.player.consumeBagItem(MenuController.items[itemIndex].getGemIndex() | 0x1000, 1);
                                upgradeDone = true;
                                break;
                            }
                            // A failed roll still spends one gem, and only this path also consumes
                            // the remaining input.
                            CGame.player.consumeBagItem(MenuController.items[itemIndex].getGemIndex() | 0x1000, 1);
                            upgradeFailed = true;
                            InputState.consume();
                            break;
                        }
                        else if (MenuController.items.length >= 2) {
                            if (InputState.isPressed(4)) {
                                if (--MenuController.itemIndex < 0) {
                                    MenuController.itemIndex = MenuController.items.length - 1;
                                }
                                refreshUpgradeDetail();
                            }
                            else if (InputState.isPressed(8)) {
                                if (++MenuController.itemIndex >= MenuController.items.length) {
                                    MenuController.itemIndex = 0;
                                }
                                refreshUpgradeDetail();
                            }
                        }
                    }
                    break;
                }
                break;
            }
            case 5: {
                final HeroScene hero = CGame.player;
                // While a skill notice is up, only key 8192 is read, and it clears all three skill
                // flags.
                if (!noSkillPoints && !skillMaxed) {
                    // Closing the upgrade notice calls refreshItems after the skill was swapped in
                    // hero.spells.
                    if (finishPending) {
                        if (InputState.isPressed(8192)) {
                            skillMaxed = false;
                            noSkillPoints = false;
                            finishPending = false;
                            InputState.consume();
                            MenuController.menuModel.refreshItems();
                        }
                        break;
                    }
                    MenuController.menuModel.handleKeys();
                    if (InputState.isPressed(8192)) {
                        if (CGame.previousState == 15 || CGame.previousState == 16 || CGame.previousState == 18) {
                            CGame.changeScene(16);
                        }
                        else {
                            CGame.changeScene(4);
                        }
                        break;
                    }
                    // Confirm counts when pressed or held. Holding it spends one point per call
                    // until points run out, the skill is maxed or it upgrades.
                    if (!InputState.isPressed(20480) && !InputState.isHeld(20480)) {
                        break;
                    }
                    // Skill points live in stats[36]. The same point is also taken from statsBase
                    // or statsAlt, chosen by map flag 23, so the copy for the active character
                    // stays in step when stats is not that array itself.
                    if (hero.stats[36] <= 0) {
                        noSkillPoints = true;
                        break;
                    }
                    // A negative icon frame marks a skill that can't be raised further.
                    if (MenuController.menuModel.getSelected().getIconFrame() < 0) {
                        skillMaxed = true;
                        break;
                    }
                    // required comes from column 6 of the skill's type2Stats row, and info[4]
                    // counts points put in. With required 3 and 2 invested, one more point makes 3
                    // and swaps the skill for the one named in column 2.
                    final short required = ItemTable.type2Stats[MenuController.menuModel.getSelected().getIndex()][6];
                    --hero.stats[36];
                    if (Script.variables[23] == 0 && hero.stats != CGame.player.statsBase) {
                        --CGame.player.statsBase[36];
                    }
                    else if (Script.variables[23] != 0 && hero.stats != CGame.player.statsAlt) {
                        --CGame.player.statsAlt[36];
                    }
                    ++MenuController.menuModel.getSelected().info[4];
                    if (MenuController.menuModel.getSelected().info[4] >= required) {
                        // Every spell slot that holds the old skill object, compared by reference,
                        // is pointed at the new one.
                        final Equipment upgraded = Equipment.create((short)2, ItemTable.type2Stats[MenuController.menuModel.getSelected().getIndex()][2]);
                        for (int i = 0; i < hero.spells.length; ++i) {
                            if (hero.spells[i] == MenuController.menuModel.getSelected()) {
                                hero.spells[i] = upgraded;
                            }
                        }
                        finishPending = true;
                        InputState.consume();
                    }
                    break;
                }
                // Key 8192 dismisses the no-points or maxed notice.
                if (InputState.isPressed(8192)) {
                    skillMaxed = false;
                    noSkillPoints = false;
                    finishPending = false;
                    InputState.consume();
                }
                break;
            }
            case 6: {
                if (InputState.isPressed(8192)) {
                    // Back goes to settings. If state 7 is already on the history stack,
                    // enterState pops back to it; otherwise it is pushed.
                    enterState(7);
                    break;
                }
                if (InputState.isPressed(1)) {
                    // Key 1 moves the cursor up and scrolls only from the top row. UiForm.setState
                    // gets the absolute row.
                    if (MenuController.cursorIndex > 0) {
                        --MenuController.cursorIndex;
                    }
                    else if (MenuController.scrollOffset > 0) {
                        --MenuController.scrollOffset;
                    }
                    UiForm.setState(MenuController.cursorIndex + MenuController.scrollOffset);
                    break;
                }
                if (InputState.isPressed(2)) {
                    // Key 2 moves the cursor to the last visible row, then scrolls until the
                    // offset reaches length - 4. With 6 tasks the cursor runs 0 to 3 and the
                    // offset 0 to 2; with 4 or fewer the list never scrolls.
                    final int visibleRows = Math.min(4, MenuController.menuRows.length);
                    if (MenuController.cursorIndex < visibleRows - 1) {
                        ++MenuController.cursorIndex;
                    }
                    else if (MenuController.scrollOffset < MenuController.menuRows.length - 4) {
                        ++MenuController.scrollOffset;
                    }
                    UiForm.setState(MenuController.cursorIndex + MenuController.scrollOffset);
                    break;
                }
                break;
            }
            case 7: {
                if (InputState.isPressed(1)) {
                    // The settings cursor wraps over the labels in both directions.
                    if (--MenuController.settingsIndex < 0) {
                        MenuController.settingsIndex = MenuController.settingsLabels.length - 1;
                    }
                    break;
                }
                if (InputState.isPressed(2)) {
                    if (++MenuController.settingsIndex > MenuController.settingsLabels.length - 1) {
                        MenuController.settingsIndex = 0;
                    }
                    break;
                }
                if (InputState.isPressed(20480)) {
                    // While the exit confirm is up, confirm releases resources and jumps to scene
                    // 2 instead of running the selected entry.
                    if (exitConfirmOpen) {
                        exitConfirmOpen = false;
                        CGame.releaseResources(true);
                        CGame.changeScene(2);
                        break;
                    }
                    switch (MenuController.settingsIndex) {
                        case 0: {
                            // Turning music on picks a track from the current scene: track 1 for
                            // scenes 0, 1, 2, 8 to 11 and 21; track 2 for 4, 5 and 16 to 20; track
                            // 3 for 6, 7 and 12 to 15; and track 0 for any other scene.
                            final boolean musicOn = !SoundPlayer.enabled;
                            SoundPlayer.enabled = musicOn;
                            if (musicOn) {
                                if (CGame.sceneId == 0 || CGame.sceneId == 1 || CGame.sceneId == 2 || CGame.sceneId == 8 || CGame.sceneId == 9 || CGame.sceneId == 10 || CGame.sceneId == 11 || CGame.sceneId == 21) {
                                    SoundPlayer.play(1, -1);
                                    break;
                                }
                                if (CGame.sceneId == 4 || CGame.sceneId == 5 || CGame.sceneId == 16 || CGame.sceneId == 17 || CGame.sceneId == 18 || CGame.sceneId == 19 || CGame.sceneId == 20) {
                                    SoundPlayer.play(2, -1);
                                    break;
                                }
                                if (CGame.sceneId == 6 || CGame.sceneId == 7 || CGame.sceneId == 12 || CGame.sceneId == 13 || CGame.sceneId == 14 || CGame.sceneId == 15) {
                                    SoundPlayer.play(3, -1);
                                    break;
                                }
                                SoundPlayer.play(0, -1);
                                break;
                            }
                            else {
                                SoundPlayer.stop();
                                break;
                            }
                        }
                        // Entry 1 changes to scene 9, while entry 2 only raises the exit prompt
                        // and leaves the next confirm to act on it.
                        case 1: {
                            CGame.changeScene(9);
                            break;
                        }
                        case 2: {
                            exitConfirmOpen = true;
                            break;
                        }
                        // Entry 3 opens the task list. buttonIndex is reset so
                        // the main menu highlight starts at the first button.
                        case 3: {
                            enterState(6);
                            buttonIndex = 0;
                            InputState.consume();
                            break;
                        }
                    }
                    break;
                }
                if (InputState.isPressed(8192)) {
                    // Back closes the exit prompt first, and a second back leaves to scene 4.
                    if (exitConfirmOpen) {
                        exitConfirmOpen = false;
                        break;
                    }
                    CGame.changeScene(4);
                    break;
                }
                break;
            }
            case 10: {
                // Key 4096 acts on the highlighted hero. An unlocked one becomes the active
                // character, and play starts in scene 16.
                if (InputState.isPressed(4096)) {
                    switch (MenuController.panelIndex) {
                        case 0: {
                            if (MenuController.unlocked[panelIndex]) {
                                // Script variable 23 and stat 37 record the choice. stats[37] is
                                // written before stats is swapped, so it lands in the array that
                                // was active before. Hero 1 switches stats to statsAlt, and each
                                // hero starts with equipment (0, 0) added and equipped.
                                Script.variables[23] = (short)panelIndex;
                                CGame.player.stats[37] = (short)panelIndex;
                                if (Script.variables[23] == 1) {
                                    CGame.player.stats = CGame.player.statsAlt;
                                }
                                final Equipment starter = Equipment.create((short)0, (short)0);
                                CGame.player.addEquipment(starter);
                                CGame.player.equipItem(starter);
                                CGame.changeScene(16);
                                break;
                            }
                            // A locked hero 0 is not unlocked here: the filler text is set and the
                            // game changes to scene 31.
                            TextConstants.fillerText = "\u6fc0\u6d3b\u5b8c\u6210\u540e \u624d\u80fd\u8d2d\u4e70";
                            CGame.changeScene(31);
                            break;
                        }
                        case 1: {
                            if (MenuController.unlocked[panelIndex]) {
                                Script.variables[23] = (short)panelIndex;
                                CGame.player.stats[37] = (short)panelIndex;
                                if (Script.variables[23] == 1) {
                                    CGame.player.stats = CGame.player.statsAlt;
                                }
                                final Equipment starter = Equipment.create((short)0, (short)0);
                                CGame.player.addEquipment(starter);
                                CGame.player.equipItem(starter);
                                CGame.changeScene(16);
                                break;
                            }
                            // Hero 1 unlocks for 5 gems, is saved with saveRecord and raises the
                            // success notice. With fewer than 5 gems the failure notice opens and
                            // nothing is spent.
                            if (MenuController.gemCount >= 5) {
                                MenuController.gemCount -= 5;
                                MenuController.unlocked[panelIndex] = true;
                                SaveStore.saveRecord("CL_GAME_CF", 1);
                                MenuController.purchaseOkNotice = true;
                                break;
                            }
                            MenuController.purchaseFailNotice = true;
                            break;
                        }
                    }
                }
                break;
            }
            case 11: {
                if (boughtNotice) {
                    if (InputState.isPressed(8192)) {
                        boughtNotice = false;
                    }
                    break;
                }
                if (noMoneyNotice) {
                    // The no-money notice closes only when key 8192 is pressed without 20480 in
                    // the same frame.
                    if (!InputState.isPressed(20480) && InputState.isPressed(8192)) {
                        noMoneyNotice = false;
                    }
                    break;
                }
                if (buyMode) {
                    // Key 4 lowers the count but not below 1, and key 8 raises it without limit.
                    if (InputState.isPressed(4) && buyCount > 1) {
                        --buyCount;
                    }
                    if (InputState.isPressed(8)) {
                        ++buyCount;
                    }
                    // Total cost is unit price times count. For example, 3 at 150 costs 450, which
                    // is taken from gold.
                    final int total = MenuController.menuModel.getSelected().getPrice(false) * buyCount;
                    if (InputState.isPressed(20480)) {
                        // The whole purchase fails when the total is above gold. Gold equal to the
                        // total is enough, so 450 of 450 leaves 0.
                        if (total > MenuController.player.gold) {
                            noMoneyNotice = true;
                            break;
                        }
                        buyMode = false;
                        boughtNotice = true;
                        MenuController.player.addGold(-total);
                        // Side 0 adds the selected item to equipment once per unit, and side 1
                        // adds it to the bag. The same Equipment object is passed each time.
                        switch (sideIndex) {
                            case 0: {
                                for (int j = 0; j < buyCount; ++j) {
                                    MenuController.player.addEquipment(MenuController.menuModel.getSelected());
                                }
                                break;
                            }
                            case 1: {
                                for (int k = 0; k < buyCount; ++k) {
                                    MenuController.player.addToBag(MenuController.menuModel.getSelected());
                                }
                                break;
                            }
                        }
                        MenuController.panelId = 11;
                    }
                    // Back cancels the dialog, resets the count to 0 and returns touch to panel
                    // 11.
                    if (InputState.isPressed(8192)) {
                        buyMode = false;
                        MenuController.panelId = 11;
                        buyCount = 0;
                    }
                    break;
                }
                if (InputState.isPressed(4) || InputState.isPressed(8)) {
                    // Keys 4 and 8 toggle the side and reload its category, and other input goes
                    // to list navigation.
                    sideIndex = ((sideIndex == 0) ? 1 : 0);
                    MenuController.menuModel.switchCategory((sideIndex == 0) ? 8 : 9, true);
                }
                else {
                    MenuController.menuModel.handleKeys();
                }
                // Keys 8192 and 16 empty the list and leave: back to state 16 when opened from
                // there, otherwise to scene 4.
                if (InputState.isPressed(8192) || InputState.isPressed(16)) {
                    if (CGame.previousState == 16) {
                        MenuController.menuModel.clearItems();
                        CGame.changeScene(CGame.previousState);
                    }
                    else {
                        MenuController.menuModel.clearItems();
                        CGame.changeScene(4);
                    }
                }
                if (InputState.isPressed(20480)) {
                    // Confirm opens the buy dialog at count 1 on panel 12.
                    buyCount = 1;
                    buyMode = true;
                    MenuController.panelId = 12;
                    break;
                }
                break;
            }
            case 13: {
                // After an exchange result, only key 8192 is read, to close it.
                if (exchangeDone || exchangeFailed) {
                    if (InputState.isPressed(8192)) {
                        exchangeDone = false;
                        exchangeFailed = false;
                    }
                    break;
                }
                if (InputState.isPressed(8192)) {
                    MenuController.menuModel.clearItems();
                    CGame.changeScene(CGame.previousState);
                }
                if (InputState.isPressed(20480)) {
                    // The exchange spends 10 units of the bag item keyed by selectedItemId.
                    // drawExchange sets that id each frame. The reward is the exchangeRewards entry at the
                    // absolute list position.
                    final Equipment stock = (Equipment) CGame.player.bagItems.get(new StringBuffer().append(MenuController.selectedItemId).append("").toString());
                    // No stock of that item, or fewer than 10, fails without changes. With 10 or
                    // more, 10 are taken from info[2] and the reward is paid; for example,
                    // absolute row 4 pays 800 gold.
                    if (stock == null) {
                        exchangeFailed = true;
                        break;
                    }
                    if (stock.getCount() >= 10) {
                        stock.info[2] -= 10;
                        CGame.player.addGold(MenuController.exchangeRewards[MenuController.menuModel.getCursor() + MenuController.menuModel.getOffset()]);
                        // A stack left empty is removed from bagItems under the same
                        // decimal-string key.
                        if (stock.getCount() <= 0) {
                            CGame.player.bagItems.remove(new StringBuffer().append(MenuController.selectedItemId).append("").toString());
                        }
                        exchangeDone = true;
                    }
                    else {
                        exchangeFailed = true;
                    }
                }
                // Navigation runs after confirm, so a move in the same frame applies after the
                // exchange has used the old row.
                MenuController.menuModel.handleKeys();
                break;
            }
            case 16: {
                // Shop tab 0 unlocks heroes, and tab 1 sells products through PurchaseDialog.
                switch (MenuController.shopTab) {
                    case 0: {
                        if (InputState.isPressed(4096)) {
                            switch (MenuController.purchaseChoice) {
                                case 0: {
                                    // Hero 0 is bought through PurchaseDialog product 0, and hero
                                    // 1 unlocks for 5 gems as in state 10. An already unlocked
                                    // choice leaves with break menu, which also skips the back
                                    // check.
                                    if (!MenuController.unlocked[MenuController.purchaseChoice]) {
                                        PurchaseDialog.selectProduct((byte)0, true);
                                        break;
                                    }
                                    break menu;
                                }
                                case 1: {
                                    if (!MenuController.unlocked[MenuController.purchaseChoice]) {
                                        if (MenuController.gemCount >= 5) {
                                            MenuController.gemCount -= 5;
                                            MenuController.unlocked[MenuController.purchaseChoice] = true;
                                            SaveStore.saveRecord("CL_GAME_CF", 1);
                                            MenuController.purchaseOkNotice = true;
                                            break;
                                        }
                                        MenuController.purchaseFailNotice = true;
                                        break;
                                    }
                                    break menu;
                                }
                            }
                        }
                        if (InputState.isPressed(8192)) {
                            CGame.changeScene(4);
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (InputState.isPressed(4096)) {
                            // Choices 0, 2 and 3 open products 1, 3 and 4. Choice 1 opens product
                            // 2 unless alreadyBought is set; in that case the filler text is set,
                            // scene 31 opens and both tip flags clear.
                            switch (MenuController.purchaseChoice) {
                                case 0: {
                                    PurchaseDialog.selectProduct((byte)1, false);
                                    break;
                                }
                                case 1: {
                                    if (MenuController.alreadyBought) {
                                        TextConstants.fillerText = "\u4f60\u5df2\u7ecf\u8d2d\u4e70\u8fc7\u4e86";
                                        CGame.changeScene(31);
                                        MenuController.tipDismissed = false;
                                        MenuController.tipPending = false;
                                        break;
                                    }
                                    PurchaseDialog.selectProduct((byte)2, true);
                                    break;
                                }
                                case 2: {
                                    PurchaseDialog.selectProduct((byte)3, false);
                                    break;
                                }
                                case 3: {
                                    PurchaseDialog.selectProduct((byte)4, false);
                                    break;
                                }
                            }
                        }
                        if (InputState.isPressed(8192)) {
                            CGame.changeScene(4);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
        }
        // Any key press resets UiForm's text scroll, so a scrolling text restarts from its top
        // after input.
        if (InputState.anyPressed()) {
            UiForm.textScrollY = 0;
        }
    }
    
    public static void setSubMode(final byte subMode) {
        MenuController.subMode = subMode;
    }
    
    /**
     * Makes panelId the current state, keeps stateHistory as a path without repeats, and resets
     * that state's data. For example, history [0, 2] with enterState(3) gives [0, 2, 3], and
     * enterState(0) from there gives [0]. Because a revisited state pops back to its entry, each
     * state value appears at most once on the stack.
     */
    public static void enterState(final int panelId) {
        final int defaultSide = 0;
        // The canvas is stored on every call because handleTouch sends synthetic key codes to it.
        MenuController.gameCanvas = CMIDlet.canvas;
        MenuController.panelId = panelId;
        // Returning to a state already on the history stack drops everything above it.
        boolean found = false;
        for (int i = 0; i <= MenuController.historyTop; ++i) {
            if (MenuController.stateHistory[i] == panelId) {
                MenuController.historyTop = i;
                MenuController.state = MenuController.stateHistory[MenuController.historyTop];
                found = true;
                break;
            }
        }
        if (!found) {
            MenuController.state = panelId;
            ++MenuController.historyTop;
            MenuController.stateHistory[MenuController.historyTop] = MenuController.state;
        }
        switch (MenuController.state) {
            case 0: {
                MenuController.buttonIndex = 0;
                // State 0 is where MenuController.player is set. Other states read it as it was
                // left by the last visit to state 0.
                MenuController.player = CGame.player;
                break;
            }
            case 2: {
                // State 2 starts on the slot rows with no comparison shown.
                MenuController.equipMode = false;
                computeStatDeltas(null);
                MenuController.menuModel.switchCategory(0, true);
                break;
            }
            case 3: {
                // State 3 starts on tab 0 and category 4 with the quantity dialog and use/sell
                // choice closed.
                quantityMode = false;
                MenuController.subMenuOpen = false;
                MenuController.tabIndex = 0;
                MenuController.menuModel.switchCategory(4, true);
                break;
            }
            case 4: {
                // State 4 fetches the equipped items. When there are some, it starts at the first
                // with both flags cleared and builds its detail text.
                if ((MenuController.items = CGame.player.getEquippedItems()) != null) {
                    MenuController.itemIndex = 0;
                    noGems = false;
                    maxedOut = false;
                    refreshUpgradeDetail();
                    break;
                }
                break;
            }
            case 5: {
                // Portraits are created once per character. The frame, cursor + 41, is read before
                // the list switches to category 10, so the cursor is the previous list's. Each
                // portrait is centred on panel 5 cell 14.
                ResourceLoader.frames = GameDataLoader.items;
                if (Script.variables[23] == 0) {
                    if (MenuController.mainPortrait == null) {
                        MenuController.mainPortrait = new ImageSprite(GameDataLoader.slots[0]);
                        MenuController.portraitFrameMain = MenuController.menuModel.getCursor() + 41;
                    }
                    MenuController.mainPortrait.setAnimIndex(MenuController.portraitFrameMain);
                    final short[] bounds = UiForm.getCellBounds(5, 14);
                    MenuController.mainPortrait.setPosition(bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY);
                }
                if (Script.variables[23] == 1) {
                    if (MenuController.altPortrait == null) {
                        MenuController.altPortrait = new ImageSprite(GameDataLoader.slots[11]);
                        MenuController.portraitFrameAlt = MenuController.menuModel.getCursor() + 41;
                    }
                    MenuController.altPortrait.setAnimIndex(MenuController.portraitFrameAlt);
                    final short[] bounds = UiForm.getCellBounds(5, 14);
                    MenuController.altPortrait.setPosition(bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY);
                }
                MenuController.menuModel.switchCategory(10, true);
                InputState.consume();
                break;
            }
            case 6: {
                // Each active quest id becomes a row. The row holds the record name with one
                // suffix for status 99 and another for any other status, the description, and the
                // reward text from CGame.
                final int[] taskIds = Script.getActiveQuestIds();
                MenuController.menuRows = new String[taskIds.length][3];
                for (int j = 0; j < taskIds.length; ++j) {
                    MenuController.menuRows[j][0] = DataRecord.records[taskIds[j]].name;
                    if (DataRecord.records[taskIds[j]].status == 99) {
                        MenuController.menuRows[j][0] = new StringBuffer().append(MenuController.menuRows[j][0]).append(GameTexts.notSubmitted).toString();
                    }
                    else {
                        MenuController.menuRows[j][0] = new StringBuffer().append(MenuController.menuRows[j][0]).append(GameTexts.incomplete).toString();
                    }
                    MenuController.menuRows[j][1] = DataRecord.records[taskIds[j]].description;
                    MenuController.menuRows[j][2] = CGame.getQuestRewardText(taskIds[j]);
                }
                // The list opens at the first row, and UiForm state 0 matches that absolute row.
                MenuController.scrollOffset = 0;
                MenuController.cursorIndex = 0;
                UiForm.textKey = -1;
                UiForm.setState(0);
                break;
            }
            case 11: {
                noMoneyNotice = false;
                boughtNotice = false;
                buyCount = 0;
                buyMode = false;
                // subMode 1 opens side 0 with category 8, and any other value opens side 1 with
                // category 9.
                sideIndex = ((MenuController.subMode != 1) ? 1 : defaultSide);
                MenuController.menuModel.switchCategory((sideIndex == 0) ? 8 : 9, true);
                break;
            }
            case 13: {
                MenuController.menuModel.switchCategory(12, true);
                break;
            }
        }
    }
    
    /**
     * Maps a tap at screen x, y to input, usually by sending a key code to gameCanvas that then
     * reaches handleInput. For list rows and tabs it sets cursor or tab fields directly instead. A
     * tap on a row or option that is already selected sends an activate key rather than selecting
     * it again.
     */
    public static void handleTouch(final int x, final int y) {
        // Panel 0 cells 9 and 10 are tested first, whatever panel is showing.
        if (UiForm.contains(0, 9, x, y)) {
            MenuController.gameCanvas.keyPressed(5);
        }
        if (UiForm.contains(0, 10, x, y)) {
            MenuController.gameCanvas.keyPressed(7);
        }
        // With one of these flags set, only two fixed screen areas react, the left sending 6 and
        // the right sending 7, and the tap goes no further.
        if (upgradeFailed || noMoneyNotice || infoShown || maxedNotice || noGemsNotice || upgradeDone || boughtNotice || confirmPending || exchangeFailed || exchangeDone || noSkillPoints || finishPending || equipRefusedNotice) {
            if (x > 8 && x < 73 && y > 124 && y < 161) {
                MenuController.gameCanvas.keyPressed(6);
            }
            else if (x > 332 && x < 400 && y > 124 && y < 161) {
                MenuController.gameCanvas.keyPressed(7);
            }
            return;
        }
        // Outside panel 0, panel 1 cells 12 and 11 send 7 and 6. On panel 0 the box in hitBoxes[3]
        // sends 7.
        if (MenuController.panelId != 0) {
            if (hitTest(x, y, UiForm.getCellBounds(1, 12), false)) {
                MenuController.gameCanvas.keyPressed(7);
                return;
            }
            if (hitTest(x, y, UiForm.getCellBounds(1, 11), false)) {
                MenuController.gameCanvas.keyPressed(6);
                return;
            }
        }
        else if (hitTest(x, y, MenuController.hitBoxes[3][0], true)) {
            MenuController.gameCanvas.keyPressed(7);
            return;
        }
        // The wide box in hitBoxes[4] sends key 48 on any panel.
        if (hitTest(x, y, MenuController.hitBoxes[4][0], true)) {
            MenuController.gameCanvas.keyPressed(48);
            return;
        }
        switch (MenuController.panelId) {
            case 0: {
                // Tapping one of the six main button cells jumps straight to the state
                // CGame.MENU_BUTTON_STATES gives for that button.
                for (int i = 0; i < 6; ++i) {
                    if (UiForm.contains(0, i + 2, x, y)) {
                        MenuController.buttonIndex = i;
                        enterState(CGame.MENU_BUTTON_STATES[i]);
                    }
                }
                if (UiForm.contains(0, 9, x, y)) {
                    MenuController.gameCanvas.keyPressed(5);
                }
                if (UiForm.contains(0, 10, x, y)) {
                    MenuController.gameCanvas.keyPressed(7);
                    break;
                }
                break;
            }
            case 1: {
                for (int j = 0; j < 6; ++j) {
                    if (UiForm.contains(0, j + 2, x, y)) {
                        MenuController.buttonIndex = j;
                        enterState(CGame.MENU_BUTTON_STATES[j]);
                    }
                }
                break;
            }
            case 2: {
                for (int k = 0; k < 6; ++k) {
                    if (UiForm.contains(0, k + 2, x, y)) {
                        MenuController.buttonIndex = k;
                        enterState(CGame.MENU_BUTTON_STATES[k]);
                    }
                }
                // Tapping a slot row moves the cursor, and tapping the row already under the
                // cursor sends 5. The comparison is then rebuilt from the selected item.
                for (int l = 0; l < 3; ++l) {
                    if (hitTest(x, y, UiForm.getCellBounds(2, l + 15), false)) {
                        if (MenuController.menuModel.getCursor() == l) {
                            MenuController.gameCanvas.keyPressed(5);
                        }
                        else {
                            MenuController.menuModel.setCursorIndex(l);
                        }
                    }
                }
                computeStatDeltas(MenuController.menuModel.getSelected());
                break;
            }
            case 3: {
                for (int i = 0; i < 6; ++i) {
                    if (UiForm.contains(0, i + 2, x, y)) {
                        MenuController.buttonIndex = i;
                        enterState(CGame.MENU_BUTTON_STATES[i]);
                    }
                }
                // Tab cells 5 to 8 set the tab and its category directly, without the textKey
                // reset that the key path does.
                for (int tab = 0; tab < 4; ++tab) {
                    if (hitTest(x, y, UiForm.getCellBounds(3, tab + 5), false)) {
                        MenuController.tabIndex = tab;
                        switch (tab) {
                            case 0: {
                                MenuController.menuModel.switchCategory(4, true);
                                break;
                            }
                            case 1: {
                                MenuController.menuModel.switchCategory(5, true);
                                break;
                            }
                            case 2: {
                                MenuController.menuModel.switchCategory(6, true);
                                break;
                            }
                            case 3: {
                                MenuController.menuModel.switchCategory(7, true);
                                break;
                            }
                        }
                    }
                }
                // Item rows are cells 19 to 22, with the same select-then-activate pattern.
                for (int row = 0; row < 4; ++row) {
                    if (hitTest(x, y, UiForm.getCellBounds(3, row + 19), false)) {
                        if (MenuController.menuModel.getCursor() == row) {
                            MenuController.gameCanvas.keyPressed(5);
                        }
                        else {
                            MenuController.menuModel.setCursorIndex(row);
                        }
                    }
                }
                break;
            }
            case 4: {
                for (int i = 0; i < 6; ++i) {
                    if (UiForm.contains(0, i + 2, x, y)) {
                        MenuController.buttonIndex = i;
                        enterState(CGame.MENU_BUTTON_STATES[i]);
                    }
                }
                // Cells 2 and 8 send keys 4 and 3, and any open upgrade notice turns the tap into
                // key 7.
                if (hitTest(x, y, UiForm.getCellBounds(4, 2), false)) {
                    MenuController.gameCanvas.keyPressed(4);
                }
                else if (hitTest(x, y, UiForm.getCellBounds(4, 8), false)) {
                    MenuController.gameCanvas.keyPressed(3);
                }
                if (upgradeDone || maxedNotice || noGemsNotice || upgradeFailed) {
                    MenuController.gameCanvas.keyPressed(7);
                    break;
                }
                break;
            }
            case 5: {
                for (int i = 0; i < 6; ++i) {
                    if (UiForm.contains(0, i + 2, x, y)) {
                        MenuController.buttonIndex = i;
                        enterState(CGame.MENU_BUTTON_STATES[i]);
                    }
                }
                // Skill rows are cells 9 and 10, and UiForm.setState follows the absolute index.
                for (int row = 0; row < 2; ++row) {
                    if (hitTest(x, y, UiForm.getCellBounds(5, row + 9), false)) {
                        if (MenuController.menuModel.getCursor() == row) {
                            MenuController.gameCanvas.keyPressed(5);
                        }
                        else {
                            MenuController.menuModel.setCursorIndex(row);
                        }
                    }
                }
                UiForm.setState(MenuController.menuModel.getAbsoluteIndex());
                break;
            }
            case 6: {
                // Task rows map straight to cursorIndex. The four visible rows are tested against
                // cells 10 to 13.
                for (int row = 0; row < Math.min(4, MenuController.menuRows.length); ++row) {
                    if (hitTest(x, y, UiForm.getCellBounds(6, row + 10), false)) {
                        MenuController.cursorIndex = row;
                        UiForm.setState(MenuController.scrollOffset + row);
                    }
                }
                if (hitTest(x, y, UiForm.getCellBounds(6, 7), false)) {
                    MenuController.gameCanvas.keyPressed(7);
                    break;
                }
                break;
            }
            case 7: {
                if (MenuController.exitConfirmOpen) {
                    // While the exit prompt is up, two fixed screen areas send 6 and 7 before the
                    // normal checks run.
                    if (x > 15 && x < 114 && y > 88 && y < 173) {
                        MenuController.gameCanvas.keyPressed(6);
                    }
                    else if (x > 274 && x < 400 && y > 86 && y < 179) {
                        MenuController.gameCanvas.keyPressed(7);
                    }
                }
                for (int i = 0; i < 6; ++i) {
                    if (UiForm.contains(0, i + 2, x, y)) {
                        MenuController.buttonIndex = i;
                        enterState(CGame.MENU_BUTTON_STATES[i]);
                    }
                }
                // Settings rows are panel 7 cells 4 to 7: a first tap selects and a second sends
                // 6.
                for (int row = 0; row < 4; ++row) {
                    if (UiForm.contains(7, row + 4, x, y)) {
                        if (MenuController.settingsIndex != row) {
                            MenuController.settingsIndex = row;
                        }
                        else {
                            MenuController.gameCanvas.keyPressed(6);
                        }
                    }
                }
                break;
            }
            case 9: {
                // Choice cells 2 and 3 select or send 5, and cells 8 and 9 send 6 and 7.
                for (int option = 0; option < 2; ++option) {
                    if (hitTest(x, y, UiForm.getCellBounds(9, option + 2), false)) {
                        if (MenuController.choiceIndex == option) {
                            MenuController.gameCanvas.keyPressed(5);
                        }
                        else {
                            MenuController.choiceIndex = option;
                        }
                    }
                }
                if (hitTest(x, y, UiForm.getCellBounds(9, 8), false)) {
                    MenuController.gameCanvas.keyPressed(6);
                }
                if (hitTest(x, y, UiForm.getCellBounds(9, 9), false)) {
                    MenuController.gameCanvas.keyPressed(7);
                    break;
                }
                break;
            }
            case 10: {
                // Notices close on panel 19 cell 2 or 3. On the failure notice, cell 3 also saves
                // the record.
                if (MenuController.purchaseOkNotice) {
                    if (UiForm.contains(19, 3, x, y)) {
                        MenuController.purchaseOkNotice = false;
                    }
                    if (UiForm.contains(19, 2, x, y)) {
                        MenuController.purchaseOkNotice = false;
                        break;
                    }
                    break;
                }
                else if (MenuController.purchaseFailNotice) {
                    if (UiForm.contains(19, 3, x, y)) {
                        SaveStore.saveRecord("CL_GAME_CF", 1);
                        MenuController.purchaseFailNotice = false;
                    }
                    if (UiForm.contains(19, 2, x, y)) {
                        MenuController.purchaseFailNotice = false;
                        break;
                    }
                    break;
                }
                else {
                    // Hero cells 10 and 11 select a hero, and a second tap sends 6.
                    for (int hero = 0; hero < 2; ++hero) {
                        if (UiForm.contains(10, hero + 10, x, y)) {
                            if (MenuController.panelIndex != hero) {
                                MenuController.panelIndex = (byte)hero;
                            }
                            else {
                                MenuController.gameCanvas.keyPressed(6);
                            }
                        }
                    }
                    break;
                }
            }
            case 11: {
                // A tap while a buy notice is up sends 7, and the tab and row checks below still
                // run.
                if (boughtNotice || noMoneyNotice) {
                    MenuController.gameCanvas.keyPressed(7);
                }
                // Side tabs are cells 6 and 7 and switch the category directly. Rows are cells 15
                // to 19.
                for (int tab = 0; tab < 2; ++tab) {
                    if (hitTest(x, y, UiForm.getCellBounds(11, tab + 6), false)) {
                        sideIndex = tab;
                        MenuController.menuModel.switchCategory((sideIndex == 0) ? 8 : 9, true);
                    }
                }
                for (int row = 0; row < 5; ++row) {
                    if (hitTest(x, y, UiForm.getCellBounds(11, row + 15), false)) {
                        if (MenuController.menuModel.getCursor() == row) {
                            MenuController.gameCanvas.keyPressed(5);
                        }
                        else {
                            MenuController.menuModel.setCursorIndex(row);
                        }
                    }
                }
                break;
            }
            case 12: {
                if (boughtNotice || noMoneyNotice) {
                    MenuController.gameCanvas.keyPressed(7);
                }
                // The quantity dialog maps hitBoxes[1] to 6 and 7, cells 2 and 3 to keys 3 and 4,
                // and cells 8 and 9 to 6 and 7. The first match wins.
                if (hitTest(x, y, MenuController.hitBoxes[1][0], true)) {
                    MenuController.gameCanvas.keyPressed(6);
                    break;
                }
                if (hitTest(x, y, MenuController.hitBoxes[1][1], true)) {
                    MenuController.gameCanvas.keyPressed(7);
                    break;
                }
                if (hitTest(x, y, UiForm.getCellBounds(12, 2), false)) {
                    MenuController.gameCanvas.keyPressed(3);
                    break;
                }
                if (hitTest(x, y, UiForm.getCellBounds(12, 3), false)) {
                    MenuController.gameCanvas.keyPressed(4);
                    break;
                }
                if (hitTest(x, y, UiForm.getCellBounds(12, 8), false)) {
                    MenuController.gameCanvas.keyPressed(6);
                    break;
                }
                if (hitTest(x, y, UiForm.getCellBounds(12, 9), false)) {
                    MenuController.gameCanvas.keyPressed(7);
                    break;
                }
                break;
            }
            case 13: {
                // Exchange rows are panel 13 cells 9 to 13, and the cursor field is set directly.
                for (int row = 0; row < 5; ++row) {
                    if (UiForm.contains(13, row + 9, x, y)) {
                        if (MenuController.menuModel.cursor != row) {
                            MenuController.menuModel.cursor = row;
                        }
                        else {
                            MenuController.gameCanvas.keyPressed(6);
                        }
                    }
                }
                break;
            }
            case 16: {
                // A tap on a different tab cell switches the tab and resets purchaseChoice to 0.
                for (int tab = 0; tab < 2; ++tab) {
                    if (UiForm.contains(16, tab + 2, x, y) && MenuController.shopTab != tab) {
                        MenuController.shopTab = (byte)tab;
                        MenuController.purchaseChoice = 0;
                    }
                }
                switch (MenuController.shopTab) {
                    case 0: {
                        if (UiForm.contains(17, 10, x, y)) {
                            MenuController.gameCanvas.keyPressed(7);
                        }
                        // On the success notice both close areas also save the record. On the
                        // failure notice only cell 3 does.
                        if (MenuController.purchaseOkNotice) {
                            if (UiForm.contains(19, 3, x, y)) {
                                MenuController.purchaseOkNotice = false;
                                SaveStore.saveRecord("CL_GAME_CF", 1);
                            }
                            if (UiForm.contains(19, 2, x, y)) {
                                MenuController.purchaseOkNotice = false;
                                SaveStore.saveRecord("CL_GAME_CF", 1);
                                break;
                            }
                            break;
                        }
                        else if (MenuController.purchaseFailNotice) {
                            if (UiForm.contains(19, 3, x, y)) {
                                SaveStore.saveRecord("CL_GAME_CF", 1);
                                MenuController.purchaseFailNotice = false;
                            }
                            if (UiForm.contains(19, 2, x, y)) {
                                MenuController.purchaseFailNotice = false;
                                break;
                            }
                            break;
                        }
                        else {
                            // Options are panel 17 cells 8 and 9: select first, then a second tap
                            // sends 6.
                            for (int option = 0; option < 2; ++option) {
                                if (UiForm.contains(17, option + 8, x, y)) {
                                    if (MenuController.purchaseChoice != option) {
                                        MenuController.purchaseChoice = (byte)option;
                                    }
                                    else {
                                        MenuController.gameCanvas.keyPressed(6);
                                    }
                                }
                            }
                            break;
                        }
                    }
                    case 1: {
                        if (UiForm.contains(18, 12, x, y)) {
                            MenuController.gameCanvas.keyPressed(7);
                        }
                        // Options are panel 18 cells 8 to 11. A new choice resets the text scroll
                        // so its description starts at the top.
                        for (int option = 0; option < 4; ++option) {
                            if (UiForm.contains(18, option + 8, x, y)) {
                                if (MenuController.purchaseChoice != option) {
                                    MenuController.purchaseChoice = (byte)option;
                                    UiForm.textScrollY = 0;
                                }
                                else {
                                    MenuController.gameCanvas.keyPressed(6);
                                }
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Moves the shared iconSprite to the centre of a panel cell and sets its frame. A frame of -1
     * returns at once and leaves the sprite at its last position and frame. The sprite is created
     * on first use from the sheet named by GameDataLoader.iconAnimId.
     */
    private static void placeIcon(final int panel, final int cell, final int frame) {
        if (frame == -1) {
            return;
        }
        // The centre is the cell origin plus half its size, minus the form offset. A cell {100,
        // 40, 32, 32} with zero offset gives 116, 56.
        final short[] cellBounds = UiForm.getCellBounds(panel, cell);
        final int centerX = cellBounds[0] + cellBounds[2] / 2 - UiForm.offsetX;
        final int centerY = cellBounds[1] + cellBounds[3] / 2 - UiForm.offsetY;
        final short sheetIndex = GameDataLoader.iconAnimId;
        if (MenuController.iconSprite == null) {
            MenuController.iconSprite = new ImageSprite(GameDataLoader.slots[sheetIndex], centerX, centerY, frame);
            ResourceLoader.frames = GameDataLoader.items;
        }
        MenuController.iconSprite.setX(centerX);
        MenuController.iconSprite.setY(centerY);
        MenuController.iconSprite.setAnimIndex(frame);
    }
    
    /**
     * Fills statDeltas with candidate minus equipped values, and null clears them. The candidate's
     * category must be 0, 1 or 4, which map to player stat 20, 21 or 24, because any other leaves
     * slot at -1 and stats[-1] throws. A negative slot stat means nothing is equipped, and the
     * deltas are then the candidate's own values.
     */
    private static void computeStatDeltas(final Equipment equipment) {
        if (equipment == null) {
            for (int i = 0; i < MenuController.statDeltas.length; ++i) {
                MenuController.statDeltas[i] = 0;
            }
        }
        else {
            final short[] stats = equipment.getStats();
            int slot = -1;
            switch (equipment.getCategory()) {
                case 0: {
                    slot = 20;
                    break;
                }
                case 1: {
                    slot = 21;
                    break;
                }
                case 4: {
                    slot = 24;
                    break;
                }
            }
            short[] equippedStats = null;
            if (MenuController.player.stats[slot] >= 0) {
                // The equipped item is found by the slot stat's decimal string. If it is missing,
                // a line goes to standard output and zeros are used.
                final Equipment equipped = (Equipment) MenuController.player.equippedItems.get(String.valueOf(MenuController.player.stats[slot]));
                if (equipped != null) {
                    equippedStats = equipped.getStats();
                }
                else {
                    System.out.println("------------------\u5f53\u524d\u6b66\u5668\u4e3a\u7a7a");
                }
            }
            // Candidate stats 1, 3, 4, 5 and 6 fill deltas 0 to 4. For example, 30 against an
            // equipped 20 gives 10.
            MenuController.statDeltas[0] = (short)(stats[1] - ((equippedStats != null) ? equippedStats[1] : 0));
            MenuController.statDeltas[1] = (short)(stats[3] - ((equippedStats != null) ? equippedStats[3] : 0));
            MenuController.statDeltas[2] = (short)(stats[4] - ((equippedStats != null) ? equippedStats[4] : 0));
            MenuController.statDeltas[3] = (short)(stats[5] - ((equippedStats != null) ? equippedStats[5] : 0));
            MenuController.statDeltas[4] = (short)(stats[6] - ((equippedStats != null) ? equippedStats[6] : 0));
        }
    }
    
    /**
     * Draws the state on top of the history stack over a translucent fill of the whole 400 by 240
     * screen.
     */
    public static void draw(final Graphics graphics) {
        ResourceLoader.frames = GameDataLoader.items;
        graphics.setClip(0, 0, 400, 240);
        IoUtil.fillAlpha(graphics, 0, 0, 400, 240, 1610612736);
        graphics.setFont(FontMetrics.defaultFont);
        switch (MenuController.stateHistory[MenuController.historyTop]) {
            case 2: {
                drawEquipment(graphics);
                break;
            }
            case 3: {
                drawItems(graphics);
                break;
            }
            case 6: {
                drawList(graphics);
                break;
            }
            case 7: {
                drawSettings(graphics);
                break;
            }
            // States 0 and 1 draw the same status page: gold and eight stats in panel 1 cells,
            // plus a portrait chosen by script variable 23.
            case 0: {
                drawPanelRows(graphics, 1);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[5]).append("").toString(), 1, 14, 0, 14089984, -1, 14);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[4]).append("").toString(), 1, 15, 0, 14089984, -1, 15);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[6]).append("%").toString(), 1, 20, 0, 14089984, -1, 20);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[2]).append("/").append(CGame.player.stats[3]).toString(), 1, 16, 0, 14089984, -1, 16);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[0]).append("/").append(CGame.player.stats[1]).toString(), 1, 17, 0, 14089984, -1, 17);
                // The percentage is stats[35] * 100 / stats[11] in integer math, so 45 of 150
                // shows 30%. stats[11] must not be 0.
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[35] * 100 / CGame.player.stats[11]).append("%").toString(), 1, 18, 0, 14089984, -1, 18);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[19]).append("").toString(), 1, 19, 0, 14089984, -1, -1);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.gold).append("").toString(), 1, 13, 0, 14089984, -1, -1);
                final short[] bounds = UiForm.getCellBounds(1, 21);
                if (Script.variables[23] > 0) {
                    // The image is centred on cell 21, then shifted 60 left and 80 up.
                    graphics.drawImage(CGame.heroImage, bounds[0] + bounds[2] / 2 - UiForm.offsetX - 60, bounds[1] + bounds[3] / 2 - UiForm.offsetY - 80, 20);
                }
                else {
                    graphics.drawImage(CGame.heroineImage, bounds[0] + bounds[2] / 2 - UiForm.offsetX - 60, bounds[1] + bounds[3] / 2 - UiForm.offsetY - 80, 20);
                }
                UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
                UiForm.drawSprite(graphics, 0, 10);
                break;
            }
            case 1: {
                drawPanelRows(graphics, 1);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[5]).append("").toString(), 1, 14, 0, 14089984, -1, 14);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[4]).append("").toString(), 1, 15, 0, 14089984, -1, 15);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[6]).append("%").toString(), 1, 20, 0, 14089984, -1, 20);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[2]).append("/").append(CGame.player.stats[3]).toString(), 1, 16, 0, 14089984, -1, 16);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[0]).append("/").append(CGame.player.stats[1]).toString(), 1, 17, 0, 14089984, -1, 17);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[35] * 100 / CGame.player.stats[11]).append("%").toString(), 1, 18, 0, 14089984, -1, 18);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[19]).append("").toString(), 1, 19, 0, 14089984, -1, -1);
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.gold).append("").toString(), 1, 13, 0, 14089984, -1, -1);
                final short[] bounds = UiForm.getCellBounds(1, 21);
                if (Script.variables[23] > 0) {
                    graphics.drawImage(CGame.heroImage, bounds[0] + bounds[2] / 2 - UiForm.offsetX - 60, bounds[1] + bounds[3] / 2 - UiForm.offsetY - 80, 20);
                }
                else {
                    graphics.drawImage(CGame.heroineImage, bounds[0] + bounds[2] / 2 - UiForm.offsetX - 60, bounds[1] + bounds[3] / 2 - UiForm.offsetY - 80, 20);
                }
                UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
                UiForm.drawSprite(graphics, 0, 10);
                break;
            }
            case 10: {
                drawPanelRows(graphics, 10);
                UiForm.drawSecondarySprite(graphics, 10, panelIndex + 10);
                ResourceLoader.frames = GameDataLoader.items;
                // Names and description come from fixed text. The lock image covers each hero not
                // yet unlocked, at fixed screen spots.
                UiForm.drawText(graphics, "\u83b1\u4e9a\u5fb7", 10, 8, 17, 14089984, -1, 5);
                UiForm.drawText(graphics, "\u4f0a\u897f\u4e1d", 10, 7, 17, 14089984, -1, 5);
                UiForm.drawText(graphics, MenuController.characterDescs[panelIndex], 10, 12, 17, 14089984, -1, 12);
                if (!MenuController.unlocked[0]) {
                    graphics.drawImage(CGame.lockedImage, 31, 68, 0);
                }
                if (!MenuController.unlocked[1]) {
                    graphics.drawImage(CGame.lockedImage, 163, 70, 0);
                }
                final short[] firstBounds = UiForm.getCellBounds(10, 5);
                // The two actor sprites stand at the bottom centre of cells 5 and 6, with the
                // camera position added to the cell position. Their animations advance once per
                // draw.
                CGame.actors[CGame.actorSlots[0]].sprite.setPosition(Camera.cameraX + firstBounds[0] + firstBounds[2] / 2 - UiForm.offsetX, Camera.cameraY + firstBounds[1] + firstBounds[3] - UiForm.offsetY);
                CGame.actors[CGame.actorSlots[0]].sprite.draw(graphics, null);
                CGame.actors[CGame.actorSlots[0]].updateAnim();
                final short[] secondBounds = UiForm.getCellBounds(10, 6);
                CGame.actors[CGame.actorSlots[1]].sprite.setPosition(Camera.cameraX + secondBounds[0] + secondBounds[2] / 2 - UiForm.offsetX, Camera.cameraY + secondBounds[1] + secondBounds[3] - UiForm.offsetY);
                CGame.actors[CGame.actorSlots[1]].sprite.draw(graphics, null);
                CGame.actors[CGame.actorSlots[1]].updateAnim();
                // Success uses panel 19 and notice 1, and failure uses panel 20 and notice 2. Both
                // use notices[0] as the title.
                if (MenuController.purchaseOkNotice) {
                    drawPanelRows(graphics, 19);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[0]).append("").toString(), 19, 4, 17, 14089984, -1, 4);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[1]).append("").toString(), 19, 5, 20, 14089984, -1, 5);
                    graphics.drawImage(CGame.diamondImage, 241, 80, 0);
                }
                if (MenuController.purchaseFailNotice) {
                    drawPanelRows(graphics, 20);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[0]).append("").toString(), 20, 4, 17, 14089984, -1, 4);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[2]).append("").toString(), 20, 5, 20, 14089984, -1, 5);
                    graphics.drawImage(CGame.diamondImage, 241, 80, 0);
                    break;
                }
                break;
            }
            case 11: {
                drawBuyList(graphics);
                break;
            }
            case 4: {
                drawPanelRows(graphics, 4);
                // Engraving page: the icon, name, wrapped description and bonus line of the
                // selected item, then any open result notice.
                if (MenuController.items != null) {
                    ResourceLoader.frames = GameDataLoader.items;
                    placeIcon(4, 10, MenuController.items[itemIndex].getIconFrame());
                    CGame.drawSprite(graphics, MenuController.iconSprite);
                    UiForm.drawText(graphics, MenuController.itemName, 4, 9, 17, 14089984, -1, 9);
                    final short[] descBounds = UiForm.getCellBounds(4, 12);
                    TextRenderer.drawWrappedText(graphics, MenuController.itemDesc, 0, descBounds[0] - UiForm.offsetX, descBounds[1] - UiForm.offsetY, descBounds[2], descBounds[3], 17, 14089984, -1);
                    UiForm.drawText(graphics, MenuController.itemExtra, 4, 11, 17, 14089984, -1, 11);
                    if (upgradeDone) {
                        IoUtil.drawConfirm(graphics, MenuController.successMsg, null, "\u8fd4\u56de", 14089984, 0);
                    }
                    if (noGemsNotice) {
                        IoUtil.drawConfirm(graphics, MenuController.noGemsMsg, null, "\u8fd4\u56de", 14089984, 0);
                    }
                    if (maxedNotice) {
                        IoUtil.drawConfirm(graphics, MenuController.maxedMsg, null, "\u8fd4\u56de", 14089984, 0);
                    }
                    if (upgradeFailed) {
                        IoUtil.drawConfirm(graphics, MenuController.upgradeFailMsg, null, "\u8fd4\u56de", 14089984, 0);
                    }
                    UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
                    UiForm.drawSprite(graphics, 0, 9);
                    UiForm.drawSprite(graphics, 0, 10);
                    break;
                }
                break;
            }
            case 5: {
                drawSkills(graphics);
                break;
            }
            case 13: {
                drawExchange(graphics);
                break;
            }
            case 16: {
                drawShop(graphics);
                break;
            }
        }
    }
    
    /**
     * Draws every cell of a panel in index order, so later cells cover earlier ones.
     */
    private static void drawPanelRows(final Graphics graphics, final int panel) {
        for (int i = 0; i < UiForm.cellData[panel].length; ++i) {
            UiForm.drawSprite(graphics, panel, i);
        }
    }
    
    // Absolute boxes are in screen coordinates; cell bounds are shifted by the form offset first.
    private static boolean hitTest(int x, int y, final short[] bounds, final boolean absolute) {
        if (!absolute) {
            x += UiForm.offsetX;
            y += UiForm.offsetY;
        }
        // Edges are excluded. For a box at x 10 with width 30, x 10 and x 40 miss and 11 to 39
        // hit.
        return x > bounds[0] && x < bounds[0] + bounds[2] && y > bounds[1] && y < bounds[1] + bounds[3];
    }
    
    /**
     * Key 4096 on option 0 opens PurchaseDialog product 5. On option 1 it consumes input and
     * changes to scene 2.
     */
    public static void handleOptionInput() {
        if (InputState.isPressed(4096)) {
            switch (MenuController.shopOption) {
                case 0: {
                    PurchaseDialog.selectProduct((byte)5, false);
                    break;
                }
                case 1: {
                    InputState.consume();
                    CGame.changeScene(2);
                    break;
                }
            }
        }
    }
    
    /**
     * Clears the screen, draws panel 23 and highlights the option as cell shopOption + 2.
     */
    public static void drawOptions(final Graphics graphics) {
        CGame.clearScreen(graphics, 0);
        drawPanelRows(graphics, 23);
        UiForm.drawSecondarySprite(graphics, 23, MenuController.shopOption + 2);
    }
    
    /**
     * Back returns to the previous scene. Key 4096 on an owned character turns on upgrade mode,
     * and on an unowned one it opens PurchaseDialog product 6. The mode flag is set before the
     * second check, so the same press may also run the switch below if isPressed still reports it.
     */
    public static void handleCharacterInput() {
        if (InputState.isPressed(8192)) {
            CGame.changeScene(CGame.previousState);
        }
        if (InputState.isPressed(4096)) {
            if (MenuController.characterOwned[MenuController.slotIndex]) {
                MenuController.charUpgradeMode = true;
            }
            else {
                PurchaseDialog.selectProduct((byte)6, true);
            }
        }
        if (MenuController.charUpgradeMode && InputState.isPressed(4096)) {
            // A locked charSlot raises charLockedNotice. An unlocked one becomes active: slot 0
            // uses action 0 and statsBase, and any other slot uses action 11 and statsAlt.
            if (!MenuController.unlocked[MenuController.charSlot]) {
                MenuController.charLockedNotice = true;
            }
            else {
                Script.variables[23] = (short)MenuController.charSlot;
                CGame.player.setAction((MenuController.charSlot == 0) ? 0 : 11);
                CGame.player.stats = ((MenuController.charSlot == 0) ? CGame.player.statsBase : CGame.player.statsAlt);
            }
        }
    }
    
    /**
     * Draws the shop tab: tab 0 on panel 17 with the hero description and lock images, and tab 1
     * on panel 18 with four product icons. Each call makes sure all six icon sprites exist and
     * leaves ResourceLoader.frames set to UiForm.frames.
     */
    public static void drawShop(final Graphics graphics) {
        switch (MenuController.shopTab) {
            case 0: {
                drawPanelRows(graphics, 17);
                UiForm.drawSecondarySprite(graphics, 16, MenuController.shopTab + 2);
                UiForm.drawSecondarySprite(graphics, 17, MenuController.purchaseChoice + 8);
                ResourceLoader.frames = GameDataLoader.items;
                UiForm.drawText(graphics, new StringBuffer().append(MenuController.characterDescs[MenuController.purchaseChoice]).append("").toString(), 17, 6, 17, 14089984, -1, 6);
                // Frames are switched to UiForm.frames before each creation because the icons come
                // from UiForm.sprites[0].
                for (int i = 0; i < 6; ++i) {
                    ResourceLoader.frames = UiForm.frames;
                    if (MenuController.shopIcons[i] == null) {
                        MenuController.shopIcons[i] = new ImageSprite(UiForm.sprites[0], 0, 0, MenuController.shopIconFrames[i]);
                    }
                }
                UiForm.drawSpriteAt(graphics, MenuController.shopIcons[0], (short)17, (short)2);
                UiForm.drawSpriteAt(graphics, MenuController.shopIcons[1], (short)17, (short)3);
                if (!MenuController.unlocked[0]) {
                    graphics.drawImage(CGame.lockedImage, 27, 52, 0);
                }
                if (!MenuController.unlocked[1]) {
                    graphics.drawImage(CGame.lockedImage, 141, 52, 0);
                }
                if (MenuController.purchaseOkNotice) {
                    drawPanelRows(graphics, 19);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[0]).append("").toString(), 19, 4, 17, 14089984, -1, 4);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[1]).append("").toString(), 19, 5, 20, 14089984, -1, 5);
                    graphics.drawImage(CGame.diamondImage, 241, 80, 0);
                }
                if (MenuController.purchaseFailNotice) {
                    drawPanelRows(graphics, 20);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[0]).append("").toString(), 20, 4, 17, 14089984, -1, 4);
                    UiForm.drawText(graphics, new StringBuffer().append(MenuController.notices[2]).append("").toString(), 20, 5, 20, 14089984, -1, 5);
                    graphics.drawImage(CGame.diamondImage, 241, 80, 0);
                    break;
                }
                break;
            }
            case 1: {
                drawPanelRows(graphics, 18);
                UiForm.drawSecondarySprite(graphics, 16, MenuController.shopTab + 2);
                UiForm.drawSecondarySprite(graphics, 18, MenuController.purchaseChoice + 8);
                UiForm.drawText(graphics, new StringBuffer().append(MenuController.exchangeRewardNames[MenuController.purchaseChoice]).append("").toString(), 18, 6, 17, 14089984, -1, 6);
                for (int j = 0; j < 6; ++j) {
                    ResourceLoader.frames = UiForm.frames;
                    if (MenuController.shopIcons[j] == null) {
                        MenuController.shopIcons[j] = new ImageSprite(UiForm.sprites[0], 0, 0, MenuController.shopIconFrames[j]);
                    }
                }
                UiForm.drawSpriteAt(graphics, MenuController.shopIcons[2], (short)18, (short)2);
                UiForm.drawSpriteAt(graphics, MenuController.shopIcons[3], (short)18, (short)3);
                UiForm.drawSpriteAt(graphics, MenuController.shopIcons[4], (short)18, (short)4);
                UiForm.drawSpriteAt(graphics, MenuController.shopIcons[5], (short)18, (short)5);
                break;
            }
        }
    }
    
    /**
     * Rebuilds the name, description and bonus text for the selected equipped item, and sets
     * maxedOut and noGems for the next confirm. It must run after itemIndex changes and after an
     * upgrade.
     */
    private static void refreshUpgradeDetail() {
        // With no items this does nothing, and the previous texts stay.
        if (MenuController.items != null) {
            UiForm.textKey = -1;
            final Equipment equipment = MenuController.items[itemIndex];
            MenuController.itemName = equipment.getName();
            // A maxed item shows slotsFullAlert and a blank bonus line.
            if (equipment.isMaxLevel()) {
                MenuController.itemDesc = GameTexts.slotsFullAlert;
                MenuController.itemExtra = " ";
                maxedOut = true;
            }
            else {
                final int nextLevel = equipment.getLevel() + 1;
                final short category = equipment.getCategory();
                final String gemName = (category == 0) ? GameTexts.redAmber : ((category == 1) ? GameTexts.blueAgate : GameTexts.blackStone);
                // The gem count is looked up by the item's gem index, and 0 or less sets noGems.
                final int gemsHeld = CGame.player.countItemById(equipment.getGemIndex(), 0);
                if (gemsHeld <= 0) {
                    noGems = true;
                }
                else {
                    noGems = false;
                }
                // This table is for display only and is indexed by the next level, so level 3
                // becomes 4 and shows 80%. It covers next levels 0 to 10. The roll in handleInput
                // uses getSuccessRate, so the two must agree for the shown rate to hold.
                final int[] successRates = { 100, 100, 90, 85, 80, 75, 65, 60, 50, 40, 30 };
                // The engraved count shows level - 1 out of info[5] - 1.
                MenuController.itemDesc = new StringBuffer().append(GameTexts.haveLabel).append(gemName).append(gemsHeld).append("&").append(GameTexts.alreadyEngraved).append(equipment.getLevel() - 1).append("/").append(equipment.info[5] - 1).append(GameTexts.successRateLabel).append(successRates[nextLevel]).append("%").toString();
                // The bonus line shows the next level's bonus field for the category: field 4 for
                // category 0, field 5 for category 1, and field 6 with a percent sign for any
                // other.
                final short[] levelBonus = equipment.getLevelBonus((short)(equipment.getLevel() + 1));
                final short attackBonus = levelBonus[4];
                final short defenseBonus = levelBonus[5];
                final short critBonus = levelBonus[6];
                if (category == 0) {
                    MenuController.itemExtra = new StringBuffer().append("\u653b\u51fb\u529b+").append(attackBonus).toString();
                }
                else if (category == 1) {
                    MenuController.itemExtra = new StringBuffer().append("\u9632\u5fa1\u529b+").append(defenseBonus).toString();
                }
                else {
                    MenuController.itemExtra = new StringBuffer().append(GameTexts.critLabel).append(critBonus).append("%").toString();
                }
                maxedOut = false;
            }
        }
    }
    
    /**
     * Draws the character page on panel 21. slotIndex is taken from slotKey, the group 0 sprite
     * sits in cell 2 and the group 1 sprite in cell 3, and each advances its animation. In upgrade
     * mode, panel 22 overlays this with groups 0, 2 and 3 and the lock images.
     */
    public static void drawSell(final Graphics graphics) {
        drawPanelRows(graphics, 21);
        final short[] bounds = UiForm.getCellBounds(21, 2);
        ResourceLoader.frames = GameDataLoader.items;
        if (MenuController.slotKey == 4) {
            MenuController.slotIndex = 0;
        }
        else if (MenuController.slotKey == 6) {
            MenuController.slotIndex = 1;
        }
        else if (MenuController.slotKey == 8) {
            MenuController.slotIndex = 2;
        }
        else if (MenuController.slotKey == 12) {
            MenuController.slotIndex = 3;
        }
        else if (MenuController.slotKey == 16) {
            MenuController.slotIndex = 4;
        }
        else if (MenuController.slotKey == 18) {
            MenuController.slotIndex = 5;
        }
        else if (MenuController.slotKey == 21) {
            MenuController.slotIndex = 6;
        }
        MenuController.charSprites[MenuController.slotIndex].setPosition(bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY);
        MenuController.charSprites[MenuController.slotIndex].draw(graphics);
        MenuController.charSprites[MenuController.slotIndex].update();
        final short[] bounds2 = UiForm.getCellBounds(21, 3);
        ResourceLoader.frames = GameDataLoader.items;
        MenuController.charSprites[MenuController.slotIndex + 7].setPosition(bounds2[0] + bounds2[2] / 2 - UiForm.offsetX, bounds2[1] + bounds2[3] / 2 - UiForm.offsetY);
        MenuController.charSprites[MenuController.slotIndex + 7].draw(graphics);
        MenuController.charSprites[MenuController.slotIndex + 7].update();
        if (!MenuController.characterOwned[MenuController.slotIndex]) {
            // The lock image for an unowned character is anchored at the top centre of cell 3,
            // without the form offset.
            graphics.drawImage(CGame.lockedImage, bounds2[0] + bounds2[2] / 2, bounds2[1], 20);
        }
        if (MenuController.charUpgradeMode) {
            drawPanelRows(graphics, 22);
            UiForm.drawSecondarySprite(graphics, 22, MenuController.charSlot + 5);
            final short[] bounds3 = UiForm.getCellBounds(22, 2);
            final short[] bounds4 = UiForm.getCellBounds(22, 5);
            final short[] bounds5 = UiForm.getCellBounds(22, 6);
            ResourceLoader.frames = GameDataLoader.items;
            MenuController.charSprites[MenuController.slotIndex].setPosition(bounds3[0] + bounds3[2] / 2 - UiForm.offsetX, bounds3[1] + bounds3[3] / 2 - UiForm.offsetY);
            MenuController.charSprites[MenuController.slotIndex].draw(graphics);
            MenuController.charSprites[MenuController.slotIndex].update();
            MenuController.charSprites[MenuController.slotIndex + 14].setPosition(bounds5[0] + bounds5[2] / 2 - UiForm.offsetX, bounds5[1] + bounds5[3] / 2 - UiForm.offsetY);
            MenuController.charSprites[MenuController.slotIndex + 14].draw(graphics);
            MenuController.charSprites[MenuController.slotIndex + 14].update();
            MenuController.charSprites[MenuController.slotIndex + 21].setPosition(bounds4[0] + bounds4[2] / 2 - UiForm.offsetX, bounds4[1] + bounds4[3] / 2 - UiForm.offsetY);
            MenuController.charSprites[MenuController.slotIndex + 21].draw(graphics);
            MenuController.charSprites[MenuController.slotIndex + 21].update();
            if (!MenuController.unlocked[0]) {
                graphics.drawImage(CGame.lockedImage, 55, 75, 0);
            }
            if (!MenuController.unlocked[1]) {
                graphics.drawImage(CGame.lockedImage, 205, 75, 0);
            }
            // The notice text is fixed.
            if (MenuController.charLockedNotice) {
                drawPanelRows(graphics, 19);
                UiForm.drawText(graphics, "\u8d2d\u4e70\u4eba\u7269", 19, 4, 17, 14089984, -1, 4);
                UiForm.drawText(graphics, "\u4eba\u7269\u672a\u5f00\u542f", 19, 5, 17, 14089984, -1, 5);
            }
        }
    }
    
    /**
     * Draws the task list over the settings page. It draws panel 7 with its highlight, then panel
     * 6, the visible rows, and the description and reward of the selected row.
     */
    private static void drawList(final Graphics graphics) {
        drawPanelRows(graphics, 7);
        UiForm.drawSecondarySprite(graphics, 7, MenuController.settingsIndex + 4);
        drawPanelRows(graphics, 6);
        if (MenuController.menuRows.length > 0) {
            // No highlight is drawn while there are no tasks.
            UiForm.drawSecondarySprite(graphics, 6, MenuController.cursorIndex + 10);
        }
        final int visibleRows = Math.min(4, MenuController.menuRows.length);
        if (MenuController.menuRows.length > 0) {
            final int length = MenuController.menuRows.length;
            final int scrollOffset = MenuController.scrollOffset;
            // The scroll bar only appears with more than four rows.
            if (length > 4) {
                final short[] cellBounds = UiForm.getCellBounds(6, 9);
                final int barX = cellBounds[0] - UiForm.offsetX;
                int barY = cellBounds[1] - UiForm.offsetY;
                final short trackHeight = cellBounds[3];
                if (length > 4) {
                    // The bar moves over the track minus the thumb's share of visible rows. For
                    // example, 8 rows and an 80-pixel track give 4*(80-40)/4 = 40 pixels down at
                    // the last offset, 4.
                    barY += scrollOffset * (trackHeight - trackHeight * 4 / length) / (length - 4);
                }
                graphics.drawImage(CGame.scrollBarImage, barX, barY, 0);
            }
        }
        for (int i = 0; i < visibleRows; ++i) {
            final short[] rowBounds = UiForm.getCellBounds(6, i + 14);
            final Rect rect = new Rect(rowBounds[0] - UiForm.offsetX, rowBounds[1] - UiForm.offsetY, rowBounds[2], rowBounds[3]);
            // Each row passes its absolute index as the scrolling-text key.
            UiForm.drawScrollingText(graphics, MenuController.menuRows[MenuController.scrollOffset + i][0], rect, 14089984, -1, i + MenuController.scrollOffset);
        }
        // Detail and reward are drawn only when the absolute row exists, which covers an empty
        // list.
        if (MenuController.cursorIndex + MenuController.scrollOffset < MenuController.menuRows.length) {
            final String detailText = MenuController.menuRows[MenuController.cursorIndex + MenuController.scrollOffset][1];
            UiForm.drawText(graphics, detailText, 6, 8, UiForm.queryValue(6, 8), 14089984, -1, MenuController.scrollOffset + MenuController.cursorIndex);
        }
        if (MenuController.cursorIndex + MenuController.scrollOffset < MenuController.menuRows.length) {
            final short[] bonusBounds = UiForm.getCellBounds(6, 18);
            final Rect bonusRect = new Rect(bonusBounds[0] - UiForm.offsetX, bonusBounds[1] - UiForm.offsetY, bonusBounds[2], bonusBounds[3]);
            final String bonusText = MenuController.menuRows[MenuController.cursorIndex + MenuController.scrollOffset][2];
            UiForm.drawScrollingText(graphics, bonusText, bonusRect, 14089984, -1, MenuController.scrollOffset + MenuController.cursorIndex);
        }
    }
    
    /**
     * Draws panel 2: the five stats with the comparison applied, then either the candidate list
     * (equip mode) or the three slot rows, followed by the scroll bar, the selected description
     * and the refused notice.
     */
    private static void drawEquipment(final Graphics graphics) {
        drawPanelRows(graphics, 2);
        for (int i = 0; i < MenuController.statDeltas.length; ++i) {
            int statIndex = 0;
            // The mapping matches computeStatDeltas: delta i belongs to stat 1, 3, 4, 5 or 6.
            switch (i) {
                case 0: {
                    statIndex = 1;
                    break;
                }
                case 1: {
                    statIndex = 3;
                    break;
                }
                case 2: {
                    statIndex = 4;
                    break;
                }
                case 3: {
                    statIndex = 5;
                    break;
                }
                case 4: {
                    statIndex = 6;
                    break;
                }
            }
            int color;
            String trendLabel;
            // The sign picks the colour and label. A stat of 50 with delta -5 shows 45 with
            // downLabel, and a zero delta shows a blank label.
            if (MenuController.statDeltas[i] > 0) {
                color = 65280;
                trendLabel = GameTexts.upLabel;
            }
            else if (MenuController.statDeltas[i] < 0) {
                color = 16711680;
                trendLabel = GameTexts.downLabel;
            }
            else {
                color = 14089984;
                trendLabel = " ";
            }
            // Delta 4 is drawn with a percent sign in cells 34 and 35. Deltas 0 to 3 use cells 12
            // down to 9 and 32 down to 29.
            if (i == 4) {
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[statIndex] + MenuController.statDeltas[i]).append("%").toString(), 2, 34, 0, color, -1, 12 - i);
                UiForm.drawText(graphics, trendLabel, 2, 35, 0, color, -1, 32 - i);
            }
            else {
                UiForm.drawText(graphics, new StringBuffer().append(CGame.player.stats[statIndex] + MenuController.statDeltas[i]).append("").toString(), 2, 12 - i, 0, color, -1, 12 - i);
                UiForm.drawText(graphics, trendLabel, 2, 32 - i, 0, color, -1, 32 - i);
            }
        }
        if (MenuController.equipMode) {
            final int visibleRows = Math.min(MenuController.menuModel.getPageSize(), MenuController.menuModel.getItemCount());
            UiForm.drawSecondarySprite(graphics, 2, MenuController.menuModel.getCursor() + 15);
            for (int j = 0; j < visibleRows; ++j) {
                // Absolute row 0 is fixed text rather than an item, so candidate items start at
                // row 1.
                if (MenuController.menuModel.getOffset() + j == 0) {
                    UiForm.drawText(graphics, "\u8fd4\u56de", 2, 15, 0, 14089984, -1, 15);
                }
                else {
                    final Equipment item = MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + j);
                    UiForm.drawText(graphics, new StringBuffer().append(GameTexts.equipLabel).append(item.getName()).toString(), 2, j + 15, 0, 14089984, -1, 15);
                }
            }
        }
        else {
            UiForm.drawSecondarySprite(graphics, 2, MenuController.menuModel.getCursor() + 15);
            // Slot rows take three cells each: the label at k*3+18, the icon at k*3+19, and the
            // name or placeholder at k*3+20. labels is indexed by offset + k and holds three
            // entries.
            for (int k = 0; k < MenuController.menuModel.getPageSize(); ++k) {
                UiForm.drawText(graphics, MenuController.labels[MenuController.menuModel.getOffset() + k], 2, k * 3 + 18, 0, 14089984, -1, 18);
                final Equipment slotItem = MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + k);
                if (slotItem != null) {
                    UiForm.drawText(graphics, slotItem.getName(), 2, k * 3 + 20, 0, 14089984, -1, 20);
                    placeIcon(2, k * 3 + 19, slotItem.getIconFrame());
                    CGame.drawSprite(graphics, MenuController.iconSprite);
                }
                else {
                    UiForm.drawText(graphics, MenuController.placeholderText, 2, k * 3 + 20, 0, 14089984, -1, 20);
                }
            }
        }
        if (MenuController.menuModel.getItemCount() > 0) {
            final short[] cellBounds = UiForm.getCellBounds(2, 27);
            final int barX = cellBounds[0] + 112;
            final int trackTop = cellBounds[1] + 16;
            final int trackHeight = cellBounds[3];
            // The bar sits trackHeight * index / count below the track top, with index 1 pinned to
            // the top. 8 items, an 80-pixel track and index 4 give 40.
            final int barY = trackTop + ((MenuController.menuModel.getAbsoluteIndex() == 1) ? 0 : (trackHeight * MenuController.menuModel.getAbsoluteIndex() / MenuController.menuModel.getItemCount()));
            graphics.drawImage(CGame.scrollBarImage, barX - 1, barY, 0);
        }
        if (MenuController.menuModel.getSelected() != null) {
            UiForm.drawText(graphics, MenuController.menuModel.getSelected().getDescription(), 2, 14, 17, 14089984, -1, MenuController.menuModel.getAbsoluteIndex() + 15);
        }
        if (equipRefusedNotice) {
            IoUtil.drawConfirm(graphics, MenuController.levelTooLowMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
        UiForm.drawSprite(graphics, 0, 9);
        UiForm.drawSprite(graphics, 0, 10);
    }
    
    /**
     * Draws panel 3: the tab, up to a page of items with name, count and icon, then the
     * description, the scroll bar and whichever dialog is open.
     */
    private static void drawItems(final Graphics graphics) {
        final int tabCell = MenuController.tabIndex + 5;
        // The active tab cell shows only for this draw: its visibility and frame are set from the
        // cell's own type and extra, the panel is drawn, and both are set back to -1.
        UiForm.setVisibility(3, tabCell, UiForm.getCellType(3, tabCell));
        UiForm.setCellFrame(3, tabCell, UiForm.getCellExtra(3, tabCell));
        drawPanelRows(graphics, 3);
        UiForm.setVisibility(3, tabCell, (short)(-1));
        UiForm.setCellFrame(3, tabCell, (short)(-1));
        final int visibleRows = Math.min(MenuController.menuModel.getItemCount(), MenuController.menuModel.getPageSize());
        UiForm.drawSecondarySprite(graphics, 3, MenuController.menuModel.getCursor() + 19);
        for (int i = 0; i < visibleRows; ++i) {
            final Equipment item = MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + i);
            // A null row ends the whole draw, so the description, dialogs and main buttons below
            // are skipped for that frame.
            if (item == null) {
                return;
            }
            UiForm.drawText(graphics, item.getName(), 3, i * 3 + 24, 0, 14089984, -1, 24);
            UiForm.drawText(graphics, new StringBuffer().append(item.getCount()).append("").toString(), 3, i * 3 + 25, 0, 14089984, -1, 25);
            placeIcon(3, i * 3 + 23, item.getIconFrame());
            CGame.drawSprite(graphics, MenuController.iconSprite);
        }
        if (MenuController.menuModel.getSelected() != null) {
            UiForm.drawText(graphics, MenuController.menuModel.getSelected().getDescription(), 3, 18, 17, 14089984, -1, MenuController.menuModel.getAbsoluteIndex());
        }
        if (MenuController.menuModel.getItemCount() > 0) {
            final short[] cellBounds = UiForm.getCellBounds(3, 36);
            final int barX = cellBounds[0] + 112;
            final int trackTop = cellBounds[1] + 16;
            final int trackHeight = cellBounds[3];
            final int barY = trackTop + ((MenuController.menuModel.getAbsoluteIndex() == 1) ? 0 : (trackHeight * MenuController.menuModel.getAbsoluteIndex() / MenuController.menuModel.getItemCount()));
            graphics.drawImage(CGame.scrollBarImage, barX - 1, barY, 0);
        }
        if (MenuController.subMenuOpen) {
            // The open choice is highlighted with the same show, draw, hide step on panel 9.
            UiForm.setVisibility(9, MenuController.choiceIndex + 2, UiForm.getCellType(9, MenuController.choiceIndex + 2));
            UiForm.setCellFrame(9, MenuController.choiceIndex + 2, UiForm.getCellExtra(9, MenuController.choiceIndex + 2));
            drawPanelRows(graphics, 9);
            UiForm.setVisibility(9, MenuController.choiceIndex + 2, (short)(-1));
            UiForm.setCellFrame(9, MenuController.choiceIndex + 2, (short)(-1));
        }
        else if (MenuController.quantityMode) {
            drawPanelRows(graphics, 12);
            UiForm.drawText(graphics, MenuController.quantityTitle, 12, 5, 17, 240895, -1, 5);
            UiForm.drawText(graphics, MenuController.menuModel.getSelected().getName(), 12, 7, 17, 14089984, -1, 7);
            UiForm.drawText(graphics, new StringBuffer().append(MenuController.quantity).append("").toString(), 12, 4, 17, 14089984, -1, 4);
            // The total shown is quantity times getPrice(true), the amount the sale adds to gold.
            UiForm.drawText(graphics, new StringBuffer().append(MenuController.quantity * MenuController.menuModel.getSelected().getPrice(true)).append("").toString(), 12, 6, 17, 14089984, -1, 6);
        }
        if (infoShown) {
            IoUtil.drawConfirm(graphics, MenuController.infoText, null, "\u8fd4\u56de", 14089984, 0);
        }
        else if (MenuController.confirmPending) {
            IoUtil.drawConfirm(graphics, MenuController.confirmText, GameTexts.confirmLabel, GameTexts.cancelLabel, 14089984, 0);
        }
        UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
        UiForm.drawSprite(graphics, 0, 9);
        UiForm.drawSprite(graphics, 0, 10);
    }
    
    /**
     * Draws panel 5: points left, the selected description, one progress bar per skill, any open
     * notice and the character portrait. The active character's portrait must already exist, which
     * enterState(5) ensures.
     */
    private static void drawSkills(final Graphics graphics) {
        drawPanelRows(graphics, 5);
        UiForm.drawText(graphics, new StringBuffer().append(MenuController.player.stats[36]).append("").toString(), 5, 13, 17, 14089984, -1, 13);
        UiForm.drawSecondarySprite(graphics, 5, MenuController.menuModel.getCursor() + 6);
        UiForm.drawText(graphics, MenuController.menuModel.getSelected().getDescription(), 5, 4, 20, 14089984, -1, MenuController.menuModel.getAbsoluteIndex());
        for (int i = 0; i < MenuController.menuModel.getItemCount(); ++i) {
            final short[] cellBounds = UiForm.getCellBounds(5, i + 9);
            final Rect rect = new Rect(cellBounds[0] - UiForm.offsetX, cellBounds[1] - UiForm.offsetY, cellBounds[2], cellBounds[3]);
            final short required = ItemTable.type2Stats[MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + i).getIndex()][6];
            final short progress = MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + i).info[4];
            if (required > 0) {
                // Bar width is the cell width times progress over required, so a 90-pixel cell at
                // 2 of 3 gives 60. Skills with no requirement get no bar.
                final int barWidth = cellBounds[2] * progress / required;
                graphics.setClip(0, 0, 400, 240);
                graphics.setColor(16763648);
                graphics.fillRoundRect(cellBounds[0] - UiForm.offsetX, cellBounds[1] - UiForm.offsetY + 1, barWidth, cellBounds[3] - 2, 3, 3);
            }
            // Scrolling-text key 0 marks the cursor row and 1 marks the others.
            UiForm.drawScrollingText(graphics, new StringBuffer().append(MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + i).getName()).append(" ").append(progress).append("/").append(required).toString(), rect, 14089984, -1, (i == MenuController.menuModel.getCursor()) ? 0 : 1);
        }
        if (MenuController.finishPending) {
            IoUtil.drawConfirm(graphics, MenuController.finishMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        else if (MenuController.noSkillPoints) {
            IoUtil.drawConfirm(graphics, MenuController.noSkillPointsMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        else if (MenuController.skillMaxed) {
            IoUtil.drawConfirm(graphics, MenuController.skillMaxedMsg, null, "\u8fd4\u56de", 14089984, 0);
        }
        if (Script.variables[23] == 0) {
            MenuController.portraitFrameMain = MenuController.menuModel.getCursor() + 41;
        }
        else {
            MenuController.portraitFrameAlt = MenuController.menuModel.getCursor() + 41;
        }
        if (Script.variables[23] == 0) {
            // setAnimIndex runs only when the wanted frame differs from the sprite's current
            // action, so it is not called every frame for an unchanged selection.
            if (MenuController.mainPortrait.action != MenuController.portraitFrameMain) {
                MenuController.mainPortrait.setAnimIndex(MenuController.portraitFrameMain);
            }
            ResourceLoader.frames = GameDataLoader.items;
            final short[] bounds = UiForm.getCellBounds(5, 14);
            MenuController.mainPortrait.setPosition(bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY);
            MenuController.mainPortrait.draw(graphics);
            MenuController.mainPortrait.update();
        }
        else {
            if (MenuController.altPortrait.action != MenuController.portraitFrameAlt) {
                MenuController.altPortrait.setAnimIndex(MenuController.portraitFrameAlt);
            }
            ResourceLoader.frames = GameDataLoader.items;
            final short[] bounds = UiForm.getCellBounds(5, 14);
            MenuController.altPortrait.setPosition(bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY);
            MenuController.altPortrait.draw(graphics);
            MenuController.altPortrait.update();
        }
        UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
        UiForm.drawSprite(graphics, 0, 9);
        UiForm.drawSprite(graphics, 0, 10);
    }
    
    /**
     * Draws the settings page with the labels, the highlight and the music on or off image at cell
     * 12, followed by the main menu buttons.
     */
    private static void drawSettings(final Graphics graphics) {
        drawPanelRows(graphics, 7);
        // The exit confirm replaces the whole settings page.
        if (MenuController.exitConfirmOpen) {
            graphics.setColor(14089984);
            // The prompt images sit at fixed screen coordinates.
            graphics.drawImage(CGame.backgroundImage, 0, 0, 0);
            graphics.drawImage(CGame.backMenuImage, 105, 50, 0);
            graphics.drawImage(CGame.yesImage, 46, 150, 36);
            graphics.drawImage(CGame.noImage, 355, 150, 40);
            return;
        }
        UiForm.drawText(graphics, "- \u8bbe\u7f6e -", 7, 3, 17, 240895, 0, 0);
        UiForm.drawSecondarySprite(graphics, 7, MenuController.settingsIndex + 4);
        for (int i = 0; i < MenuController.settingsLabels.length; ++i) {
            UiForm.drawText(graphics, MenuController.settingsLabels[i], 7, i + 8, 17, 14089984, -1, 0);
        }
        final short[] bounds = UiForm.getCellBounds(7, 12);
        if (SoundPlayer.enabled) {
            graphics.drawImage(CGame.onImage, bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY - 5, 0);
        }
        else {
            graphics.drawImage(CGame.offImage, bounds[0] + bounds[2] / 2 - UiForm.offsetX, bounds[1] + bounds[3] / 2 - UiForm.offsetY - 5, 0);
        }
        UiForm.drawSecondarySprite(graphics, 0, MenuController.buttonIndex + 2);
        UiForm.drawSprite(graphics, 0, 9);
        UiForm.drawSprite(graphics, 0, 10);
    }
    
    /**
     * Draws panel 11 with gold, up to a page of items (name, icon, price), the description, the
     * scroll bar, the buy dialog and the notices.
     */
    private static void drawBuyList(final Graphics graphics) {
        drawPanelRows(graphics, 11);
        UiForm.drawSecondarySprite(graphics, 11, MenuController.sideIndex + 6);
        UiForm.drawSprite(graphics, 11, 10);
        UiForm.drawSprite(graphics, 11, 12);
        UiForm.drawText(graphics, new StringBuffer().append(MenuController.player.gold).append("").toString(), 11, 20, 20, 14089984, -1, 20);
        final int visibleRows = Math.min(MenuController.menuModel.getPageSize(), MenuController.menuModel.getItemCount());
        UiForm.drawSecondarySprite(graphics, 11, MenuController.menuModel.getCursor() + 15);
        for (int i = 0; i < visibleRows; ++i) {
            final Equipment item = MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + i);
            // Names and icons take two cells per row, at (i << 1) + 23 and (i << 1) + 22, while
            // prices take one cell each from 32.
            UiForm.drawText(graphics, item.getName(), 11, (i << 1) + 23, 0, 14089984, -1, 29);
            placeIcon(11, (i << 1) + 22, item.getIconFrame());
            CGame.drawSprite(graphics, MenuController.iconSprite);
            UiForm.drawText(graphics, new StringBuffer().append(item.getPrice(false)).append("").toString(), 11, i + 32, 0, 14089984, -1, 32);
        }
        if (MenuController.menuModel.getSelected() != null) {
            UiForm.drawText(graphics, MenuController.menuModel.getSelected().getDescription(), 11, 14, 20, 14089984, -1, MenuController.menuModel.getAbsoluteIndex());
        }
        if (MenuController.menuModel.getItemCount() > 0) {
            final short[] cellBounds = UiForm.getCellBounds(11, 21);
            final int barX = cellBounds[0] + 112;
            final int trackTop = cellBounds[1] + 16;
            final int trackHeight = cellBounds[3];
            final int barY = trackTop + ((MenuController.menuModel.getAbsoluteIndex() == 1) ? 0 : (trackHeight * MenuController.menuModel.getAbsoluteIndex() / MenuController.menuModel.getItemCount()));
            graphics.drawImage(CGame.scrollBarImage, barX - 1, barY, 0);
        }
        if (MenuController.buyMode) {
            drawPanelRows(graphics, 12);
            UiForm.drawText(graphics, GameTexts.buyLabel, 12, 5, 17, 240895, -1, 5);
            UiForm.drawText(graphics, MenuController.menuModel.getSelected().getName(), 12, 7, 17, 14089984, -1, 7);
            UiForm.drawText(graphics, new StringBuffer().append(MenuController.buyCount).append("").toString(), 12, 4, 17, 14089984, -1, 4);
            // The dialog total is unit price times buyCount, the same figure state 11 checks
            // against gold.
            UiForm.drawText(graphics, new StringBuffer().append(MenuController.menuModel.getSelected().getPrice(false) * MenuController.buyCount).append("").toString(), 12, 6, 17, 14089984, -1, 6);
        }
        if (MenuController.boughtNotice) {
            IoUtil.drawConfirm(graphics, MenuController.boughtText, null, "\u8fd4\u56de", 14089984, 0);
        }
        else if (MenuController.noMoneyNotice) {
            IoUtil.drawConfirm(graphics, MenuController.noMoneyText, null, "\u8fd4\u56de", 14089984, 0);
        }
    }
    
    /**
     * Draws panel 13: ten-unit offers with their gold rewards, the held stock of the selected
     * item, gold and the scroll bar. It also sets selectedItemId, so state 13's confirm acts on
     * the row drawn last.
     */
    private static void drawExchange(final Graphics graphics) {
        drawPanelRows(graphics, 13);
        UiForm.drawSecondarySprite(graphics, 13, MenuController.menuModel.getCursor() + 9);
        UiForm.drawSprite(graphics, 13, MenuController.menuModel.getCursor() + 40);
        final int visibleRows = Math.min(MenuController.menuModel.getPageSize(), MenuController.menuModel.getItemCount());
        for (int i = 0; i < visibleRows; ++i) {
            final Equipment item = MenuController.menuModel.getItem(MenuController.menuModel.getOffset() + i);
            UiForm.drawText(graphics, new StringBuffer().append(item.getName()).append("x10").toString(), 13, i + 24, 0, 14089984, -1, -1);
            UiForm.drawText(graphics, new StringBuffer().append(MenuController.exchangeRewards[MenuController.menuModel.getOffset() + i]).append("").toString(), 13, i + 31, 0, 14089984, -1, -1);
            placeIcon(13, i + 17, item.getIconFrame());
            CGame.drawSprite(graphics, MenuController.iconSprite);
        }
        // The bag key is the selected item's info[1] with bit 0x1000 set, so 7 gives 4103 and the
        // key string "4103". getSelected must not be null here.
        MenuController.selectedItemId = MenuController.menuModel.getSelected().info[1] | 0x1000;
        final Equipment stock = (Equipment) CGame.player.bagItems.get(new StringBuffer().append(MenuController.selectedItemId).append("").toString());
        // Stock shows 0 when the bag has no such item.
        final short quality = (stock != null) ? stock.getCount() : 0;
        UiForm.drawText(graphics, new StringBuffer().append(quality).append("").toString(), 13, 39, 0, 14089984, -1, -1);
        UiForm.drawText(graphics, new StringBuffer().append(CGame.player.gold).append("").toString(), 13, 38, 0, 14089984, -1, -1);
        if (MenuController.menuModel.getItemCount() > 0) {
            final int thumbHeight = CGame.scrollBarImage.getHeight();
            final short[] cellBounds = UiForm.getCellBounds(13, 6);
            final int barX = cellBounds[0] + 112;
            final int trackTop = cellBounds[1] + 16;
            final int trackHeight = cellBounds[3] - thumbHeight;
            // The bar divides by 9, the last index of exchangeRewards. With a 100-pixel cell and a
            // 20-pixel thumb, index 9 gives 80, the bottom of the track.
            graphics.drawImage(CGame.scrollBarImage, barX - 1, trackTop + ((MenuController.menuModel.getAbsoluteIndex() == 1) ? 0 : (trackHeight * MenuController.menuModel.getAbsoluteIndex() / 9)), 0);
        }
        if (exchangeDone) {
            IoUtil.drawConfirm(graphics, MenuController.exchangeDoneText, null, "\u8fd4\u56de", 14089984, 0);
        }
        else if (exchangeFailed) {
            IoUtil.drawConfirm(graphics, MenuController.exchangeFailedText, null, "\u8fd4\u56de", 14089984, 0);
        }
    }
    
    static {
        // menuModel is bound to the shared ItemList instance. History starts empty with historyTop
        // at -1, so enterState's search loop runs no rounds on the first call.
        MenuController.menuModel = ItemList.instance;
        MenuController.stateHistory = new int[15];
        MenuController.historyTop = -1;
        MenuController.buttonIndex = 0;
        labels = new String[] { GameTexts.weaponLabel, GameTexts.armorLabel, GameTexts.accessoryLabel };
        placeholderText = GameTexts.noEquipment;
        MenuController.statDeltas = new short[5];
        MenuController.equipMode = false;
        levelTooLowMsg = GameTexts.levelTooLow;
        successMsg = GameTexts.engraveSuccess;
        maxedMsg = GameTexts.slotsFull;
        noGemsMsg = GameTexts.notEnoughGems;
        upgradeFailMsg = GameTexts.craftFailed;
        MenuController.tabIndex = 0;
        MenuController.subMenuOpen = false;
        MenuController.quantityMode = false;
        MenuController.quantity = 1;
        quantityTitle = GameTexts.sellLabel;
        infoText = GameTexts.cannotSell;
        MenuController.confirmPending = false;
        confirmText = GameTexts.confirmReturnScroll;
        finishMsg = GameTexts.skillUpgraded;
        noSkillPointsMsg = GameTexts.noSkillPoints;
        skillMaxedMsg = GameTexts.skillMaxed;
        MenuController.portraitFrameMain = 0;
        MenuController.portraitFrameAlt = 0;
        MenuController.mainPortrait = null;
        MenuController.altPortrait = null;
        settingsLabels = new String[] { "\u97f3\u4e50\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u56de\u4e3b\u83dc\u5355", "\u4efb\u52a1" };
        MenuController.exitConfirmOpen = false;
        MenuController.subMode = 0;
        MenuController.sideIndex = 0;
        buyMode = false;
        buyCount = 0;
        boughtNotice = false;
        noMoneyNotice = false;
        boughtText = GameTexts.buySuccess;
        noMoneyText = GameTexts.notEnoughMoney;
        MenuController.exchangeDone = false;
        exchangeFailed = false;
        exchangeDoneText = GameTexts.exchangeSuccess;
        exchangeFailedText = GameTexts.exchangeFailed;
        // Ten rewards, one per exchange row.
        exchangeRewards = new short[] { 500, 500, 400, 400, 800, 600, 600, 500, 500, 225 };
        MenuController.selectedItemId = 0;
        hitBoxes = new short[][][] { { { 30, 215, 30, 45 }, { 58, 215, 30, 45 }, { 86, 215, 30, 45 }, { 114, 215, 30, 45 }, { 142, 215, 30, 45 }, { 170, 215, 30, 45 } }, { { 62, 185, 33, 22 }, { 145, 185, 33, 22 } }, { { 0, 190, 45, 24 }, { 195, 190, 45, 24 } }, { { 355, 210, 45, 30 } }, { { 70, 210, 260, 30 } } };
        // Hero 1 starts unlocked and hero 0 locked.
        MenuController.unlocked = new boolean[] { false, true };
        MenuController.purchaseOkNotice = false;
        MenuController.purchaseFailNotice = false;
        tipDismissed = false;
        MenuController.tipPending = false;
        MenuController.sceneIds = new byte[] { 17, 18, 19, 29 };
        MenuController.alreadyBought = false;
        MenuController.purchaseChoice = 0;
        MenuController.shopTab = 0;
        MenuController.characterDescs = new String[] { "\u6df1\u6df1\u7231\u6155\u83b1\u4e9a\u5fb7\uff0c\u751f\u6b7b\u4e4b\u95f4\u4f9d\u7136\u662f\u966a\u4f34\u5de6\u53f3\u3002\u624b\u6301\u5723\u6d01\u4e4b\u5f13\uff0c\u62c9\u5f13\u642d\u5f26\uff0c\u6740\u4eba\u4e0e\u5343\u91cc\u4e4b\u5916", "\u6559\u4f1a\u795e\u5723\u9a91\u58eb\u56e2\u56e2\u957f\uff0c\u795e\u5668\u72c4\u96f7\u5c14\u5fb7\u7ee7\u627f\u8005\u3002\u8eab\u7740\u7d2b\u8272\u6218\u7532\uff0c\u624b\u63e1\u534e\u4e3d\u4e4b\u5203" };
        MenuController.shopItemNames = new String[] { "\u529f\u80fd\u8d2d\u4e70", "\u5151\u6362\u91d1\u5e01", "\u5151\u6362\u53cc\u500d\u7ecf\u9a8c", "\u5151\u6362\u5b9d\u77f3\u5305", "\u5151\u6362\u56de\u5f52\u4e4b\u7ffc" };
        MenuController.exchangeRewardNames = new String[] { "\u5151\u6362\u83b7\u5f972000\u91d1\u5e01", "\u5151\u6362\u83b7\u5f97\u53cc\u500d\u7ecf\u9a8c", "\u5151\u6362\u83b7\u5f97\u5b9d\u77f3\u5305", "\u5151\u6362\u83b7\u5f97\u56de\u5f52\u4e4b\u7ffc*3" };
        MenuController.exchangeSuccessMsgs = new String[] { "\u5151\u6362\u6210\u529f\uff0c\u6d88\u80175", "\u5151\u6362\u6210\u529f\uff0c\u6d88\u80175", "\u5151\u6362\u6210\u529f\uff0c\u6d88\u80175", "\u5151\u6362\u6210\u529f\uff0c\u6d88\u80175" };
        MenuController.insufficientGemMsgs = new String[] { "\u5b9d\u77f3\u4e0d\u8db3\uff0c\u9700\u6d88\u80175", "\u5b9d\u77f3\u4e0d\u8db3\uff0c\u9700\u6d88\u80175", "\u5b9d\u77f3\u4e0d\u8db3\uff0c\u9700\u6d88\u80175", "\u5b9d\u77f3\u4e0d\u8db3\uff0c\u9700\u6d88\u80175" };
        MenuController.pendingClose = false;
        MenuController.pendingRefresh = false;
        MenuController.shopOption = 0;
        MenuController.notices = new String[] { "\u4e3b\u89d2\u53ec\u5524", "\u4eba\u7269\u5df2\u5f00\u542f\uff0c\u6d88\u80175", "\u5b9d\u77f3\u4e0d\u8db3\uff0c\u9700\u6d88\u80175" };
        MenuController.shopIcons = new ImageSprite[6];
        // Frames in UiForm sprite sheet 0 for the six shop icons.
        MenuController.shopIconFrames = new int[] { 4, 5, 112, 113, 114, 115 };
        MenuController.charSprites = new ImageSprite[28];
        MenuController.characterOwned = new boolean[] { false, false, false, false, false, false, false };
        final int[] slotKeys = { 4, 6, 8, 12, 16, 18, 21 };
        MenuController.charSlot = 0;
        MenuController.refreshNeeded = false;
        MenuController.shopOpen = false;
        MenuController.charUpgradeMode = false;
        MenuController.charLockedNotice = false;
        scrollSpeed = 0;
        lastKey = 0;
        MenuController.panelIndex = 0;
        MenuController.gemCount = 0;
    }
}
