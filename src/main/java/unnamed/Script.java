package unnamed;

import game.CGame;
import game.Equipment;
import game.IoUtil;
import game.MenuController;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Scene script interpreter, actor AI runner, story variables and quest rewards.
 *
 * All files are big-endian (DataInputStream); UTF is modified UTF-8 (readUTF).
 *
 * /bin/script.bin, read once by init():
 *   short n                      number of story variables (at least 24: [10] nonzero blocks the
 *                                return scroll, [23] is the hero, 0 or 1)
 *   byte x n                     variable types: 0 kept on a new game, 1 cleared on a new game,
 *                                2 also cleared on every scene entry. All variables start at 0.
 *   quest table                  the DataRecord.load layout: short count, then per quest byte id
 *                                (0..126), byte kind (0 main, else side), UTF title, UTF
 *                                description, UTF accept text, UTF finish text, then four groups,
 *                                each a byte 1 followed by its fields, or a byte 0 for none:
 *                                {short rewardType1, byte 0, short rewardValue1},
 *                                {short rewardType2, byte 0, short rewardValue2},
 *                                {short itemId1, short count1} (a type-1 item, into the bag),
 *                                {short itemId2, short count2} (a type-0 item, equipment).
 *                                Reward types: 1 max HP, 3 max MP, 4 attack, 5 defence, 14 gold,
 *                                19 levels, 35 experience.
 *   quest lists                  short n, then per quest giver (giver 1 is list 0): short count
 *                                (at least 1), then count shorts = quest ids.
 *
 * /bin/dialog.bin, read per scene by loadSceneScript(scene):
 *   short n                      number of scene records
 *   int x (n+1)                  offset of each scene record, counted from the end of this table
 *   per scene: short m           number of dialogs (dialogIndex 0..m-1)
 *     per dialog: short s, short x s   signs: triples {char index, kind (0 new line,
 *                                1 expression, 2 style, 3 reset style), value}, as in choice.bin
 *                 UTF text       the dialog text
 *   A scene with no record (scene >= n) has no dialogs.
 *
 * Commands are GameDataLoader.keyArrays, which loadScene reads from /bin/keyArray.bin at the
 * record that the scene's second short in scenes.bin names (a negative one keeps the programs of
 * the scene before): short count, int x (count+1) offsets from the end of this table, then at the
 * record: short programs, per program short units and units x 4 ints (int op, int a, int b,
 * int c; unused arguments 0). Program p is keyArrays[p]; each
 * unit of 4 ints is one command {op, a, b, c}. An actor whose attribute 5 (AI id) is p >= 0 runs
 * program p from its start every frame that its AI runs in play (state 4). Conditions, CALL,
 * SET, ADD, QUEST and STYLE run at once; the first other command switches to the script state
 * (16), where the program goes on each frame until a command waits. Running off the end or END
 * returns to play (4). "Actor" -1 is the actor that runs the program, otherwise a scene actor id
 * (0 is the player). x and y are world pixels.
 *
 *   0 END                        back to play (4)
 *   1 CALL p                     go on with program p from its start
 *   2 IFVAR v, n                 if variable v != n, skip the next command
 *   3 IFTOUCH                    skip the next command unless the player started touching the
 *                                actor this frame (body box; an actor without sprite uses its
 *                                attribute rectangle 10-13): talking to an NPC, a trigger zone
 *   4 IFACTION n                 skip the next command unless the actor changed to action n
 *                                since its AI last ran (e.g. 4 when it dies)
 *   5 IFCHOICE id, n             skip the next command unless choice id was answered with n
 *   6 IFQUEST q, s               skip the next command unless quest q has status s
 *   7 SET v, n                   variable v = n
 *   8 ADD v, n                   variable v += n
 *   9 QUEST q, s                 quest q status = s (1 accepted, 99 done, not handed in)
 *  10 STYLE side, type           for the next dialogs: portrait side (0 left, 1 right), dialog
 *                                type (0/3 bottom box, 1 centre box, 2 advances by itself)
 *  11 DIALOG i, actor, portrait  dialog i of the scene (state 15), spoken by actor (-2 nobody),
 *                                portrait action (-1 none); waits
 *  12 CHOICE id                  choice id of choice.bin (state 18); waits
 *  13 PAN x, y, speed            pans the view centre to x, y at speed px per frame (state 17)
 *  14 QUESTS giver               quest list of giver (1-based, state 14); waits
 *  15 GROUP actor                plays the scenes.bin keyframe group holding the actor (state
 *                                19), which removes the actor when it ends; waits, or goes on at
 *                                once when the actor is in no group
 *  16 TIMER ms, paused           countdown of ms (0 stops it), shown at the top right; when it
 *                                runs out the game is over (state 23)
 *  17 MOVE actor, dx, dy         moves the actor by dx, dy at 2 px per frame
 *  18 ANIM actor, anim, times    plays animation anim (> 0) times times, then the previous one
 *  19 WAIT                       while moves or animations started above run, play goes on
 *                                (player held); then the script goes on
 *  20 SCENE s + 256 * dir, x, y  changes to scene s at x, y facing right if dir is 1 else left;
 *                                ends the program. When s starts a chapter (4, 6, 8, 12, 16, 18,
 *                                21) that MenuController.characterOwned does not hold, it opens
 *                                the chapter gate instead, as GATE does
 *  21 GATE s + 256 * dir, x, y   chapter gate and hero switch (state 40) leading to scene s at
 *                                x, y; waits (back goes on with the next command)
 *  22 CHARSELECT                 character select (menu state 10); waits
 *  23 SHOP mode                  shop (menu state 11; mode 1 opens on equipment, else on
 *                                items); waits
 *  24 EXCHANGE                   material exchange (menu state 13); waits
 *  25 PAUSE                      pause menu (state 7); waits
 *  26 SAVE                       save point: writes the stores CL_GAME_TL (scene, position,
 *                                variables, quests) and CL_GAME_RL (hero), then CL_GAME_CF
 */
