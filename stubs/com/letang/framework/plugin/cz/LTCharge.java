/*
 * Stand-in for the SMS billing SDK's charge handle, which no registry serves: a singleton
 * that the game only hands back to LTSMSDX.sendMessage.
 */
package com.letang.framework.plugin.cz;

public class LTCharge {

    private static LTCharge instance;

    public static LTCharge getInstance() {
        if (instance == null) {
            instance = new LTCharge();
        }
        return instance;
    }
}
