package unnamed;

/**
 * Item, spell and stat-curve tables. Only the rows the game needs are filled; the other rows are
 * null and must not be created.
 */
public final class ItemTable {

	// Type 0 equipment: icon frame, price, required level, category (0 weapon, 1 armour, 4 accessory)
	public static short[][] type0Stats = {
		{0, 100, 1, 0}, {1, 200, 1, 1}, {2, 600, 5, 1}, {3, 500, 3, 4}};

	// name, unused, param ("" or suit number * 1000)
	public static String[][] type0Texts = {
		{"新手之剑", "", ""}, {"皮甲", "", ""}, {"锁子甲", "", ""}, {"力量护符", "", ""}};

	// Type 0 bonuses at level 1, indexed like the hero's stats (1 life, 3 magic, 4 attack, 5 defence, 6 crit)
	public static short[][] baseStats = {
		{0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0},
		{0, 20, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0},
		{0, 50, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0},
		{0, 0, 0, 10, 0, 0, 2, 0, 0, 0, 0, 0}};

	// Type 1 bag items: icon frame, price, required level, bag category (0 usable, 4 gems, 1 materials)
	public static short[][] type1Stats = {
		{10, 50, 1, 0}, {11, 150, 1, 0}, {12, 400, 1, 0},
		{13, 50, 1, 0}, {14, 150, 1, 0}, {15, 400, 1, 0},
		{16, 100, 1, 0},
		{20, 100, 1, 1}, {21, 100, 1, 1}, {22, 100, 1, 1}, {23, 100, 1, 1}, {24, 100, 1, 1},
		{25, 100, 1, 1}, {26, 100, 1, 1}, {27, 100, 1, 1}, {28, 100, 1, 1},
		null,
		{30, 1000, 1, 4}, {31, 1000, 1, 4}, {32, 1000, 1, 4},
		null, null, null, null, null, null, null, null, null,
		{17, 300, 1, 0}};

	// name, description, numeric param (5 = return to town)
	public static String[][] type1Texts = {
		{"小红药", "恢复50点生命", "0"}, {"中红药", "恢复150点生命", "0"}, {"大红药", "恢复400点生命", "0"},
		{"小蓝药", "恢复30点精力", "0"}, {"中蓝药", "恢复80点精力", "0"}, {"大蓝药", "恢复200点精力", "0"},
		{"回城卷", "返回城镇", "5"},
		{"狼牙", "可兑换金钱的材料", "0"}, {"蝙蝠翼", "可兑换金钱的材料", "0"}, {"骷髅头", "可兑换金钱的材料", "0"},
		{"毒液", "可兑换金钱的材料", "0"}, {"魔石", "可兑换金钱的材料", "0"}, {"灵魂碎片", "可兑换金钱的材料", "0"},
		{"铁矿", "可兑换金钱的材料", "0"}, {"兽皮", "可兑换金钱的材料", "0"}, {"古钱币", "可兑换金钱的材料", "0"},
		null,
		{"红琥珀", "强化武器的宝石", "0"}, {"蓝玛瑙", "强化防具的宝石", "0"}, {"黑曜石", "强化饰品的宝石", "0"},
		null, null, null, null, null, null, null, null, null,
		{"回归之翼", "返回城镇", "5"}};

