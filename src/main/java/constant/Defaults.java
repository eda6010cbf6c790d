/*
 * Holds a single shared integer constant whose value is zero.
 */
package constant;

public class Defaults {
    public static final int defaultCode = 0;
}
