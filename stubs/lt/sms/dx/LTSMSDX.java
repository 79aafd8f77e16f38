/*
 * Stand-in for the SMS billing service, which no registry serves. No message is sent and
 * getIsSUC() answers 0, not paid. Only a test's own call to answerPaid(true) makes it answer
 * 1, paid; no code of the game calls it.
 */
package lt.sms.dx;

import com.letang.framework.plugin.cz.LTCharge;

public class LTSMSDX {

    private static boolean paid;

    public static void sendMessage(String productName, String payCode, String description,
            String successText, LTCharge charger, boolean repeatable) {
    }

    public static int getIsSUC() {
        return paid ? 1 : 0;
    }

    public static void answerPaid(boolean answer) {
        paid = answer;
    }
}