	// Effect of using a type 1 item (0 life, 2 magic)
	public static short[][] type1Bonuses = {
		{50, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {150, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {400, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		{0, 0, 30, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 80, 0, 0, 0, 0, 0, 0, 0, 0, 0}, {0, 0, 200, 0, 0, 0, 0, 0, 0, 0, 0, 0},
		new short[12],
		new short[12], new short[12], new short[12], new short[12], new short[12],
		new short[12], new short[12], new short[12], new short[12],
		null,
		new short[12], new short[12], new short[12],
		null, null, null, null, null, null, null, null, null,
		new short[12]};

	// Type 2 spells: icon frame (-1 = maxed), category, next spell index, -, -, -, points needed
	public static short[][] type2Stats = new short[32][];
	/**
	 * type2Stats, type2Texts, specialStats and spellData share one index and are filled together
	 * below.
	 */
	public static String[][] type2Texts = new String[32][];
	// Spell stats; [4] is the damage
	public static short[][] specialStats = new short[32][];
	// Per spell index: [6] magic cost - 20, [7] volley period / 8
	public static short[][] spellData = new short[32][];

	// Shop lists per shop sub mode (0 portable shop, 1 equipment shop)
	public static short[][] shopType0Ids = {{0, 1, 2, 3}, {0, 1, 2, 3}};
	/**
	 * Sub mode 1 sells items 0, 3 and 6; item 6 has param 5, return to town.
	 */
	public static short[][] shopType1Ids = {{0, 1, 2, 3, 4, 5, 6}, {0, 3, 6}};
	/**
	 * No spells are sold; both lists are empty, not null.
	 */
	public static short[][] shopType2Ids = {{}, {}};

	// groups[groupIndex[0][0]] lists the equipment indices the hero may wear
	public static short[][] groupIndex = {{0}};
	/**
	 * groupIndex[0][0] is 0, so equipment 0 to 3 may be worn.
	 */
	public static short[][] groups = {{0, 1, 2, 3}};

	// Stat curves [role][stat][a, b, c, d]: value = a^3*k/100 + b^2*k/100 + c*k/100 + d/100, k = level - 1.
	// Roles 0 and 1 are the two heroes; every other role (the enemy table ids) shares one curve.
	// For an enemy, row 11 gives the experience reward.
	public static short[][][] propertyValues = new short[23][][];

	static {
		String[] names = {"烈焰箭", "冰霜箭", "雷霆斩", "旋风斩"};
		// Only indices line * 10 and line * 10 + 1 are filled; the other rows of the 32 stay null.
		for (int line = 0; line < 4; line++) {
			for (int lv = 0; lv < 2; lv++) {
				int i = line * 10 + lv;
				type2Stats[i] = new short[] {(short)(lv == 0 ? 40 + line : -1), 0, (short)(line * 10 + 1), 0, 0, 0, (short)(lv == 0 ? 3 : 0)};
				type2Texts[i] = new String[] {names[line] + (lv + 1) + "级", lv == 0 ? "消耗精力施放的技能" : "已修炼到最高等级", "0"};
				specialStats[i] = new short[12];
				specialStats[i][4] = (short)(20 + 20 * lv + 10 * line);
				spellData[i] = new short[] {0, 0, 0, 0, 0, 0, (short)(5 * line), (short)(2 + lv)};
			}
		}
		// Row 0 at level 5 (k 4) is 2000 * 4 / 100 + 5000 / 100 = 130; row 11 at level 1 gives 120
		// experience.
		short[][] enemy = {
			{0, 0, 2000, 5000}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 200, 4000}, {0, 0, 100, 200},
			{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 100, 12000}};
		// Every enemy row is the same array object, so changing one entry changes them all. Rows 0
		// and 1 are set below for the heroes.
		for (int r = 2; r < propertyValues.length; r++) {
			propertyValues[r] = enemy;
		}
		propertyValues[0] = new short[][] {
			{0, 0, 3000, 10000}, {0, 0, 0, 0}, {0, 0, 1000, 5000}, {0, 0, 0, 0}, {0, 0, 300, 1000}, {0, 0, 200, 500},
			{0, 0, 0, 500}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 10, 2000, 10000}};
		// Row 11 with b = 10 at level 3 (k 2) is 10 * 4 / 100 + 2000 * 2 / 100 + 10000 / 100,
		// about 140.
		propertyValues[1] = new short[][] {
			{0, 0, 4000, 12000}, {0, 0, 0, 0}, {0, 0, 800, 4000}, {0, 0, 0, 0}, {0, 0, 250, 800}, {0, 0, 300, 800},
			{0, 0, 0, 300}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 10, 2000, 10000}};
	}
}
