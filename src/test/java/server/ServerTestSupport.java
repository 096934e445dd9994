package server;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * For tests that point the SDK at the server replacement: the SDK reads its server addresses from
 * assets/placer.properties, and the server's port is only known once it runs.
 */
public class ServerTestSupport {

    /**
     * A context whose assets hold a placer.properties with the given text.
     */
    public static Context withPlacerProperties(Context base, String properties) throws IOException {
        File apk = File.createTempFile("assets", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/placer.properties"));
            zip.write(properties.getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        final Resources resources = new Resources(assets, base.getResources().getDisplayMetrics(),
                base.getResources().getConfiguration());
        return new ContextWrapper(base) {
            @Override public AssetManager getAssets() { return assets; }
            @Override public Resources getResources() { return resources; }
            @Override public Context getApplicationContext() { return this; }
        };
    }
}
