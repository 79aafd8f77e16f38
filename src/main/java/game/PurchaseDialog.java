/*
 * Drives an SMS purchase of one of seven products through LTSMSDX. selectProduct records the
 * product index, captures CGame.previousState, arms a send and moves to scene 24, or to scene 31
 * in shop mode for a product bought earlier. processPurchase is then called repeatedly: it sends
 * the message on its first call and afterwards polls for a result. Success grants the product and
 * marks it purchased, and failure moves to a scene chosen per product; either outcome clears input
 * and re-arms sending. All state is static and indexed by selectedIndex, so the parallel product
 * arrays must keep the same length and order.
 */
package game;

import com.letang.framework.plugin.cz.LTCharge;

import lt.sms.dx.LTSMSDX;

import unnamed.Entity;

public final class PurchaseDialog {
  /**
   * Assigned only by the constructor, so an instance must exist before processPurchase passes it
   * to the send call.
   */
  private static LTCharge charger;

  /**
   * Parallel arrays indexed by product 0..6; name, flag, description, SMS code and success message
   * are passed together to LTSMSDX.sendMessage.
   */
  private static String[] productNames = { "购买主角", "兑换金钱", "双倍经验", "购宝石包", "购回归之翼", "死亡复活", "激活游戏" };

  private static boolean[] productFlags = { false, true, false, true, true, true, false };

  private static String[] productDescs = {
      "购买其他角色，获得更多玩法。只需要2元。发送1条短信。（资费2元/条，不含通信费）",
      "购买即可获得2000金钱。只需要2元。发送1条短信。（资费2元/条，不含通信费）",
      "嫌升级慢？获得双倍经验让获得更多经验。只需要2元。发送1条短信。（资费2元/条，不含通信费）",
      "购买可获得1个宝石包，随机获得3颗宝石，武器附魔会体验更加爽快的战斗。只需要2元。发送1条短信。（资费2元/条，不含通信费）",
      "购买即可获得3个回归之翼。只需要2元。发送1条短信。（资费2元/条，不含通信费）",
      "英雄怎能半途而废？站起来你的使命还没完成。只需要2元。发送1条短信。（资费2元/条，不含通信费）",
      "超炫丽的画面，以假乱真的魔幻场景，双角色更多选择，更多玩法，悲壮的故事剧情尽在正版游戏，一次激活开启所有关卡。只需要4元。发送1条短信。（资费4元/条，不含通信费）" };

  private static String[] smsCodes = {
      "PAYCODE_PLACEHOLDER_0",
      "PAYCODE_PLACEHOLDER_1",
      "PAYCODE_PLACEHOLDER_2",
      "PAYCODE_PLACEHOLDER_3",
      "PAYCODE_PLACEHOLDER_4",
      "PAYCODE_PLACEHOLDER_5",
      "PAYCODE_PLACEHOLDER_6" };

  private static String[] successMessages = { "购买成功", "购买成功", "购买成功", "购买成功", "购买成功", "复活成功", "成功激活正版游戏" };

  private static byte selectedIndex = 0;

  /**
   * Set only on success and held only in memory here; selectProduct in shop mode reads it to
   * choose scene 31.
   */
  private static boolean[] purchased = new boolean[successMessages.length];

  /**
   * When true, the next processPurchase call sends. It is cleared after sending so that polling
   * calls do not send again, and reset by selectProduct and by each final result.
   */
  private static boolean sendPending = true;
  /**
   * Value of CGame.previousState captured in selectProduct and written back after the activation
   * product leads to scene 40.
   */
  private static int gateReturnState;

  static {
    String[] menuOptions = { "确认", "返回" };
  }

  public PurchaseDialog() {
    charger = LTCharge.getInstance();
  }

