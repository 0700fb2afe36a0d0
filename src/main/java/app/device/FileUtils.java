/*
 * Checks the device's external storage state and the folders under the app-specific external files
 * directory. Each storage check reads Environment.getExternalStorageState once and compares it
 * with the mount states. The folder helpers build a path from getExternalFilesDir(null), a
 * separator and the given folder name, then either test whether it exists or list the XML files in
 * it. No state is kept between calls.
 */
package app.device;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import common.util.TextUtil;

import java.io.File;
import java.io.FileFilter;

public class FileUtils {
    /**
     * fun:
     *
     * @param c
     * @param dirPath 資料夾目錄
     * @param fileName
     * @return
     */
    public static boolean fileExists(Activity c, String dirPath, String fileName) {
        Log.d("p", "chkFileExist");
        boolean flag = false;
        File dir = null;
        File file = null;
        // The folder path is the files directory, then File.separator, then dirPath, joined by
        // TextUtil.joinPath.
        dir = new File(TextUtil.joinPath(new StringBuilder().append(c.getExternalFilesDir(null).getPath()), File.separator, dirPath));
        if (!dir.exists()) {
            flag = false;
            Log.d("p", "false");
        } else {
            // An empty fileName only asks whether the folder exists, so an existing folder returns
            // true; a null fileName throws here.
            if (!fileName.equals("")) {
                Log.d("p", "file.exists()");
                file = new File(TextUtil.joinPath(new StringBuilder().append(c.getExternalFilesDir(null).getPath()), File.separator, dirPath), fileName);
                flag = file.exists();
            } else {
                flag = true;
                Log.d("p", "true");
            }
        }

        return flag;
    }

    /**
     * fun: 判斷 para=> externFilePath 是否存在
     * @return
     */
    public static boolean isStorageExist() {
        Log.d("p", "chkStorageExist");
        boolean flag = true;
        String state = Environment.getExternalStorageState();
        // Any state other than unmounted or removed counts as present, so states such as checking
        // or shared return true.
        if ((Environment.MEDIA_UNMOUNTED.equals(state)) || (Environment.MEDIA_REMOVED.equals(state))) {
            flag = false;
            Log.d("p", "false");
        }
        else
            Log.d("p", "true");
        return flag;
    }

    /**
     * fun:
     *
     * @return
     */
    public static boolean isStorageReadable() {
        Log.d("p", "chkStorageReadable");
        boolean flag = false;
        String state = Environment.getExternalStorageState();
        // Read access accepts both the mounted and the mounted read-only states.
        if ((Environment.MEDIA_MOUNTED.equals(state)) || (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))) {
            flag = true;
            Log.d("p", "true");
        }
        else
            Log.d("p", "false");

        return flag;
    }

    /**
     * fun:
     *
     * @return
     */
    public static boolean isStorageWritable() {
        Log.d("p", "chkStorageWritable");
        boolean flag = false;
        String state = Environment.getExternalStorageState();
        // Write access needs the fully mounted state; a read-only mount returns false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            flag = true;
            Log.d("p", "true");
        } else
            Log.d("p", "false");

        return flag;
    }

    /**
     * fun: get all the xml file in the dir
     * @param c
     * @param dirPath
     * @return
     */
    public static File[] listXmlFiles(Activity c, String dirPath) {
        Log.d("p", "getXMLFiles");
        File dirFile = null;
        File[] fileNameArray = null;
        dirFile = new File(TextUtil.joinPath(new StringBuilder().append(c.getExternalFilesDir(null).getPath()), File.separator, dirPath));
        // File.listFiles returns null when the path is not a directory, so callers must handle
        // null as well as an empty array.
        fileNameArray = dirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                // matches tests the whole absolute path and is case-sensitive, so "a.xml" is
                // accepted while "a.XML" and "a.xml.bak" are rejected.
                return pathname.getAbsolutePath().matches(".*\\.xml");
            }
        });
        return fileNameArray;
    }
}
