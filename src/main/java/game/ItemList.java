/*
 * Holds the one scrolling list behind the item menus. refreshItems rebuilds the items vector for
 * the current category from the player's equipped or bag maps, the spells, or generated equipment
 * lists. offset and cursor place the selection as first visible row plus row within the page.
 * pageSizes gives each category's page height; switchCategory stores the old category's position
 * in savedCursors before switching and refreshing. handleKeys, setCursorIndex and removeAt move
 * the selection while keeping it inside both the page and the vector.
 */
package game;

import java.util.Enumeration;

import unnamed.HeroScene;

public final class ItemList {
  /**
   * Single shared list: the constructor is private, so every menu works on this one object and its
   * position.
   */
  public static ItemList instance = new ItemList();

  /**
   * Visible rows per category, indexed by category 0..12. Category 11 has no branch in
   * refreshItems, so its list stays empty.
   */
  private static final byte[] pageSizes = { 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 3, 4, 5 };

  // per category: saved offset and cursor
  private static byte[][] savedCursors = new byte[13][2];

  /**
   * Index in items of the first visible row; getAbsoluteIndex adds cursor to it.
   */
  public int offset;
  /**
   * Row within the current page, from 0 to pageSizes[category]-1.
   */
  public int cursor;
  private int category;
  /**
   * May hold null entries: categories 1 to 3 start with a null row, and category 0 adds whatever
   * its three slot lookups return.
   */
  public java.util.Vector items = new java.util.Vector();

  private ItemList() {
  }

  public final int getAbsoluteIndex() {
    return offset + cursor;
  }

  /**
   * Returns null on an empty list, and also when the selected row is one of the null entries.
   */
  public final Equipment getSelected() {
    return items.size() > 0 ? (Equipment) items.elementAt(offset + cursor) : null;
  }

  /**
   * Bounds-checked access: an index outside 0..size-1 is logged and yields null instead of
   * throwing.
   */
  public final Equipment getItem(int index) {
    Equipment item;
    if (index >= 0 && index < items.size()) {
      item = (Equipment) items.elementAt(index);
    } else {
      System.out.println(new StringBuffer().append("List.elementAt(index), index illgal,index = ").append(index).toString());
      item = null;
    }
    return item;
  }

  public final void refreshItems() {
    items.removeAllElements();
    HeroScene hero = CGame.player;
    switch (category) {
      case 0: {
        // Each slot is looked up by turning the stat into its decimal string, e.g. stats[20] of 7
        // looks up key "7". Rows 0, 1 and 2 always come from stats[20], [21] and [24] in that
        // order.
        Equipment weapon = (Equipment) hero.equippedItems.get(new StringBuffer().append(hero.stats[20]).append("").toString());
        items.addElement(weapon);
        Equipment armor = (Equipment) hero.equippedItems.get(new StringBuffer().append(hero.stats[21]).append("").toString());
        items.addElement(armor);
        Equipment accessory = (Equipment) hero.equippedItems.get(new StringBuffer().append(hero.stats[24]).append("").toString());
        items.addElement(accessory);
        break;
      }
      case 1: {
        // Row 0 is null, so the filtered items start at index 1.
        items.addElement(null);
        Enumeration keys = CGame.player.equippedItems.keys();
        while (keys.hasMoreElements()) {
          Equipment item = (Equipment) hero.equippedItems.get(keys.nextElement());
          // Keeps only unequipped category-0 items that pass HeroScene.isArmorOfType. Their order
          // follows the map's key enumeration.
          if (item.getCategory() == 0 && !hero.isEquipped(item) && HeroScene.isArmorOfType(item)) {
            items.addElement(item);
          }
          System.out.println(item.getName());
        }
        break;
      }
      case 2: {
        items.addElement(null);
        Enumeration keys = hero.equippedItems.keys();
        while (keys.hasMoreElements()) {
          Equipment item = (Equipment) hero.equippedItems.get(keys.nextElement());
          if (item.getCategory() == 1 && !hero.isEquipped(item) && HeroScene.isArmorOfType(item)) {
            items.addElement(item);
          }
        }
        break;
      }
      case 3: {
        items.addElement(null);
        Enumeration keys = CGame.player.equippedItems.keys();
        while (keys.hasMoreElements()) {
          Equipment item = (Equipment) hero.equippedItems.get(keys.nextElement());
          if (item.getCategory() == 4 && !hero.isEquipped(item) && HeroScene.isArmorOfType(item)) {
            items.addElement(item);
          }
        }
        break;
      }
      case 4: {
        // Bag categories 4, 6 and 7 filter bagItems by item category 0, 4 and 1, with no equip or
        // type check.
        Enumeration keys = CGame.player.bagItems.keys();
        while (keys.hasMoreElements()) {
          Equipment item = (Equipment) hero.bagItems.get(keys.nextElement());
          if (item.getCategory() == 0) {
            items.addElement(item);
          }
        }
        break;
      }
      case 5: {
        // When equippedItems is null the method returns with an empty list and skips the clamp
        // below, so offset and cursor keep their old values.
        if (CGame.player.equippedItems != null) {
          Enumeration keys = CGame.player.equippedItems.keys();
          while (keys.hasMoreElements()) {
            Equipment item = (Equipment) hero.equippedItems.get(keys.nextElement());
            if (!hero.isEquipped(item)) {
              items.addElement(item);
            }
          }
          break;
        }
        return;
      }
      case 6: {
        Enumeration keys = CGame.player.bagItems.keys();
        while (keys.hasMoreElements()) {
          Equipment item = (Equipment) hero.bagItems.get(keys.nextElement());
          if (item.getCategory() == 4) {
            items.addElement(item);
          }
        }
        break;
      }
      case 7: {
        Enumeration keys = CGame.player.bagItems.keys();
        while (keys.hasMoreElements()) {
          Equipment item = (Equipment) hero.bagItems.get(keys.nextElement());
          if (item.getCategory() == 1) {
            items.addElement(item);
          }
        }
        break;
      }
      case 8: {
        // Cases 8 and 9 both call Equipment.createList with the current sub-mode and differ only
        // in its second argument.
        Equipment[] itemList = Equipment.createList(MenuController.getSubMode(), (byte) 0);
        for (int i = 0; i < itemList.length; i++) {
          items.addElement(itemList[i]);
        }
        break;
      }
      case 9: {
        Equipment[] itemList = Equipment.createList(MenuController.getSubMode(), (byte) 1);
        for (int i = 0; i < itemList.length; i++) {
          items.addElement(itemList[i]);
        }
        break;
      }
      case 10:
        for (int i = 0; i < hero.spells.length; i++) {
          items.addElement(hero.spells[i]);
        }
        break;
      case 12: {
        Equipment[] allItems = Equipment.createAll();
        for (int i = 0; i < allItems.length; i++) {
          items.addElement(allItems[i]);
        }
        break;
      }
    }
    // keep the selection inside the list after it shrank
    if (offset + cursor >= items.size() - 1) {
      // Runs when the selection is on or past the last row. Example: page 3, size 5, offset 3,
      // cursor 1 gives offset 2 and cursor 2, so the last item sits on the page's bottom row. An
      // empty list gives offset 0 and cursor 0.
      offset = Math.max(items.size() - pageSizes[category], 0);
      cursor = Math.max(items.size() - offset - 1, 0);
    }
  }

