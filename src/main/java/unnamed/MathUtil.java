package unnamed;

/**
 * 16.16 fixed-point helpers for frame-time stepping.
 */
public final class MathUtil {
    /**
     * a/b as a fixed-point value: div(15, 1000) is 0.015.
     */
    public static final int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    public static final int mul(int x, int y) {
        return (int) (((long) x * y) >> 16);
    }

    public static final int toFixed(int i) {
        return i << 16;
    }

    public static final int toInt(int f) {
        return f >> 16;
    }

    public static final int sub(int x, int y) {
        return x - y;
    }
}
