/*
 * Three integer ids set in a static block. All three also appear in StyleableIds.attrsGroupK.
 */
package app.res.ids;

public final class MiscIds {
    public static final int miscIdA;
    public static final int miscIdB;
    public static final int miscIdC;

    static {
        miscIdA = 2130903128;
        miscIdB = 2130903653;
        miscIdC = 2130903668;
    }
}