  public final void setCursorIndex(int cursorIndex) {
    // An index outside the page or past the last item is only logged, and cursor keeps its old
    // value.
    if (cursorIndex >= 0 && cursorIndex < pageSizes[category] && offset + cursorIndex < items.size()) {
      cursor = cursorIndex;
    } else {
      System.out.println(new StringBuffer().append("List.setCursorIndex(cursor),cursor outOfRange ,cursor = ").append(cursorIndex).toString());
    }
  }

  public final void switchCategory(int newCategory, boolean resetCursor) {
    // Stores the outgoing category's position before category changes. Both values are narrowed to
    // byte.
    savedCursors[category][0] = (byte) offset;
    savedCursors[category][1] = (byte) cursor;
    category = (byte) newCategory;
    if (resetCursor) {
      cursor = 0;
      offset = 0;
    } else {
      // Restored values pass through the clamp in refreshItems if the list has shrunk since they
      // were saved.
      offset = savedCursors[category][0];
      cursor = savedCursors[category][1];
    }
    refreshItems();
  }

  /**
   * Up (key 1) takes precedence over down (key 2) when both are pressed. Returns true only if
   * offset or cursor actually moved.
   */
  public final boolean handleKeys() {
    boolean changed = true;
    int oldOffset = offset;
    int oldCursor = cursor;
    if (unnamed.InputState.isPressed(1)) {
      if (cursor > 0) {
        cursor--;
      } else if (offset > 0) {
        offset--;
      }
    } else if (unnamed.InputState.isPressed(2)) {
      // Down moves the cursor until it reaches the page's last row or the last item, then scrolls.
      // Example: page 3, size 5, offset 0, cursor 2 leaves cursor at 2 and sets offset to 1;
      // scrolling stops at offset 2.
      if (cursor < pageSizes[category] - 1 && cursor < items.size() - 1) {
        cursor++;
      } else if (offset < items.size() - pageSizes[category]) {
        offset++;
      }
    }
    return oldOffset == offset && oldCursor == cursor ? false : changed;
  }

  public final int getOffset() {
    return offset;
  }

  public final void clearItems() {
    items.removeAllElements();
  }

  public final void removeAt(int index) {
    // Vector.removeElementAt throws for an index outside the list.
    items.removeElementAt(index);
    // keep the selection on a row that still exists
    if (offset + cursor >= items.size() && offset + cursor > 0) {
      // Steps back one row, scrolling first. Example: size 4 drops to 3 with offset 1 and cursor
      // 2, so offset becomes 0 and the absolute index 2 is the new last row.
      if (offset > 0) {
        offset--;
      } else {
        cursor--;
      }
    }
  }

  public final int getCursor() {
    return cursor;
  }

  public final int getItemCount() {
    return items.size();
  }

  public final int getPageSize() {
    return pageSizes[category];
  }
}
