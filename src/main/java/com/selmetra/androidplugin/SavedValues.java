/*
 * Keeps the lives and bridge timer values in an AES-CBC encrypted XML file, data.dat, in the app's
 * files directory. The constructor sets the path and loads the file. SaveValues writes it on the
 * calling thread, and SaveValuesDelayed merges calls made within 200 ms into one write. Any
 * instance's write replaces the whole file, so each instance loads the current file in its
 * constructor to keep the values it does not change.
 */
package com.selmetra.androidplugin;

import android.content.Context;
import android.os.Handler;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SavedValues
{
    /**
     * Static and reset by every constructor; the save runnable reads it when it runs, so all
     * instances write to the path built from the latest context.
     */
    private static String PATH_DATA_FILE = "";
    // Placeholder key
    private static final byte[] DATA_FILE_KEY =
            {
                    (byte)0x00, (byte)0x01, (byte)0x02, (byte)0x03, (byte)0x04, (byte)0x05, (byte)0x06, (byte)0x07,
                    (byte)0x08, (byte)0x09, (byte)0x0A, (byte)0x0B, (byte)0x0C, (byte)0x0D, (byte)0x0E, (byte)0x0F
            };
    /**
     * Save and load build their ciphers from the same key and IV, so changing either makes
     * existing files unreadable, and loading then zeroes all values.
     */
    private static final byte[] DATA_FILE_IV =
            {
                    (byte)0xE3, (byte)0x83, (byte)0x75, (byte)0x2C, (byte)0x65, (byte)0x90, (byte)0xAD, (byte)0x4D,
                    (byte)0x56, (byte)0x05, (byte)0xD1, (byte)0x4A, (byte)0x1B, (byte)0x7C, (byte)0x43, (byte)0x76
            };

    private Context context;
    /**
     * Bound to the looper of the constructing thread, so SaveValuesDelayed runs the write on that
     * thread; constructing on a thread without a looper throws.
     */
    private final Handler saveHandler = new Handler();

    /**
     * Durations are pending times that have not yet been turned into a finish time; finish times
     * are absolute, in the TrueTime-based milliseconds computed by GameNotificationManager. Zero
     * means unset for each.
     */
    public int livesRegenerationDuration = 0;
    public long livesRegenerationFinishTime = 0;
    public int bridgeFinishDuration = 0;
    public long bridgeFinishTime = 0;

    private final Runnable SaveValuesRunnable = new Runnable()
    {
        public void run()
        {
            PluginLog.i("SaveValuesRunnable Runnable Start");
            XmlSerializer xmlSerializer = Xml.newSerializer();
            FileOutputStream fileOutputStream = null;
            try {
                // Opening the stream truncates the file, so a write that fails part way leaves it
                // incomplete.
                fileOutputStream = new FileOutputStream(PATH_DATA_FILE);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec secretKeySpec = new SecretKeySpec(DATA_FILE_KEY, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(DATA_FILE_IV);
                cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);
                CipherOutputStream cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);

                // The XML is encrypted as it is serialised, because the serializer writes through
                // the cipher stream.
                xmlSerializer.setOutput(cipherOutputStream, "UTF-8");
                xmlSerializer.startDocument("UTF-8", true);
                xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                xmlSerializer.startTag("", "BackgroundServiceData");

                PluginLog.i("Save livesRegenerationDuration -> " + livesRegenerationDuration);
                PluginLog.i("Save livesRegenerationFinishTime -> " + livesRegenerationFinishTime);
                PluginLog.i("Save bridgeFinishDuration -> " + bridgeFinishDuration);
                PluginLog.i("Save bridgeFinishTime -> " + bridgeFinishTime);

                // LoadValues reads these attributes by index 0 to 3, so this order must stay in
                // step with those reads.
                xmlSerializer.attribute("", "livesRegenerationDuration", String.valueOf(livesRegenerationDuration));
                xmlSerializer.attribute("", "livesRegenerationFinishTime", String.valueOf(livesRegenerationFinishTime));
                xmlSerializer.attribute("", "bridgeFinishDuration", String.valueOf(bridgeFinishDuration));
                xmlSerializer.attribute("", "bridgeFinishTime", String.valueOf(bridgeFinishTime));
                xmlSerializer.endTag("", "BackgroundServiceData");
                xmlSerializer.endDocument();

                // Closing the cipher stream writes the final padded block to the file stream, so
                // it must be closed before the file stream.
                cipherOutputStream.close();
                fileOutputStream.close();
            }
            catch (Exception e)
            {
                PluginLog.e("SaveValuesRunnable ERROR", e);
            }
            finally
            {
                // Releases the file also when an error came before the closes above.
                try { if (fileOutputStream != null) fileOutputStream.close(); } catch (IOException ignored) { }
            }
        }
    };

    public SavedValues(Context context)
    {
        this.context = context;
        PATH_DATA_FILE = this.context.getFilesDir().getPath() + "/data.dat";
        LoadValues();
    }

    /**
     * Removing the pending runnable first makes calls coalesce: calls at 0 ms and 150 ms give a
     * single write at 350 ms, holding the field values as they are at that time.
     */
    public void SaveValuesDelayed()
    {
        PluginLog.i("SaveValues Delayed");
        saveHandler.removeCallbacks(SaveValuesRunnable);
        saveHandler.postDelayed(SaveValuesRunnable, 200);
    }

    /**
     * Writes on the caller's thread and leaves any pending delayed write in place; that write
     * still runs later with the field values it finds then.
     */
    public void SaveValues()
    {
        PluginLog.i("SaveValues");
        SaveValuesRunnable.run();
    }

    private void LoadValues()
    {
        File dataFile = new File(PATH_DATA_FILE);
        // With no file, all four values keep their default of zero.
        if (dataFile.exists())
        {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            FileInputStream fileInputStream = null;
            try
            {
                fileInputStream = new FileInputStream(PATH_DATA_FILE);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                SecretKeySpec secretKeySpec = new SecretKeySpec(DATA_FILE_KEY, "AES");
                IvParameterSpec ivParameterSpec = new IvParameterSpec(DATA_FILE_IV);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);
                CipherInputStream cipherInputStream = new CipherInputStream(fileInputStream, cipher);

                xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                xmlPullParser.setInput(cipherInputStream, "UTF-8");
                // Moves to the root BackgroundServiceData element, whose attributes are then read
                // by position.
                xmlPullParser.nextTag();

                PluginLog.i("Load livesRegenerationDuration -> " + xmlPullParser.getAttributeValue(0));
                PluginLog.i("Load livesRegenerationFinishTime -> " + xmlPullParser.getAttributeValue(1));
                PluginLog.i("Load bridgeFinishDuration -> " + xmlPullParser.getAttributeValue(2));
                PluginLog.i("Load bridgeFinishTime -> " + xmlPullParser.getAttributeValue(3));

                // A missing attribute index or a non-numeric value throws here, and control passes
                // to the catch below.
                livesRegenerationDuration = Integer.valueOf(xmlPullParser.getAttributeValue(0));
                livesRegenerationFinishTime = Long.valueOf(xmlPullParser.getAttributeValue(1));
                bridgeFinishDuration = Integer.valueOf(xmlPullParser.getAttributeValue(2));
                bridgeFinishTime = Long.valueOf(xmlPullParser.getAttributeValue(3));

                cipherInputStream.close();
                fileInputStream.close();
            }
            catch (Exception e)
            {
                PluginLog.e("LoadValues ERROR", e);

                // Any load failure, such as a wrong key, a truncated file or a bad number, resets
                // all four values, so no partly loaded set is kept.
                livesRegenerationDuration = 0;
                livesRegenerationFinishTime = 0;
                bridgeFinishDuration = 0;
                bridgeFinishTime = 0;
            }
            finally
            {
                // Releases the file also when decryption or parsing threw before the closes above.
                try { if (fileInputStream != null) fileInputStream.close(); } catch (IOException ignored) { }
            }
        }
    }
}
