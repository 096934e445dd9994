/*
 * Provides static file helpers for the SDK's private storage: creating a file with its parent
 * directories, finding or creating the SDK data directory, and reading or writing a whole file as
 * one JSON object. getSdkDataDir and createFile both depend on ensureDirectory, which creates
 * missing directories. Failures are logged and then reported as a null return, or silently dropped
 * in the case of writes, so callers must null-check instead of catching exceptions.
 */
package com.talsanix.core;

import android.content.Context;

import com.talsanix.client.PlacerLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUtils {

    /**
     * An existing path is returned unchanged, even if it is a directory. Otherwise parent
     * directories are created first, then an empty file. The result is null if either step fails
     * or if createNewFile reports that no file was created.
     */
    public static File createFile(File file) {
        if (file.exists()) {
            return file;
        }

        // getParentFile is null for a bare relative name like "x.json", and in that case no
        // directory is created.
        File parentDir = file.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            if (ensureDirectory(parentDir) == null) {
                return null;
            }
        }

        try {
            if (file.createNewFile()) {
                return file;
            } else {
                PlacerLogger.e("FileUtils: createFile: Failed to create file at " + file.getAbsolutePath());
            }
        } catch (IOException e) {
            PlacerLogger.e("FileUtils: createFile: Failed to create file at " + file.getAbsolutePath(), e);
        }

        return null;
    }

    /**
     * The root SDK data dir, inner-application storage, used to persist internal SDK data.
     */
    public static File getSdkDataDir(Context context) {
        // The directory lives under Context.getFilesDir(), the app's internal storage. The result
        // is null if the directory cannot be created.
        File dir = new File(context.getFilesDir(), "io.placer.sdk.data");
        return ensureDirectory(dir);
    }

    public static File ensureDirectory(File directory) {
        // Only exists() is checked, so a plain file already at this path is returned as if it were
        // a directory.
        if (!directory.exists() && !directory.mkdirs()) {
            PlacerLogger.e("FileUtils: mkdirs: Failed to create dir at " + directory.getAbsolutePath());
            return null;
        }

        return directory;
    }

    public static JSONObject readJsonFromFile(File file) {
        // A missing file is logged at debug level and returns null. An empty file returns null
        // with a warning instead.
        if (!file.exists()) {
            PlacerLogger.d("FileUtils: readJsonFromFile: file " + file + "does not exist");
            return null;
        }

        StringBuilder stringBuilder = new StringBuilder();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            // readLine drops line terminators, so the lines are joined with no separator before
            // parsing. For example, "{\"a\":" followed by "1}" becomes "{\"a\":1}".
            while ((line = reader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            PlacerLogger.e("FileUtils: readJsonFromFile: Failed to read SDK config file", e);
            return null;
        }

        if (stringBuilder.length() == 0) {
            PlacerLogger.w("FileUtils: readJsonFromFile: file was empty");
            return null;
        }

        String rawData = stringBuilder.toString();

        try {
            // Invalid JSON returns null, and the raw text is logged.
            return new JSONObject(stringBuilder.toString());
        } catch (JSONException e) {
            PlacerLogger.e("FileUtils: readJsonFromFile: Failed to parse raw JSON string: " + rawData);
            return null;
        }
    }

    public static void writeJsonToFile(JSONObject json, File file) {
        // FileWriter opened without the append flag truncates the file or creates it, so each call
        // replaces the whole content. An IOException is only logged, so the caller cannot tell
        // whether the write happened.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(json.toString());
            writer.flush();
        } catch (IOException e) {
            PlacerLogger.e("FileUtils: writeJsonToFile: Failed to write " + json + " to " + file, e);
        }
    }
}
