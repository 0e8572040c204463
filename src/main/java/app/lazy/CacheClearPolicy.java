package app.lazy;

import java.io.File;
import java.util.ArrayList;

/**
 * Clears a module's cache folders now and then: once a check period has passed since the last
 * clear, the files older than a reference age are deleted on a background thread.
 */
public final class CacheClearPolicy {
    public final ArrayList<String> directories = new ArrayList<>();

    public volatile boolean busy = false;

    public final void addDirectory(String path) {
        if (path != null) {
            this.directories.add(path);
        }
    }

    /**
     * @param lastClear        epoch seconds of the last clear
     * @param checkSeconds     seconds that must pass between two clears
     * @param referenceSeconds files older than this many seconds are deleted
     * @return true when a clear was started, and the caller stores now as the last clear
     */
    public final boolean shouldClear(long lastClear, long checkSeconds, long referenceSeconds) {
        long now = System.currentTimeMillis() / 1000L;
        if (this.busy || now - lastClear < checkSeconds) {
            return false;
        }
        this.busy = true;
        final long oldest = (now - referenceSeconds) * 1000L;
        final ArrayList<String> folders = new ArrayList<>(this.directories);
        new Thread(() -> {
            try {
                for (String folder : folders) {
                    deleteOlder(new File(folder), oldest);
                }
            } finally {
                this.busy = false;
            }
        }, "CacheClearPolicy").start();
        return true;
    }

    private static void deleteOlder(File folder, long oldest) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOlder(file, oldest);
            } else if (file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
