/*
 * Four consecutive integer ids, set in a static block so callers read them at run time instead of
 * inlining them.
 */
package app.res.ids;

public final class LayoutIds {
    public static final int layoutIdA;
    public static final int layoutIdB;
    public static final int layoutIdC;
    public static final int layoutIdD;

    static {
        layoutIdA = 2131427364;
        layoutIdB = 2131427365;
        layoutIdC = 2131427366;
        layoutIdD = 2131427367;
    }
}
