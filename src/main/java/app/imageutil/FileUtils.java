/*
 * Copies bundled model files from the app's assets into its private files directory so they can be
 * opened by path, and reads text assets. copyModels must run, with the app context set, before the
 * three public path fields are read. Until then the fields hold their initial empty strings, and a
 * copy that fails leaves its field null.
 */
package app.imageutil;

import android.content.Context;

import app.util.AppProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static String verifyModelPath = "";
    public static String clusterModelPath = "";
    public static String attributeModelPath = "";

    /**
     * Returns the absolute path of the copy, or null on an I/O error such as a missing asset.
     */
    public static String copyAssetIfNeeded(Context context, String assetName) {
        try {
            File outFile = new File(context.getFilesDir(), assetName);
            InputStream inputStream = context.getAssets().open(assetName);

            // An existing copy is reused when its length equals the count available() reports for
            // the asset stream; otherwise the file is rewritten from the start.
            int size = inputStream.available();
            if (outFile.length() == size) {
                inputStream.close();
                return outFile.getAbsolutePath();
            }

            OutputStream outputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            // Copies in 1 KiB chunks until read reports the end of the stream.
            for (int temp = inputStream.read(buffer); temp > 0; temp = inputStream.read(buffer)) {
                outputStream.write(buffer, 0, temp);
            }
            outputStream.flush();
            outputStream.close();
            inputStream.close();

            return outFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            com.winom.olog.Log.error("GroupFileUtils", "CopyFileIfNeed Fail " + assetName);
        }
        return null;
    }

    public static void copyModels() {
        Context context = AppProperties.getInstance().getContext();
        verifyModelPath = copyAssetIfNeeded(context,
                "M_Verify_MimicG2Pruned_Surveillance_3.25.0.model");
        clusterModelPath = copyAssetIfNeeded(context,
                "M_Cluster_L2G_Common_MLP_3.25.0.model");
        attributeModelPath = copyAssetIfNeeded(context,
                "M_Attribute_Muti_Quality_Cover.1.1.0.model");
    }

    /**
     * The buffer is sized from available() and filled by a single read, and the bytes are decoded
     * with the platform default charset. Returns null if the asset cannot be opened or read.
     */
    public static String readAssetText(String path) {
        try {
            InputStream file = AppProperties.getInstance().getContext().getAssets().open(path);
            byte[] buffer = new byte[file.available()];
            file.read(buffer);
            file.close();
            return new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            com.winom.olog.Log.error("GroupFileUtils", "Get Asset Data Fail " + path);
        }
        return null;
    }
}
