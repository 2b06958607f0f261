package com.welsatix.of.pay.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfo {

    /**
     * The device's IMEI as the phone service gives it; the game's manifest must ask for
     * READ_PHONE_STATE.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }
}
