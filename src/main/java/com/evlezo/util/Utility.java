/*
 * Static helpers for app storage locations, nested folder creation, connectivity checks, file
 * copying and deletion, ZIP extraction and the SIM country name. Directory helpers resolve
 * locations from a Context. getInternalDirectory also caches the files directory in a static
 * field, so a later call with a null Context can still return it. copyFile signals failure by
 * returning null and deleteRecursively by returning false, while unzip throws IOException. The
 * private copyAssets and copyFile pair stream each bundled "www" asset into the files directory.
 */
package com.evlezo.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("all")
public class Utility {

    private static final String TAG = "WizTag" + Utility.class.getSimpleName();
    public static final String TEMP_DIRECTORY = "/.Evlezo_Temp/";
    /**
     * Shared cache for getInternalDirectory; it stays null until a call passes a non-null Context.
     */
    private static File mainDir;

    /**
     * This method is used to create .nomedia entry on the specified directory, this keeps application files hidden from gallery.
     * @param directory directory in which the .nomedia entry is created.
     * @return true if create successful else false.
     */
    public static boolean createNoMediaFile(@NonNull File directory) {
        // The entry is made with mkdirs, so a missing parent is created too; false means the entry
        // already existed or could not be made.
        File nomediafile = new File(directory, ".nomedia");
        if (!nomediafile.exists()) {
            return nomediafile.mkdirs();
        }
        return false;
    }

    public static File getInternalDirectory(Context context){
        // A null Context returns the last cached directory, or null if none was cached yet.
        if(context != null){
            mainDir = context.getFilesDir();
            Log.i(TAG,"Evlezo Main Directory Path :: " + mainDir.getAbsolutePath());
        }
        return mainDir;
    }

    public static File getTempDirectory(@NonNull Context context) {
        // The returned File is only a path; nothing here creates the folder on disk.
        return new File(context.getExternalFilesDir(null).getAbsolutePath() + TEMP_DIRECTORY);
    }

    public static File getCacheDirectory(@NonNull Context context) {
        return new File(context.getCacheDir().getAbsolutePath());
    }

    /**
     * Creates one segment per call and recurses on the rest, e.g. parent "/data" with ("a", "",
     * null, "b") gives "/data/a/b". A path with no non-empty names leaves an empty array, and
     * path[0] then throws ArrayIndexOutOfBoundsException.
     */
    public static File getDirectoryStructure(final File parent, String... path) {
        path = removeEmptyOrNullValues(path);
        File newFile = new File(parent, path[0]);
        if (!newFile.exists())
            //noinspection ResultOfMethodCallIgnored
            newFile.mkdirs();

        if (path.length > 1)
            return getDirectoryStructure(newFile, Arrays.copyOfRange(path, 1, path.length));
        else
            return newFile;

    }

    private static String[] removeEmptyOrNullValues(String[] path) {

        List<String> nonEmptyValues = new ArrayList<>();
        for (String string : path) {
            if (string != null && string.length() > 0)
                nonEmptyValues.add(string);
        }
        return nonEmptyValues.toArray(new String[nonEmptyValues.size()]);
    }

    public static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // On Lollipop and later, each Network is checked individually; the true result comes from
        // the first CONNECTED one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Network[] networks = cm.getAllNetworks();
            NetworkInfo networkInfo;

