/*
 * Provides one installation identifier per app install, held in a static singleton that init fills
 * and destroy clears. initGUID first tries the legacy user_id file, then the first line of the
 * uuid file. Only when both yield nothing does it generate a random 32-character hex id and write
 * it to the uuid file, so later launches read the same value back. getUUID returns null until init
 * has run and after destroy.
 */
package com.selrerel.serverapi;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigInteger;
import java.util.UUID;

/**
 * Gets the installation id from the deprecated user id file or the uuid file if there is one,
 * otherwise generates a random ID and saves it.
 */
public class UUIDManager {
    private static final String TAG = "UUIDManager";
    private static final String UUID_FILENAME = "uuid";
    private static final String DEPRECATED_USER_ID_FILENAME = "user_id";

    private static UUIDManager sInstance;

    private String mUUID;

    public static void init(Context context) {
        UUIDManager uuid = new UUIDManager();
        uuid.initGUID(context);
        // The instance is published only after initGUID finishes, so getUUID returns either the
        // previous id or the complete new one; calling init again replaces the instance.
        sInstance = uuid;
    }

    public static String getUUID() {
        return sInstance != null ? sInstance.mUUID : null;
    }

    public static void destroy() {
        sInstance = null;
    }

    private String getOldUUID(String baseDir) {
        String filename = baseDir + "/" + DEPRECATED_USER_ID_FILENAME;
        String uuid = null;
        File uuidFile = new File(filename);
        if (uuidFile.exists()) {
            byte[] buf = new byte[(int) uuidFile.length()];
            boolean readData = true;
            try {
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(uuidFile));
                bis.read(buf, 0, buf.length);
                bis.close();
            } catch (IOException e) {
                readData = false;
                e.printStackTrace();
            }
            // An empty file is skipped here because BigInteger rejects a zero-length byte array.
            if (readData && buf.length > 0) {
                // The stored bytes are in reverse order
                int nBuf = buf.length;
                byte[] rBuf = new byte[nBuf];
                for (int i = 0; i < nBuf; i++) {
                    rBuf[i] = buf[nBuf - i - 1];
                }
                // BigInteger reads the reversed bytes as a big-endian two's-complement number, so
                // the file holds the value little-endian. For example, file bytes 0x01 0x02 become
                // 0x02 0x01, giving "513". If the file's last byte has its high bit set, the
                // decimal string is negative.
                uuid = new BigInteger(rBuf).toString();
            }
        }
        return uuid;
    }

    private void initGUID(Context ctx) {

        String baseDir = ctx.getFilesDir().getAbsolutePath();
        String uuidFilePath = baseDir + "/" + UUID_FILENAME;
        String uuid = getOldUUID(baseDir);
        if (uuid != null) {
            mUUID = uuid;
        } else {
            File uuidFile = new File(uuidFilePath);
            if (uuidFile.exists()) {
                try {
                    BufferedReader br = new BufferedReader(new FileReader(uuidFile));
                    uuid = br.readLine();
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read failure falls through to generating a new id, which then overwrites
                    // the uuid file.
                    uuid = null;
                }
            }
            if (uuid != null) {
                mUUID = uuid;
            } else {
                //Generate a random UUID without dashes.
                mUUID = UUID.randomUUID().toString();
                // Removing the four dashes turns the 36-character form into 32 hex characters.
                mUUID = mUUID.replaceAll("-", "");

                //Write uuid to a file
                try {
                    FileOutputStream fos = new FileOutputStream(new File(uuidFilePath));
                    fos.write(mUUID.getBytes());
                    fos.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception: Writing UUID failed: ");
                    e.printStackTrace();
                }
            }
        }
    }
}
