/*
 * Four string resource ids as constants; they are consecutive integers.
 */
package app.ids;

public final class StringIds {

    public static final int stringIdOne = 2131689472;
    public static final int stringIdTwo = 2131689473;
    public static final int stringIdThree = 2131689474;
    public static final int stringIdFour = 2131689475;
}
