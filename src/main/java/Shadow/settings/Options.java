/*
 * Groups fixed integer and boolean settings as public static final fields, which other code reads
 * directly without creating an instance.
 */
package Shadow.settings;

/** Compile-time configuration constants. */
public class Options {
    public static final int ifLimit = 2;

    public static final boolean intEnabled = true;

    public static final int forSize = 24;

    public static final int doSize = 16;

    public static final boolean tryEnabled = false;

    public static final boolean defaultEnabled = false;

    public static final int byteOffset = 0;

    public static final int newMode = 0;
}