            for (Network network : networks) {
                networkInfo = cm.getNetworkInfo(network);

                // getNetworkInfo returns null for a network that has gone away since the listing.
                if (networkInfo != null && networkInfo.getState().equals(NetworkInfo.State.CONNECTED))
                    return true;
            }
        } else {
            if (cm != null) {

                // Older releases use the all-networks listing API and apply the same
                // first-CONNECTED rule.
                NetworkInfo[] netInfo = cm.getAllNetworkInfo();
                if (netInfo != null) {
                    for (NetworkInfo networkInfo : netInfo) {
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    public static String getFileExtension(@NonNull String imgUrl) {
        // The result keeps the dot and takes the text after the last one, e.g. "a.b/c.png" gives
        // ".png". A string with no dot makes lastIndexOf return -1, and substring then throws.
        return imgUrl.substring(imgUrl.lastIndexOf("."));
    }

    public static boolean deleteAtPath(String path) {
        File file = new File(path);
        return deleteRecursively(file);
    }


    public static boolean deleteRecursively(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children are removed first because delete fails on a non-empty directory. The walk
            // stops at the first child that fails, so that directory survives.
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursively(new File(fileOrDirectory, child)))
                    return false;
            }
        }
        return fileOrDirectory.delete();
    }

    public static boolean isExternalMemoryAvailable() {
        String state = Environment.getExternalStorageState();
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    public static long getAvailableExternalMemorySize() {
        if (isExternalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocksLong = stat.getAvailableBlocksLong();

            // Free space in bytes is block size times free blocks, e.g. 4096 × 1000 = 4,096,000;
            // an unmounted volume reports 0.
            return blockSize * availableBlocksLong;
        } else {
            return 0;
        }
    }

    public static String copyFile(String sourcePath, String outputPath) {
        String filePath = null;
        InputStream inputstream = null;
        RandomAccessFile out = null;
        File outputFile = null;
        try {
            if (new File(sourcePath).exists()) {
                inputstream = new FileInputStream(sourcePath);

                byte[] buffer = new byte[4096];
                int read;
                // The copy keeps the source's base name, e.g. "/a/b/clip.mp4" copied to "/out"
                // becomes "/out/clip.mp4".
                String outputFileName = sourcePath.substring(sourcePath.lastIndexOf("/") + 1, sourcePath.length());
                outputFile = new File(outputPath, outputFileName);

                out = new RandomAccessFile(outputFile, "rw");
                // "rw" does not truncate, so an existing output is emptied first.
                out.setLength(0);
                while ((read = inputstream.read(buffer, 0, buffer.length)) != -1) {
                    out.write(buffer, 0, read);
                }

                out.close();
                // Nulling the reference after a successful close keeps the finally block from
                // closing it a second time.
                out = null;
            }
            // The path is returned only when the copy finished. A missing source or an exception
            // leaves the result null.
            if (outputFile != null) {
                filePath = outputFile.getAbsolutePath();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputstream != null) {
                    inputstream.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return filePath;
    }

    /**
     * Utility method to uncompress a ZIP archive to a directory.
     * @param zipFile The source ZIP archive
     * @param toDir Output folder
     */
    public static void unzip(File zipFile, File toDir) throws IOException {
        try (ZipInputStream in = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)))) {
            final byte[] buffer = new byte[8192];
            // The trailing separator stops a sibling such as "/data/out2" from passing the prefix
            // check for "/data/out".
            final String canonicalDir = toDir.getCanonicalPath() + File.separator;

            ZipEntry zipEntry;
            while ((zipEntry = in.getNextEntry()) != null) {

                // Don't allow path traversal from the files inside the zip file
                File out = new File(toDir, zipEntry.getName());
                if (!out.getCanonicalPath().startsWith(canonicalDir)) {
                    throw new IOException("Entry is outside of the target directory: " + zipEntry.getName());
                }

                // Check if the current entry is a directory or a file.
                File outFile = zipEntry.isDirectory() ? out : out.getParentFile();

                // Make sure that the parent directories are created.
                // Required if there is no parent directory in the zip file
                if (!outFile.isDirectory() && !outFile.mkdirs()) {
                    // Error handling. fail fast
                    throw new FileNotFoundException("Failed to ensure directory: " +
                            outFile.getAbsolutePath());
                }

                // Skip to next entry if we only extracted a folder
                if (zipEntry.isDirectory()){
                    // Directory entries have no data. Leaving now skips opening a stream on a
                    // directory path.
                    continue;
                }

                try (FileOutputStream output = new FileOutputStream(out)) {
                    int count;
                    // ZipInputStream returns -1 at the end of the current entry, not the whole
                    // archive, so this loop copies exactly one entry.
                    while ((count = in.read(buffer)) != -1) {
                        output.write(buffer, 0, count);
                    }
                }
            }
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void copyAssets(Context context) {
        AssetManager assetManager = context.getAssets();
        try {
            // Each name listed under "www" is copied flat into the files directory under the same
            // name; one failed asset is logged and the loop continues with the next.
            String[] files = assetManager.list("www");
            for (String filename : files) {
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assetManager.open("www/" + filename);
                    String f = context.getFilesDir().getAbsolutePath();
                    File outFile = new File(f, filename);
                    out = new FileOutputStream(outFile);
                    copyFile(in, out);
                    in.close();
                    in = null;
                    out.flush();
                    out.close();
                    out = null;
                } catch (IOException e) {
                    Log.e("tag", "Failed to copy asset file: " + filename, e);
                }
            }
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
    }

    /**
     * Copies in 1 KB chunks until end of stream; closing both streams is left to the caller.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    public static String getCountry(Context context){
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = manager.getSimCountryIso();
        // A Locale with an empty language and the SIM's ISO country code yields the country's name
        // in the device's default language. An empty code gives an empty name.
        Locale loc = new Locale("" , countryCode);
        String country = loc.getDisplayCountry();
        return country;
    }
}
