/*
 * Holds four mutable static identifiers with consecutive values, 0x7f020024 through 0x7f020027.
 */
package app.resources;

public abstract class DrawableIds {
	public static int a = 0x7f020024;
	public static int b = 0x7f020025;
	public static int c = 0x7f020026;
	public static int d = 0x7f020027;
}
