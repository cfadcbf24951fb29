/*
 * Two consecutive integer ids, each set once in a static block.
 */
package app.res.ids;

public final class ViewIds {
    public static final int viewIdA;
    public static final int viewIdB;

    static {
        viewIdA = 2131296262;
        viewIdB = 2131296263;
    }
}
