package app.call;

class MotionFlagsHelper {
    /**
     * Clears the bits of mask in flags.
     */
    static int maskFlags(int flags, int mask) {
        return flags & ~mask;
    }
}
