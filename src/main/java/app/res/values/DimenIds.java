/*
 * One integer id, set once in a static block.
 */
package app.res.values;

public final class DimenIds {
    public static final int dimenId;

    static {
        dimenId = 2131165273;
    }
}
