/*
 * Represents one inventory item whose state lives in two short arrays: info holds type, table
 * index, count, packed id, level and level cap in slots 0 to 5, and stats holds twelve stat
 * values. Factories build items from ItemTable rows, and the getters switch on info[0] to pick the
 * type 0, 1 or 2 tables, falling back to a sentinel for other types. Type 0 items level up:
 * levelUp raises info[4] and recalculateStats rebuilds stats from base values plus getLevelBonus,
 * which getName, getPrice and getDescription then reflect.
 */
package game;

import unnamed.ItemTable;

public final class Equipment {
    /**
     * Success percentages indexed by step, 0 to 10; this table is shared by all items, so a step
     * above 10 falls outside it.
     */
    private static int[] successRates = {100, 100, 90, 90, 90, 70, 50, 40, 30, 20, 20};
    private boolean locked;
    public short[] info = new short[6];
    public short[] stats = new short[12];
    /**
     * Per-item flag for getSuccessRate; it starts true and nothing sets it back once cleared.
     */
    private boolean skipFirst = true;

    /**
     * Returns null for a negative type or index. Type 0 copies its baseStats row and starts at
     * level 1 with cap 10; type 2 copies its specialStats row; type 1 and any other type keep
     * stats, level and cap at zero.
     */
    public static Equipment create(short type, short index) {
        if (index < 0 || type < 0) {
            return null;
        }
        Equipment item = new Equipment();
        item.info[0] = type;
        item.info[1] = index;
        // Packs the type above the low 12 bits: type 2 with index 5 gives 0x2005. The index must
        // stay below 4096 for the two fields not to overlap.
        item.info[3] = (short)((item.info[0] << 12) | item.info[1]);
        switch (item.info[0]) {
            case 0:
                System.arraycopy(ItemTable.baseStats[item.info[1]], 0, item.stats, 0, item.stats.length);
                item.info[4] = 1;
                item.info[5] = 10;
                break;
            case 2:
                System.arraycopy(ItemTable.specialStats[item.info[1]], 0, item.stats, 0, item.stats.length);
                break;
        }
        return item;
    }

    /**
     * Names of type 0 items carry their level, so the same type 0 row at levels 2 and 3 does not
     * count as the same name.
     */
    public static final boolean isSameName(Equipment a, Equipment b) {
        return a.getName().equals(b.getName());
    }

    public static final Equipment[] createAll() {
        Equipment[] list = new Equipment[9];
        int i = 0;
        int idx = 0;
        while (i < 9) {
            // Builds nine type 1 items for indexes 7 through 15; i and idx advance together.
            list[idx] = create((short) 1, (short)(i + 7));
            i++;
            idx++;
        }
        return list;
    }

    public static final Equipment[] createList(byte shop, byte type) {
        // All three counts are read before the switch, so shop must index every one of the three
        // id tables even when only one list is built.
        int type0Count = ItemTable.shopType0Ids[shop].length;
        int type1Count = ItemTable.shopType1Ids[shop].length;
        int type2Count = ItemTable.shopType2Ids[shop].length;
        Equipment[] list = null;
        // A type outside 0 to 2 leaves list null, and null is returned.
        switch (type) {
            case 0:
                list = new Equipment[type0Count];
                int type0Next = 0;
                for (int i = 0; i < type0Count; i++) {
                    list[type0Next] = create((short) 0, ItemTable.shopType0Ids[shop][i]);
                    type0Next++;
                }
                break;
            case 1:
                list = new Equipment[type1Count];
                int type1Next = 0;
                for (int i = 0; i < type1Count; i++) {
                    list[type1Next] = create((short) 1, ItemTable.shopType1Ids[shop][i]);
                    type1Next++;
                }
                break;
            case 2:
                list = new Equipment[type2Count];
                int type2Next = 0;
                for (int i = 0; i < type2Count; i++) {
                    list[type2Next] = create((short) 2, ItemTable.shopType2Ids[shop][i]);
                    type2Next++;
                }
                break;
        }
        return list;
    }

