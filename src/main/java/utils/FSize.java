package utils;

import java.util.ArrayDeque;

/**
 * A width and height in pixels, taken from and given back to a small pool.
 */
public final class FSize {
    public float width;
    public float height;

    /** The pool of free instances. */
    public static final Pool pool = new Pool();

    private FSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    /** Returns an instance from the pool, or a new one, holding the given size. */
    public static FSize create(float width, float height) {
        FSize size = pool.take();
        if (size == null) {
            return new FSize(width, height);
        }
        size.width = width;
        size.height = height;
        return size;
    }

    /** Free instances of FSize. */
    public static final class Pool {
        private final ArrayDeque<FSize> free = new ArrayDeque<>();

        final synchronized FSize take() {
            return this.free.poll();
        }

        /** Gives the instance back; it must not be used afterwards. */
        public final synchronized void recycle(FSize size) {
            if (size != null && this.free.size() < 64) {
                this.free.push(size);
            }
        }
    }
}
