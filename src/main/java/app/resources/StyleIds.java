/*
 * Holds three mutable static identifiers sharing upper sixteen bits 0x7f0a, rising from a to c.
 */
package app.resources;

public abstract class StyleIds {
	public static int a = 0x7f0a0002;
	public static int b = 0x7f0a002c;
	public static int c = 0x7f0a0038;
}
