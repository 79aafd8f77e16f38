package game;

/**
 * Help and about texts, and the notice (gift) switch. No resource holds the texts, so they are
 * constants; '|' breaks a line (IoUtil.wrapText).
 */
public final class GameInfo {
    private static final String HELP = "操作说明|方向键或2、4、6、8键：移动、跳跃、下蹲|5键或确定键：攻击|1、3键：斜跳"
            + "|7、9键：技能|*键：生命药水  #键：法力药水|0键：地图|左软键：确定  右软键：菜单、返回";
    private static final String ABOUT = "关于游戏|动作角色扮演游戏|游戏中的人物、情节均属虚构"
            + "|如有问题请与游戏提供商联系|感谢您的游玩！";

    public static String[] helpText;
    public static String[] aboutText;
    /** When set, the HUD shows the gift icon. */
    public static boolean hasNotice;

    private GameInfo() {
    }

    public static void loadTexts() {
        // Each text is one string in a one-element array. The '|' separators are split later by
        // wrapText, not here.
        helpText = new String[] { HELP };
        aboutText = new String[] { ABOUT };
    }

    public static void init() {
        // hasNotice starts as the gift switch, so it starts false while the switch is off.
        hasNotice = DebugFlags.gift;
    }
}
