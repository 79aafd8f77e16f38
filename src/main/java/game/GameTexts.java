/*
 * Holds the game's user-facing Chinese strings as public static fields that other classes read
 * directly; Equipment, for one, builds item names and descriptions from maxLevelLabel, levelSuffix
 * and the bonus labels. Only tips is final, and that fixes just the array reference, so any string
 * can be reassigned at run time.
 */
package game;

public final class GameTexts {
    public static String noSave = "没 有 存 档。";
    /**
     * Ten tips; some texts appear twice, at positions 1 and 6, 5 and 7, and 2 and 9, so editing
     * one copy leaves the other unchanged.
     */
    public static final String[] tips = {
            "在跳跃过程中再按一次跳跃键为二段跳。",
            "武器,防具，饰品可以通过打造界面利用相应的宝石提高物品等级，记住只有穿在身上的装备，才可以打造。",
            "暴击可以产生很高的攻击。",
            "宝石打造有一定得成功率，成功的话每升一级会有非常可观的属性加成。",
            "快捷键使用的物品是物品栏只加生命或法力的物品。",
            "提高你的技能等级才能获得更高的技能杀伤力。",
            "武器,防具，饰品可以通过打造界面利用相应的宝石提高物品等级，记住只有穿在身上的装备，才可以打造。",
            "提高你的技能等级才能获得更高的技能杀伤力。",
            "在怪物身上爆出的素材可以在城内的塞维尔处兑换金币。",
            "暴击可以产生很高的攻击。"
    };
    public static String acceptQuestPrompt = "接受此任务吗？";
    public static String deleteWarning = "新游戏将删除存档!";
    /**
     * Holds a heading, then a '|', then the story body.
     */
    public static String storyText = "故事背景|无休止的征战，浸满血液的悲伤，人世间无数黑暗的情绪转化成越来越庞大的黑暗力量。贤者预言：吸血鬼伯爵德古拉将会伴随着恶魔城再次出现，将无尽的杀戮与黑暗降临人间。为了阻止德古拉复活，身为神器的继承者我们的主角奉教皇之命前往极寒深渊寻找“多米纳斯”封印。然而，当她再次站在圣殿大教堂时，一切，早已开始……";
    public static String skipLabel = "跳过";
    public static String notSubmitted = "(未提交)";
    public static String incomplete = "(未完成)";
    public static String weaponLabel = "武器";
    public static String armorLabel = "护甲";
    public static String accessoryLabel = "饰品";
    public static String noEquipment = "未装备";
    public static String levelTooLow = "等级不够，无法装备";
    public static String upLabel = "升";
    public static String downLabel = "降";
    public static String equipLabel = "装备";
    public static String engraveSuccess = "恭喜，镶嵌成功！";
    public static String slotsFull = "装备插槽已满";
    public static String notEnoughGems = "宝石不够";
    public static String craftFailed = "很遗憾，打造失败！";
    public static String slotsFullAlert = "装备插槽已满！";
    public static String redAmber = "红琥珀";
    public static String blueAgate = "蓝玛瑙";
    public static String blackStone = "黑曜石";
    public static String haveLabel = "有";
    public static String alreadyEngraved = "已镶嵌宝石";
    /**
     * Begins with '&' like the bonus labels below, which getDescription appends with no separator
     * of its own.
     */
    public static String successRateLabel = "&成功率：";
    public static String critLabel = "暴击 + ";
    public static String sellLabel = "出售";
    public static String confirmReturnScroll = "确定使用回城卷?";
    public static String cannotSell = "无法出售！";
    public static String returnScrollHint = "提示:当前不能使用回城卷！";
    public static String confirmLabel = "确定";
    public static String cancelLabel = "取消";
    public static String skillUpgraded = "恭喜，技能已升级！";
    public static String noSkillPoints = "没有技能点了";
    public static String skillMaxed = "技能已达最高等级";
    public static String buySuccess = "购买成功";
    public static String notEnoughMoney = "金钱不足";
    public static String buyLabel = "购买";
    public static String exchangeSuccess = "兑换成功";
    public static String exchangeFailed = "兑换失败，素材不够";
    /**
     * getName appends this directly to a type 0 name at its level cap; below the cap the level
     * number and levelSuffix follow instead.
     */
    public static String maxLevelLabel = "满级";
    public static String levelSuffix = "级";
    /**
     * getDescription starts every type 0 description with this label and the required level.
     */
    public static String requiredLevelLabel = "需要等级 ";
    public static String lifeBonusLabel = "&生命+ ";
    public static String magicBonusLabel = "&魔法+ ";
    public static String attackBonusLabel = "&攻击+ ";
    public static String defenseBonusLabel = "&防御+ ";
    public static String critBonusLabel = "&暴击+ ";
}
