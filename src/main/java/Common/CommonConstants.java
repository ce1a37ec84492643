/*
 * Shared constants; the line break is a single line feed.
 */
package Common;

public final class CommonConstants {

    public static final String NEW_LINE = "\n";
}
