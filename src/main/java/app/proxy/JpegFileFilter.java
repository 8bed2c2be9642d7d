/*
 * Accepts regular files whose names end in lowercase ".jpg". Directories and names ending in
 * ".JPG" are rejected.
 */
package app.proxy;

import java.io.File;
import java.io.FileFilter;

public final class JpegFileFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        if (file.isFile()) {
            String name = file.getName();
            if (name.endsWith(".jpg")) {
                return true;
            }
        }
        return false;
    }
}
