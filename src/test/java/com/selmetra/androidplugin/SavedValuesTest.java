/*
 * Checks that SavedValues keeps its four timer fields across instances in the encrypted file
 * data.dat, that a file it cannot read gives zeros, and that PluginLog writes to the "FoF Plugin"
 * tag only after SetLoggingEnabled(true).
 */
package com.selmetra.androidplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SavedValuesTest extends PluginTestSupport {

    @Test
    public void valuesSurviveANewInstanceInAnEncryptedFile() throws Exception {
        SavedValues savedValues = new SavedValues(context);
        savedValues.livesRegenerationDuration = 1;
        // 20_000_000_000 is above the int range, so it shows that the finish times keep their full
        // long width.
        savedValues.livesRegenerationFinishTime = 20_000_000_000L;
        savedValues.bridgeFinishDuration = 3;
        savedValues.bridgeFinishTime = 40_000_000_000L;
        savedValues.SaveValues();

        savedValues = new SavedValues(context);
        assertEquals(1, savedValues.livesRegenerationDuration);
        assertEquals(20_000_000_000L, savedValues.livesRegenerationFinishTime);
        assertEquals(3, savedValues.bridgeFinishDuration);
        assertEquals(40_000_000_000L, savedValues.bridgeFinishTime);
        byte[] data = Files.readAllBytes(new File(context.getFilesDir(), "data.dat").toPath());
        // ISO-8859-1 turns each byte into one char, so any file decodes and the check finds the
        // plain marker text if it is there.
        assertFalse(new String(data, "ISO-8859-1").contains("BackgroundServiceData"));
    }

    @Test
    public void unreadableFileReadsAsZeros() throws Exception {
        SavedValues savedValues = new SavedValues(context);
        savedValues.bridgeFinishTime = 5;
        // Saving first makes the file exist, so the zero below comes from content that does not
        // decrypt, not from a missing file.
        savedValues.SaveValues();
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "data.dat"))) {
            out.write("not encrypted at all".getBytes("UTF-8"));
        }

        assertEquals(0, new SavedValues(context).bridgeFinishTime);
    }

    @Test
    public void pluginLogWritesOnlyWhenEnabled() {
        // The base class's @Before starts logging disabled, so this line leaves no entry.
        PluginLog.i("hidden");
        PluginLog.SetLoggingEnabled(true);
        PluginLog.i("shown");

        assertEquals(1, ShadowLog.getLogsForTag("FoF Plugin").size());
        assertEquals("shown", ShadowLog.getLogsForTag("FoF Plugin").get(0).msg);
    }
}
