/*
 * Holds a single static method that does nothing.
 */
package invoke.kitty.ktindy.internal;

public class Nothingness {
	public static void doNothing() {}
}
