/*
 * Disk usage analytics event: on trigger it reads file system statistics for the app's data
 * directory and adds three measures in MiB, which are total storage, used storage and the
 * recursive size of the data directory. The path is captured at construction, so trigger needs no
 * context.
 */
package app.analytics.events2;

import android.content.Context;
import android.os.StatFs;

import app.tracking.EventType;

import com.dorsaza.commonlib.analytics.model.Event;

import java.io.File;
import java.io.IOException;

public final class DiskUsageEvent extends Event {

    public final String dataDir;

    public DiskUsageEvent(Context context) {
        super(EventType.DISK);
        this.dataDir = context.getApplicationInfo().dataDir;
    }

    @Override // com.dorsaza.commonlib.analytics.model.Event
    public Event trigger() {
        StatFs stats = new StatFs(this.dataDir);
        long total = stats.getBlockCountLong() * stats.getBlockSizeLong();
        long used = stats.getBlockCountLong() * stats.getBlockSizeLong();
        long available = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
        // Used storage is block count times block size minus the bytes still available to the app.
        long diskSize = used - available;
        long directorySize = directorySize(new File(this.dataDir));
        // Integer division by 1024*1024 reports whole MiB, for example 1610612736 bytes becomes
        // 1536.
        this.addMeasure("TOTAL_STORAGE", Long.valueOf(total / ((long) 1024 * (long) 1024)));
        this.addMeasure("USED_STORAGE", Long.valueOf(diskSize / ((long) 1024 * (long) 1024)));
        this.addMeasure("APP_DIR_STORAGE", Long.valueOf(directorySize / ((long) 1024 * (long) 1024)));
        return this;
    }

    /**
     * Sums file lengths recursively; a plain file returns its own length, and a directory that is
     * a link, cannot be resolved or cannot be listed counts as 0.
     */
    public static long directorySize(File directory) {
        if (directory.isFile()) {
            return directory.length();
        } else {
            long length = 0L;
            try {
                File resolved = directory;
                // Only the parent is made canonical, so a link in the last path element still
                // shows up as a difference in the check below.
                if (directory.getParent() != null) {
                    File canonicalParent = directory.getParentFile().getCanonicalFile();
                    resolved = new File(canonicalParent, directory.getName());
                }
                // Symbolic links are not followed
                if (!resolved.getCanonicalFile().equals(resolved.getAbsoluteFile())) {
                    return 0L;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return 0L;
            }
            File[] files = directory.listFiles();
            if (files == null) {
                return 0L;
            } else {
                for (File file : files) {
                    length += directorySize(file);
                }
                return length;
            }
        }
    }
}
