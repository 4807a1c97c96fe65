/*
 * Reads device and account identifiers through Android system services and reflection, each in a
 * stateless static helper. Three of the four catch exceptions and print them, returning an empty
 * string or null instead of throwing.
 */
package com.galvalia.screenshare.browser;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public class DeviceInfoHelper {

    public static String getIMEI(Context ctx) {
        String szImei = "";
        try {
            TelephonyManager TelephonyMgr = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // Concatenating onto an empty string turns a null device id into the text "null".
            szImei += TelephonyMgr.getDeviceId();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }

        return szImei;
    }

    public static String getPhoneNumber(Context context) {
        String rePhoneNum = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            rePhoneNum = manager.getLine1Number();
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
        return rePhoneNum;
    }

    public static String getUserGoogleAccount(Context context) {
        AccountManager mAccountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Takes the first account of any type the manager lists, or null when none; exceptions
        // here are not caught.
        Account[] accounts = mAccountManager.getAccounts();
        if (accounts.length == 0) {
            return null;
        }
        return accounts[0].name;
    }

    public static String getSerialNumber() {
        String serialnum = null;

        try {
            // SystemProperties is reached by reflection; its static get ignores the receiver, and
            // any failure leaves null.
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", new Class[]{String.class});
            serialnum = (String) (get.invoke(c, "ro.serialno"));
        } catch (Exception e) {
        }

        return serialnum;
    }
}
