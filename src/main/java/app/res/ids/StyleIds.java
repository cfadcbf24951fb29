/*
 * Four consecutive integer ids, set in a static block so callers read them at run time rather than
 * inlining them.
 */
package app.res.ids;

public final class StyleIds {
    public static final int styleIdA;
    public static final int styleIdB;
    public static final int styleIdC;
    public static final int styleIdD;

    static {
        styleIdA = 2131755145;
        styleIdB = 2131755146;
        styleIdC = 2131755147;
        styleIdD = 2131755148;
    }
}
