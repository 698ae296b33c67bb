/*
 * Static helpers for binary stream storage: a scrambled, length-prefixed form for URL strings and
 * a count-prefixed list of UTF strings. writeURL reverses the string's bytes and XORs each with a
 * repeating key, and readURL undoes both steps, so the two must change together. Each helper logs
 * and swallows IOException, and the readers return null on failure.
 */
package com.selrerel.androidclient;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class FileUtil {
    private static final String TAG = "FileUtil";

    // expcache.dat uses the download manifest's scheme and key (DLManifestManager.HEADER24)
    private static final byte[] XOR_KEY = DLManifestManager.HEADER24;

    /**
     * Reads an int length and that many bytes. Stream byte i is XORed with key byte i mod the key
     * length and placed at position length-1-i, undoing writeURL's reversal. The bytes become a
     * string with the platform default charset, as in writeURL.
     */
    public static String readURL(DataInputStream dataInputStream)
    {
        byte[] streamData = null;
        try {
            int arraySize = dataInputStream.readInt();
            streamData = new byte[arraySize];

            dataInputStream.read(streamData);
        } catch (IOException e) {
            Log.e(TAG, "Error reading URL from file.  " + e.toString());
            streamData = null;
        }

        if(streamData == null)
        {
            return null;
        }

        // Decode!
        int strlen = streamData.length;
        int xorbuff = XOR_KEY.length;

        byte[] destbuff = new byte[streamData.length];

        for(int loop = 0; loop < strlen; loop++)
        {
            destbuff[strlen - loop - 1] = streamData[loop];
            destbuff[strlen - loop - 1] = (byte)(streamData[loop] ^ XOR_KEY[loop % xorbuff]);
        }

        return new String(destbuff);
    }

    public static void writeURL(DataOutputStream dataOutputStream, String url)
    {
        // For bytes a, b, c the output is c^K0, b^K1, a^K2, where Kn is key byte n modulo the key
        // length; the byte count is written first.
        byte[] streamData = url.getBytes();

        // Encode!
        int strlen = streamData.length;
        int xorbuff = XOR_KEY.length;

        byte[] destbuff = new byte[strlen];

        for(int loop = 0; loop < strlen; loop++)
        {
            destbuff[loop] = (byte)(streamData[strlen - loop - 1] ^ XOR_KEY[loop % xorbuff]);
        }

        try {
            dataOutputStream.writeInt(destbuff.length);
            dataOutputStream.write(destbuff);
        } catch (IOException e) {
            Log.e(TAG, "Error writing URL:" + url + " - " + e.toString());
        }
    }

    public interface Savable {
        DataInputStream fromData(DataInputStream dataInputStream);
        DataOutputStream toData(DataOutputStream dataOutputStream);
    }

    /**
     * Reads an int count followed by that many UTF strings; a failure part-way returns null, not
     * the strings read so far.
     */
    public static ArrayList<String> readStringArrayList(DataInputStream dataInputStream)
    {
        ArrayList<String> arrayList = null;

        try {
            int arraySize = dataInputStream.readInt();
            arrayList = new ArrayList<>(arraySize);

            if(arraySize > 0)
            {
                for(int i = 0; i < arraySize; i++)
                {
                    String str = dataInputStream.readUTF();
                    arrayList.add(str);
                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Error reading String Array - " + e.toString());
            arrayList = null;
        }

        return arrayList;
    }

    /**
     * Writes the format readStringArrayList expects: the count, then each string with writeUTF.
     */
    public static void writeStringArrayList(DataOutputStream dataOutputStream, ArrayList<String> stringArray)
    {
        int arraySize = stringArray.size();

        try {
            dataOutputStream.writeInt(arraySize);

            if(arraySize > 0)
            {
                for (int loop = 0; loop < arraySize; loop++) {
                    String string = stringArray.get(loop);
                    dataOutputStream.writeUTF(string);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error writing String Array - " + e.toString());
        }
    }
}