  public static void processPurchase() {
    if (sendPending) {
      LTSMSDX.sendMessage(productNames[selectedIndex], smsCodes[selectedIndex], productDescs[selectedIndex],
          successMessages[selectedIndex], charger, productFlags[selectedIndex]);
      sendPending = false;
    }
    // 1 = payment succeeded, 0 = payment failed, anything else = still pending
    int purchaseResult = LTSMSDX.getIsSUC();
    // Any result other than 1 or 0 leaves every field unchanged, so the caller must keep calling
    // until a final result arrives.
    if (purchaseResult == 1) {
      purchased[selectedIndex] = true;
      switch (selectedIndex) {
        case 0: {
          // Unlocks the entry at MenuController.purchaseChoice, which must already be set when the
          // payment succeeds.
          MenuController.unlocked[MenuController.purchaseChoice] = true;
          unnamed.SaveStore.saveRecord("CL_GAME_CF", 1);
          MenuController.shopTab = 0;
          MenuController.enterState(16);
          CGame.changeScene(20);
          break;
        }
        case 1: {
          CGame.player.gold += 2000L;
          unnamed.SaveStore.saveRecord("CL_GAME_CF", 1);
          MenuController.shopTab = 1;
          MenuController.enterState(16);
          CGame.changeScene(20);
          break;
        }
        case 2: {
          MenuController.alreadyBought = true;
          MenuController.shopTab = 1;
          MenuController.enterState(16);
          CGame.changeScene(20);
          unnamed.SaveStore.saveRecord("CL_GAME_CF", 1);
          break;
        }
        case 3: {
          // Each of the three items takes an independently drawn sceneIds entry, so the same entry
          // can repeat.
          Equipment item1 = Equipment.create((short) 1, (short) MenuController.sceneIds[IoUtil.random(0, 2)]);
          Equipment item2 = Equipment.create((short) 1, (short) MenuController.sceneIds[IoUtil.random(0, 2)]);
          Equipment item3 = Equipment.create((short) 1, (short) MenuController.sceneIds[IoUtil.random(0, 2)]);
          CGame.player.addToBag(item1);
          CGame.player.addToBag(item2);
          CGame.player.addToBag(item3);
          unnamed.SaveStore.saveRecord("CL_GAME_CF", 1);
          MenuController.shopTab = 1;
          MenuController.enterState(16);
          CGame.changeScene(20);
          break;
        }
        case 4: {
          // All three items use sceneIds[3].
          Equipment item1 = Equipment.create((short) 1, (short) MenuController.sceneIds[3]);
          Equipment item2 = Equipment.create((short) 1, (short) MenuController.sceneIds[3]);
          Equipment item3 = Equipment.create((short) 1, (short) MenuController.sceneIds[3]);
          CGame.player.addToBag(item1);
          CGame.player.addToBag(item2);
          CGame.player.addToBag(item3);
          unnamed.SaveStore.saveRecord("CL_GAME_CF", 1);
          MenuController.shopTab = 1;
          MenuController.enterState(16);
          CGame.changeScene(20);
          break;
        }
        case 5: {
          // Copies stats[1] into stats[0] and stats[3] into stats[2], then restarts action 0 and
          // returns to scene 4. Unlike every other product, revive saves no record.
          CGame.player.stats[0] = CGame.player.stats[1];
          CGame.player.stats[2] = CGame.player.stats[3];
          ((Entity) CGame.player).stunTimer = 20;
          // Clear the death flags as HeroScene.tryRevive does, or state 4 falls back to 23.
          CGame.player.pendingRevive = false;
          CGame.player.hitWall = false;
          CGame.player.startAction(0, -1, true);
          CGame.changeScene(4);
          break;
        }
        case 6: {
          // Marks the first seven characterOwned entries as owned.
          for (int i = 0; i < 7; i++) {
            MenuController.characterOwned[i] = true;
          }
          CGame.changeScene(40);
          // Restored after changeScene(40), so the gate's return target is the state captured when
          // the product was selected.
          CGame.previousState = gateReturnState;
          unnamed.SaveStore.saveRecord("CL_GAME_CF", 1);
          break;
        }
      }
      // Clearing input and re-arming the send means the next product starts with a fresh message.
      unnamed.InputState.clear();
      sendPending = true;
    } else if (purchaseResult == 0) {
      // On failure nothing is granted. Products 0..4 return to shop state 16 with tab 0 for
      // product 0 and tab 1 otherwise; revive goes to scene 23 and activation to scene 40.
      switch (selectedIndex) {
        case 0: {
          MenuController.shopTab = 0;
          MenuController.enterState(16);
          CGame.changeScene(20);
          break;
        }
        case 1:
        case 2:
        case 3:
        case 4: {
          MenuController.shopTab = 1;
          MenuController.enterState(16);
          CGame.changeScene(20);
          break;
        }
        case 5: {
          CGame.changeScene(23);
          break;
        }
        case 6:
          CGame.changeScene(40);
          CGame.previousState = gateReturnState;
          break;
      }
      unnamed.InputState.clear();
      sendPending = true;
    }
  }

  public static void selectProduct(byte productIndex, boolean isShopMode) {
    selectedIndex = productIndex;
    // Back from the chapter gate returns where the gate was opened from, not to the purchase.
    gateReturnState = CGame.previousState;
    // Re-arming here means a send left unfinished by an earlier product is not carried over to
    // this one.
    unnamed.InputState.clear();
    sendPending = true;
    if (isShopMode) {
      // Only shop mode checks purchased; outside it scene 24 is always used.
      if (purchased[productIndex]) {
        CGame.changeScene(31);
      } else {
        CGame.changeScene(24);
      }
    } else {
      CGame.changeScene(24);
    }
  }
}
