package com.selmetra.androidplugin;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;

import com.instacart.library.truetime.TrueTime;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared by the tests: the app context, the network time from the time server on this machine, what
 * the Unity stand-in prints, and the statics that Robolectric keeps from one test to the next.
 */
public abstract class PluginTestSupport {
    protected final Context context = RuntimeEnvironment.getApplication();
    protected final ByteArrayOutputStream unityMessages = new ByteArrayOutputStream();
    private PrintStream out;

    @Before
    public void resetStatics() {
        UnityPlayerActivity.isVisible = false;
        UnityPlayerActivity.unityPlayerActivity = null;
        PluginLog.SetLoggingEnabled(false);
        ShadowAlarmManager.setAutoSchedule(true);
        out = System.out;
        System.setOut(new PrintStream(unityMessages, true));
    }

    @After
    public void restoreOut() {
        System.setOut(out);
    }

    /** Fetches the network time as InitializeTrueTimeTask does and returns the cached SNTP time. */
    protected long cacheNetworkTime() throws Exception {
        TrueTime.build().withNtpHost("time.google.com").withMoreSecurePreferences(context).initialize();
        return TrueTime.getCachedSntpTime();
    }

    protected ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Lets the clock pass the 200 ms after which SavedValues saves. */
    protected static void passSaveDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Runs the main looper until the condition holds, while background tasks work. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 600; ++i) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out: is the time server running?");
    }
}
