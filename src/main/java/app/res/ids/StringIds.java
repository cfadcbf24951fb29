/*
 * Four consecutive integer ids, set in a static block so they are read at run time and not
 * inlined.
 */
package app.res.ids;

public final class StringIds {
    public static final int stringIdA;
    public static final int stringIdB;
    public static final int stringIdC;
    public static final int stringIdD;

    static {
        stringIdA = 2131689473;
        stringIdB = 2131689474;
        stringIdC = 2131689475;
        stringIdD = 2131689476;
    }
}