public class Script {
    public static short[] variables = new short[24];
    public static byte[] variableTypes = new byte[24];
    public static int[][] programs;
    public static int[] program;
    public static String[] dialogTexts;
    public static short[][] dialogSigns;
    public static boolean running;
    public static boolean busy;
    public static int cutsceneCount;
    public static int eventCount;
    public static int autoMoveCounter;
    public static int blockCount;
    public static Script current;

    public boolean blocking;

    // First scene of each chapter, as MenuController maps them in the chapter gate.
    private static final int[] CHAPTER_SCENES = {4, 6, 8, 12, 16, 18, 21};
    /**
     * Index of the next command's op. Runs and CALL start it at 0 and each command adds 4.
     */
    private static int pc;
    private static Entity owner;
    /**
     * Set once per runAi; a script in state 16 keeps the value from the frame it started.
     */
    private static boolean touched;
    private static short dialogSide;
    private static short dialogStyle;
    private static Vector movers = new Vector();
    private static short[] ownerRect = new short[4];
    private static short[] playerRect = new short[4];

    public static void init() {
        try {
            DataInputStream dis = new DataInputStream(IoUtil.openResource("/bin/script.bin"));
            byte[] types = new byte[dis.readShort()];
            dis.readFully(types);
            variableTypes = types;
            // Every variable starts at 0, sized by the count in script.bin.
            variables = new short[types.length];
            DataRecord.load(dis);
            QuestList.load(dis);
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void loadSceneScript(int scene) {
        program = null;
        owner = null;
        current = null;
        running = false;
        busy = false;
        autoMoveCounter = 0;
        blockCount = 0;
        movers.removeAllElements();
        dialogTexts = new String[0];
        dialogSigns = new short[0][];
        try {
            DataInputStream dis = new DataInputStream(IoUtil.openResource("/bin/dialog.bin"));
            int[] offsets = new int[dis.readShort() + 1];
            for (int i = 0; i < offsets.length; i++) {
                offsets[i] = dis.readInt();
            }
            // A scene past the table keeps the empty dialog arrays set above.
            if (scene < offsets.length - 1) {
                // The stream only reads forward, so the bytes before the record are read and
                // dropped.
                dis.readFully(new byte[offsets[scene]]);
                dialogTexts = new String[dis.readShort()];
                dialogSigns = new short[dialogTexts.length][];
                for (int i = 0; i < dialogTexts.length; i++) {
                    dialogSigns[i] = new short[dis.readShort()];
                    for (int j = 0; j < dialogSigns[i].length; j++) {
                        dialogSigns[i][j] = dis.readShort();
                    }
                    dialogTexts[i] = dis.readUTF();
                }
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Entity findActor(short id) {
        // Only -1 means the owner; any other negative id, such as -2 for nobody, gives null.
        return id == -1 ? owner : id < 0 ? null : CGame.getActorById(id);
    }

    // Runs the scene script in state 16 until a command waits or the program ends.
    public static void run() {
        // WAIT sets busy and blocking before returning to play. They are cleared here when state
        // 16 comes back.
        running = true;
        busy = false;
        if (current != null) {
            current.blocking = false;
        }
        while (program != null && pc < program.length) {
            if (!execute()) {
                return;
            }
        }
        // Reached at the end of the program or after END. finish unblocks the owner before play
        // resumes.
        finish();
        CGame.changeScene(4);
    }

    // Runs the actor's program in play; it becomes the scene script at its first waiting command.
    public static void runAi(Entity e) {
        if (program != null) {
            // A script left for play without coming back to state 16 is dropped.
            finish();
        }
        programs = GameDataLoader.keyArrays;
        // Runs only in play (state 4). An AI id past the end of keyArrays has no program.
        if (CGame.state != 4 || programs == null || e.aiId >= programs.length) {
            return;
        }
        if (e.sprite == null) {
            Entity.readAttr(e.actorId, ownerRect);
        } else {
            e.fillBounds(1, ownerRect);
        }
        CGame.player.fillBounds(1, playerRect);
        // The player never touches itself.
        boolean touching = e != CGame.player && IoUtil.intersects(ownerRect, playerRect);
        // Fires only on the first frame of contact, because scriptFlag remembers the contact until
        // the next run. Three frames of overlap give touched on the first only.
        touched = touching && !e.scriptFlag;
        e.scriptFlag = touching;
        program = programs[e.aiId];
        pc = 0;
        owner = e;
        dialogSide = 0;
        dialogStyle = 0;
        while (program != null && pc < program.length) {
            // Ops above 10 wait or change the state. The program is handed to state 16 with pc
            // still on that command, so run executes it there.
            if (program[pc] > 10) {
                current = new Script();
                // Cleared again by finish when the script ends.
                e.scriptBlocked = true;
                CGame.changeScene(16);
                return;
            }
            // The result is ignored because ops 0..10 never wait.
            execute();
        }
        program = null;
        owner = null;
    }

    public static void unblock(Entity e) {
        e.scriptBlocked = false;
    }

    public static boolean stepCutscene() {
        // Walks backwards so that removeElementAt does not skip the next entry.
        for (int i = movers.size() - 1; i >= 0; i--) {
            Entity m = (Entity) movers.elementAt(i);
            if (!m.moving) {
                // A finished move has its velocity cleared here.
                m.velXFixed = 0;
                m.velYFixed = 0;
                movers.removeElementAt(i);
            }
        }
        cutsceneCount = autoMoveCounter;
        return autoMoveCounter > 0 || blockCount > 0;
    }

    public static boolean stepEvent() {
        eventCount = blockCount;
        return blockCount > 0 || autoMoveCounter > 0;
    }

    // Grants the rewards that CGame.getQuestRewardText lists; the status is already 100.
    public static void completeQuest(int questId) {
        DataRecord quest = DataRecord.records[questId];
        reward(quest.rewardTypeA, quest.rewardAmountA);
        reward(quest.rewardTypeB, quest.rewardAmountB);
        // An item id of Short.MIN_VALUE means the group is absent. Otherwise one item is added per
        // unit of the count.
        for (int i = 0; quest.rewardItemId != Short.MIN_VALUE && i < quest.rewardItemCount; i++) {
            CGame.player.addToBag(Equipment.create((short) 1, quest.rewardItemId));
        }
        for (int i = 0; quest.rewardEquipmentId != Short.MIN_VALUE && i < quest.rewardEquipmentCount; i++) {
            CGame.player.addEquipment(Equipment.create((short) 0, quest.rewardEquipmentId));
        }
    }

    // Ids of the quests accepted and not yet handed in, for the quest log.
    public static int[] getActiveQuestIds() {
        int count = 0;
        int[] ids = new int[DataRecord.records.length];
        for (int i = 0; i < DataRecord.records.length; i++) {
            DataRecord quest = DataRecord.records[i];
            // Status 0 means not accepted and 100 means handed in. Any other status, such as 1 or
            // 99, is listed.
            if (quest != null && quest.status != 0 && quest.status != 100) {
                ids[count++] = i;
            }
        }
        int[] result = new int[count];
        System.arraycopy(ids, 0, result, 0, count);
        return result;
    }

    private static void reward(short type, short value) {
        HeroScene player = CGame.player;
        switch (type) {
            case 1:
            case 3:
            case 4:
            case 5:
                // For these types, the stats index is the reward type itself.
                player.stats[type] += value;
                break;
            case 14:
                player.addGold(value);
                break;
            case 19:
                // levelUp receives the target level: level 7 plus a reward of 2 gives 9.
                player.levelUp(player.stats[19] + value);
                break;
            case 35:
                player.addExp(value);
                break;
            // Other types, including 0, grant nothing.
            default:
                break;
        }
    }

    private static Entity actor(int id) {
        // Unlike findActor, every negative id is the owner here.
        return id < 0 ? owner : CGame.getActorById(id);
    }

    private static void finish() {
        if (owner != null) {
            owner.scriptBlocked = false;
        }
        program = null;
        owner = null;
        current = null;
        running = false;
    }

    // Executes the command at pc; false when it waits (the state has changed).
    private static boolean execute() {
        int op = program[pc];
        int a = program[pc + 1];
        int b = program[pc + 2];
        int c = program[pc + 3];
        // pc moves past the command before it runs, so CALL and END can overwrite it. A skip then
        // adds 4 more to jump one command; skipping past the end simply ends the loop.
        pc += 4;
        boolean skip = false;
        Entity e;
        switch (op) {
            case 0:
                pc = program.length;
                break;
            case 1:
                // There is no return stack; the program called replaces the current one.
                program = programs[a];
                pc = 0;
                break;
            case 2:
                skip = variables[a] != b;
                break;
            case 3:
                skip = !touched;
                break;
            case 4:
                skip = owner.stats[25] != a;
                break;
            case 5:
                skip = GameDataLoader.choiceStates[a] != b;
                break;
            case 6:
                skip = DataRecord.records[a].status != b;
                break;
            case 7:
                variables[a] = (short) b;
                break;
            case 8:
                // Wraps at 16 bits, like the cast in SET.
                variables[a] += b;
                break;
            case 9:
                DataRecord.records[a].status = (short) b;
                break;
            case 10:
                dialogSide = (short) a;
                dialogStyle = (short) b;
                break;
            case 11:
                CGame.dialogIndex = (short) a;
                CGame.speakerId = (short) b;
                CGame.portraitAction = (short) c;
                // STYLE values apply to every later dialog until the next STYLE; runAi resets them
                // to 0.
                CGame.portraitSide = dialogSide;
                CGame.dialogType = dialogStyle;
                CGame.changeScene(15);
                return false;
            case 12:
                CGame.choiceId = (byte) a;
                CGame.changeScene(18);
                return false;
            case 13:
                // Fixed point with 8 fractional bits. A speed of 0 or less uses 5 px per frame;
                // speed 3 gives 768.
                CGame.panTargetX = a << 8;
                CGame.panTargetY = b << 8;
                CGame.panSpeed = (c > 0 ? c : 5) << 8;
                CGame.changeScene(17);
                return false;
            case 14:
                CGame.questGiver = a;
                CGame.changeScene(14);
                return false;
            case 15:
                actor(a).select();
                // select sets scriptGroup when the actor is in a group. A negative value means no
                // group, and the script goes on at once.
                if (CGame.scriptGroup >= 0) {
                    CGame.changeScene(19);
                    return false;
                }
                break;
            case 16:
                CGame.timer = a;
                CGame.countdown = a > 0;
                CGame.countdownPaused = b != 0;
                break;
            case 17:
                e = actor(a);
                e.moving = true;
                // The distance is kept in 1/256 pixels, and 512 is 2 px per frame. dx -40 gives
                // moveRemainX 10240 and velXFixed -512, which is 20 frames.
                e.moveRemainX = Math.abs(b) << 8;
                e.moveRemainY = Math.abs(c) << 8;
                e.velXFixed = b == 0 ? 0 : b > 0 ? 512 : -512;
                e.velYFixed = c == 0 ? 0 : c > 0 ? 512 : -512;
                movers.addElement(e);
                // Counts the moves started; WAIT holds while it is above 0.
                cutsceneCount = ++autoMoveCounter;
                break;
            case 18:
                e = actor(a);
                e.scriptAnimPlaying = true;
                e.animWait = 0;
                e.scriptAnimId = b;
                // A times value below 1 plays once.
                e.repeatCount = Math.max(c, 1);
                e.resumeAfterScriptAnim = true;
                // The current animation is remembered so that it can be resumed after the scripted
                // one.
                e.resumeAnim = e.animKind;
                eventCount = ++blockCount;
                break;
            case 19:
                if (autoMoveCounter > 0 || blockCount > 0) {
                    // Play goes on with busy and blocking set until the moves and animations end.
                    current.blocking = true;
                    busy = true;
                    CGame.changeScene(4);
                    return false;
                }
                break;
            case 20:
            case 21:
                // The low byte of a is the scene and the rest is the direction. a = 256 + 12 = 268
                // gives scene 12, dir 1 and chapter index 3.
                int chapter = CHAPTER_SCENES.length - 1;
                while (chapter >= 0 && CHAPTER_SCENES[chapter] != (a & 0xFF)) {
                    chapter--;
                }
                // A scene that starts no chapter, or a chapter already owned, is entered directly.
                // Otherwise SCENE falls through to the gate code, as GATE does.
                if (op == 20 && (chapter < 0 || MenuController.characterOwned[chapter])) {
                    // The owner is unblocked and the program dropped before the scene is replaced.
                    finish();
                    CGame.saveAndReload(a & 0xFF, b, c, a >> 8, true);
                    return false;
                }
                MenuController.slotKey = a & 0xFF;
                MenuController.focusRow = b;
                MenuController.focusCol = c;
                // itemId carries the direction, not an item.
                MenuController.itemId = a >> 8;
                CGame.changeScene(40);
                return false;
            case 22:
                MenuController.enterState(10);
                CGame.changeScene(20);
                return false;
            case 23:
                MenuController.setSubMode((byte) a);
                MenuController.enterState(11);
                CGame.changeScene(20);
                return false;
            case 24:
                MenuController.enterState(13);
                CGame.changeScene(20);
                return false;
            case 25:
                CGame.changeScene(7);
                return false;
            case 26:
                SaveStore.saveRecord("CL_GAME_TL", 1);
                SaveStore.saveRecord("CL_GAME_RL", 1);
                // CF is written last, so the copy Continue loads after RL holds the same items.
                SaveStore.saveRecord("CL_GAME_CF", 1);
                break;
            default:
                break;
        }
        if (skip) {
            pc += 4;
        }
        return true;
    }
}