    /**
     * The category argument is never read; the item is always type 2 with id 0x2000 |
     * index.
     */
    public static Equipment createSpecial(short category, short index) {
        if (index < 0) {
            return null;
        }
        Equipment item = new Equipment();
        item.info[0] = 2;
        item.info[1] = index;
        item.info[3] = (short)(0x2000 | item.info[1]);
        switch (item.info[0]) {
            case 0:
                System.arraycopy(ItemTable.baseStats[item.info[1]], 0, item.stats, 0, item.stats.length);
                item.info[4] = 1;
                item.info[5] = 10;
                break;
        }
        return item;
    }

    public final int getGemIndex() {
        int category = this.getCategory();
        // Category 1 gives 18, category 4 gives 19, and any other category, including the -1 of an
        // unknown type, gives 17.
        return category == 1 ? 18 : (category == 4 ? 19 : 17);
    }

    final int getSuccessRate(int step) {
        int rate = 0;
        if (step < 9) {
            rate = successRates[step];
        } else {
            // The first call with step 9 or 10 only clears the flag and returns 0; later calls for
            // those steps read the table.
            if (skipFirst) {
                skipFirst = false;
            } else {
                rate = successRates[step];
            }
        }
        return rate;
    }

    public final String getName() {
        String s;
        switch (info[0]) {
            case 0:
                // At the cap the max-level label is appended; otherwise the level number and
                // levelSuffix follow, so level 3 of 10 gives the base name, then 3, then the
                // suffix.
                s = info[4] == info[5] ? ItemTable.type0Texts[info[1]][0] + GameTexts.maxLevelLabel : ItemTable.type0Texts[info[1]][0] + info[4] + GameTexts.levelSuffix;
                return s;
            case 1:
                s = ItemTable.type1Texts[info[1]][0];
                return s;
            case 2:
                s = ItemTable.type2Texts[info[1]][0];
                return s;
        }
        return "未命名";
    }

    public final short getIndex() {
        return info[1];
    }

    /**
     * The argument is not read; column 2 of the type's stats row is returned, or -1 for an unknown
     * type.
     */
    public final short getRequiredLevel(int ignored) {
        short r;
        switch (info[0]) {
            case 0:
                r = ItemTable.type0Stats[info[1]][2];
                return r;
            case 1:
                r = ItemTable.type1Stats[info[1]][2];
                return r;
            case 2:
                r = ItemTable.type2Stats[info[1]][2];
                return r;
        }
        return -1;
    }

    public final short getPrice(boolean div10) {
        short v;
        switch (info[0]) {
            case 0:
                // Type 0 adds 100 per level above 1: a base of 500 at level 3 gives 700, or 70
                // with div10.
                v = (short)(ItemTable.type0Stats[info[1]][1] + (info[4] - 1) * 100);
                break;
            case 1:
                v = ItemTable.type1Stats[info[1]][1];
                break;
            case 2:
                v = ItemTable.type2Stats[info[1]][6];
                break;
            default:
                v = -1;
                break;
        }
        // Integer division truncates toward zero, so the -1 of an unknown type becomes 0 here.
        if (div10) {
            return (short)(v / 10);
        }
        return v;
    }

    /**
     * The cap in info[5] is not checked here; isMaxLevel reports when info[4] has reached it.
     */
    public final void levelUp() {
        info[4]++;
        recalculateStats();
    }

    /**
     * Only the first call replaces the packed id set by the factory; locked is never cleared, so
     * every later call is ignored.
     */
    public final void setIdOnce(int value) {
        if (!locked) {
            locked = true;
            info[3] = (short) value;
        }
    }

    public final void setLevel(short level) {
        info[4] = level;
    }

    public final boolean isMaxLevel() {
        return info[4] == info[5];
    }

    /**
     * Types 0 and 2 return this item's own array, so writes by the caller change the item; type 1
     * returns its shared ItemTable row; other types give null.
     */
    public final short[] getStats() {
        switch (info[0]) {
            case 0:
                return this.stats;
            case 1:
                return ItemTable.type1Bonuses[info[1]];
            case 2:
                return this.stats;
        }
        return null;
    }

