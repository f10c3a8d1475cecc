/*
 * Stand-in for the ad tracking SDK's event calls (no registry serves that SDK): each call only
 * logs its name and arguments under the tag GDTAction.
 */
package com.qq.gdt.action;

import android.util.Log;

public final class ActionUtils {
    private ActionUtils() {
    }

    public static void onRegister(String method, boolean success) {
        log("onRegister", method, success);
    }

    public static void onLogin(String method, boolean success) {
        log("onLogin", method, success);
    }

    public static void onUpdateLevel(int level) {
        log("onUpdateLevel", level);
    }

    public static void onCreateRole(String roleName) {
        log("onCreateRole", roleName);
    }

    public static void onCheckout(String type, String name, String id, int number, boolean virtualCurrency, String virtualCurrencyType, String currency, boolean success) {
        log("onCheckout", type, name, id, number, virtualCurrency, virtualCurrencyType, currency, success);
    }

    public static void onPurchase(String type, String name, String id, int number, String channel, String currency, int value, boolean success) {
        log("onPurchase", type, name, id, number, channel, currency, value, success);
    }

    private static void log(String name, Object... arguments) {
        StringBuilder text = new StringBuilder(name).append('(');
        for (int i = 0; i < arguments.length; i++) {
            text.append(i == 0 ? "" : ", ").append(arguments[i]);
        }
        Log.i("GDTAction", text.append(')').toString());
    }
}
