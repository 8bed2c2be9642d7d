/*
 * Owns a "vod-thumbs" directory under the app cache directory, which the constructor creates.
 * trimCache keeps the JPEG files in it within a size budget by deleting the oldest files first.
 * errorResponse builds a body-less plain-text response with a given status code. The executor is
 * single-threaded, so tasks submitted to it run one at a time in submission order.
 */
package app.proxy;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;

public final class ThumbnailCache {
    public static final Set redirectCodes = SetsKt.setOf(new Integer[]{301, 302, 303, 307, 308});

    public final AtomicInteger counter;
    public final File cacheDir;
    public final ExecutorService executor;

    public ThumbnailCache(Context context) {
        File file = new File(context.getCacheDir(), "vod-thumbs");
        // The result of mkdirs is ignored; it returns false when the directory already exists.
        file.mkdirs();
        this.cacheDir = file;
        this.executor = Executors.newSingleThreadExecutor();
        this.counter = new AtomicInteger(0);
    }

    public static WebResourceResponse errorResponse(int statusCode) {
        // The body is null, there are no headers, and the reason phrase is always "Unavailable".
        return new WebResourceResponse("text/plain", "UTF-8", statusCode, "Unavailable", MapsKt.emptyMap(), null);
    }

    // Once the .jpg files exceed 48 MiB, deletes them oldest first until at most 36 MiB remain.
    public final void trimCache() {
        // listFiles returns null when the directory is missing or unreadable, and trimming is then
        // skipped.
        File[] files = cacheDir.listFiles(new JpegFileFilter());
        if (files == null) {
            return;
        }
        long totalBytes = 0;
        int length = files.length;
        int i = 0;
        while (i < length) {
            totalBytes += files[i].length();
            i++;
        }
        if (totalBytes <= 50331648) {
            return;
        }
        if (files.length > 1) {
            // Sorting by lastModified in ascending order puts the oldest files first.
            Arrays.sort(files, (first, second) -> Long.compare(first.lastModified(), second.lastModified()));
        }
        int count = files.length;
        for (int index = 0; index < count; index++) {
            File file = files[index];
            // The check runs before each deletion. For example, 50 MiB held in five 10 MiB files
            // loses the two oldest files, leaving 30 MiB.
            if (totalBytes <= 37748736) {
                return;
            }
            long fileLength = file.length();
            // A failed delete leaves the total unchanged, so the loop goes on to the next file.
            if (file.delete()) {
                totalBytes -= fileLength;
            }
        }
    }
}