    public final short[] getLevelBonus(short level) {
        // gainedLevels is level minus one.
        int gainedLevels = (short)(level - 1);
        short[] bonus = new short[12];
        // Categories 0 and 1 both yield 2 << (level - 2): level 3 gives 4 and level 4 gives 8, in
        // slot 4 or slot 5. Category 4 at level 3 below the cap gives 4 in slot 6; other
        // categories give all zeros.
        switch (getCategory()) {
            case 0:
                // Decremented so category 0 shifts by level minus two, the same amount category 1
                // uses.
                gainedLevels--;
                bonus[4] = (short)(2 << gainedLevels);
                break;
            case 1:
                bonus[5] = (short)(2 << (gainedLevels - 1));
                break;
            case 4:
                // Category 4 grows by 2 per level and jumps to 25 when level equals the level cap.
                if (level == info[5]) {
                    bonus[6] = 25;
                } else {
                    bonus[6] = (short)(gainedLevels * 2);
                }
                break;
        }
        return bonus;
    }

    final int getSlotLimit() {
        // Reads the same column 2 of type2Stats that getRequiredLevel returns for type 2 items;
        // other types give -1.
        return info[0] == 2 ? ItemTable.type2Stats[info[1]][2] : -1;
    }

    public final String getDescription() {
        StringBuffer buf;
        switch (info[0]) {
            case 0:
                buf = new StringBuffer();
                buf.append(GameTexts.requiredLevelLabel + getRequiredLevel(2));
                // Only positive stats add text, in the fixed order attack, defense, crit, life,
                // magic from slots 4, 5, 6, 1 and 3.
                if (stats[4] > 0) {
                    buf.append(GameTexts.attackBonusLabel + stats[4]);
                }
                if (stats[5] > 0) {
                    buf.append(GameTexts.defenseBonusLabel + stats[5]);
                }
                if (stats[6] > 0) {
                    buf.append(GameTexts.critBonusLabel + stats[6] + "%");
                }
                if (stats[1] > 0) {
                    buf.append(GameTexts.lifeBonusLabel + stats[1]);
                }
                if (stats[3] > 0) {
                    buf.append(GameTexts.magicBonusLabel + stats[3]);
                }
                return buf.toString();
            case 1:
                return ItemTable.type1Texts[info[1]][1];
            case 2:
                return ItemTable.type2Texts[info[1]][1];
        }
        return "无描述";
    }

    public final short getCount() {
        return info[2];
    }

    public final void recalculateStats() {
        short[] bonus = getLevelBonus(info[4]);
        for (int i = 0; i < stats.length; i++) {
            // Uses the baseStats row for info[1] whatever the type, then adds the level bonus: a
            // category 0 item at level 3 with base slot 4 of 10 ends at 14.
            stats[i] = (short)(ItemTable.baseStats[info[1]][i] + bonus[i]);
        }
    }

    public final String getDetail() {
        switch (info[0]) {
            case 0:
                return ItemTable.type0Texts[info[1]][2];
            case 1:
                return ItemTable.type1Texts[info[1]][2];
            case 2:
                return ItemTable.type2Texts[info[1]][2];
        }
        return "无描述";
    }

    public final short getCategory() {
        switch (info[0]) {
            case 0:
                return ItemTable.type0Stats[info[1]][3];
            case 1:
                return ItemTable.type1Stats[info[1]][3];
            case 2:
                // Type 2 rows keep the category in column 1, where types 0 and 1 use column 3.
                return ItemTable.type2Stats[info[1]][1];
        }
        return -1;
    }

    public final short getIconFrame() {
        switch (info[0]) {
            case 0:
                return ItemTable.type0Stats[info[1]][0];
            case 1:
                return ItemTable.type1Stats[info[1]][0];
            case 2:
                return ItemTable.type2Stats[info[1]][0];
            // Type 3 has no table and shows frame 0; any other unknown type gives -1.
            case 3:
                return 0;
        }
        return -1;
    }

    public final short getId() {
        return info[3];
    }

    public final short getLevel() {
        return info[4];
    }
}
