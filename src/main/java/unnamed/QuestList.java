package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The quests one quest giver offers; lists[giver - 1] is opened by the quest screen (state 14).
 */
public final class QuestList {
    public static QuestList[] lists = new QuestList[0];
    public int[] questIds;
    public int count;

    /**
     * Format: a short list count, then per list a short count and that many short quest ids.
     * questIds holds at least 3 entries (padded with 0), because the quest screen looks up three
     * rows before it checks count.
     */
    public static void load(DataInputStream stream) throws IOException {
        // lists is replaced before any list is read, so an IOException midway leaves later entries
        // null.
        lists = new QuestList[stream.readShort()];
        for (int i = 0; i < lists.length; i++) {
            QuestList list = new QuestList();
            list.count = stream.readShort();
            // A list of 0 to 2 quests still has three rows to look up; the extra rows read 0.
            list.questIds = new int[Math.max(list.count, 3)];
            for (int j = 0; j < list.count; j++) {
                list.questIds[j] = stream.readShort();
            }
            lists[i] = list;
        }
    }
}
