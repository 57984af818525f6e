/*
 * Saves a Bitmap as a PNG file, making missing parent folders first.
 */
package com.allalin.twixlreader.shared.kits;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class TWXImageKit {

    private TWXImageKit() {
    }

    /** Writes the bitmap to the file as a PNG; creates the parent directories. */
    public static void writeBitmapToFile(Bitmap bitmap, File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality argument 100 has no effect; a false result from
            // compress is turned into an IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Failed to write bitmap to " + file.getAbsolutePath());
            }
        } finally {
            // Closing in finally frees the stream when compress fails or throws; the file opened
            // for writing is not removed then.
            out.close();
        }
    }
}
