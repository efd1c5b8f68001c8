/*
 * Asks an SNTP server for the time through commons-net's NTPUDPClient and keeps that time, with
 * the uptime read on the answer, in the "TrueTime" SharedPreferences. The static getters return 0
 * until withMoreSecurePreferences has set them up.
 */
package com.instacart.library.truetime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A small replacement for the TrueTime library, which is not served here: it asks an SNTP server
 * for the time through commons-net and keeps that time, with the device uptime at that moment, in
 * SharedPreferences.
 */
public class TrueTime {
    private static final TrueTime INSTANCE = new TrueTime();
    private static final String KEY_SNTP_TIME = "sntpTime";
    private static final String KEY_DEVICE_UPTIME = "deviceUptime";

    private String ntpHost;
    private int connectionTimeout = 30_000;
    private SharedPreferences preferences;

    public static TrueTime build() {
        return INSTANCE;
    }

    public TrueTime withNtpHost(String ntpHost) {
        this.ntpHost = ntpHost;
        return this;
    }

    public TrueTime withMoreSecurePreferences(Context context) {
        preferences = context.getSharedPreferences("TrueTime", Context.MODE_PRIVATE);
        return this;
    }

    public TrueTime withConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
        return this;
    }

    public void initialize() throws IOException {
        NTPUDPClient client = new NTPUDPClient();
        client.setDefaultTimeout(connectionTimeout);
        try {
            client.open();
            TimeInfo timeInfo = client.getTime(InetAddress.getByName(ntpHost));
            long deviceUptime = SystemClock.elapsedRealtime();
            timeInfo.computeDetails();
            if (timeInfo.getOffset() == null) {
                throw new IOException("No usable answer from " + ntpHost);
            }
            long sntpTime = timeInfo.getReturnTime() + timeInfo.getOffset();
            if (preferences != null) {
                preferences.edit().putLong(KEY_SNTP_TIME, sntpTime).putLong(KEY_DEVICE_UPTIME, deviceUptime).commit();
            }
        } finally {
            client.close();
        }
    }

    /**
     * True while a time is kept that was taken since the device last started.
     */
    public static boolean isInitialized() {
        SharedPreferences preferences = INSTANCE.preferences;
        return preferences != null && preferences.contains(KEY_SNTP_TIME)
                && preferences.getLong(KEY_DEVICE_UPTIME, 0) <= SystemClock.elapsedRealtime();
    }

    public static long getCachedSntpTime() {
        return INSTANCE.preferences == null ? 0 : INSTANCE.preferences.getLong(KEY_SNTP_TIME, 0);
    }

    public static long getCachedDeviceUptime() {
        return INSTANCE.preferences == null ? 0 : INSTANCE.preferences.getLong(KEY_DEVICE_UPTIME, 0);
    }
}
