/*
 * One integer id, set in a static block rather than as a constant.
 */
package app.res.ids;

public final class BoolIds {
    public static final int boolIdA;

    static {
        boolIdA = 2131820816;
    }
}
