/*
 * Holds ten mutable static integer identifiers, all sharing upper sixteen bits 0x7f06 and rising
 * from a (0x7f06005a) to j (0x7f0603a7).
 */
package app.resources;

public abstract class ColorIds {
	public static int a = 0x7f06005a;
	public static int b = 0x7f06005e;
	public static int c = 0x7f06005f;
	public static int d = 0x7f060060;
	public static int e = 0x7f060061;
	public static int f = 0x7f06036f;
	public static int g = 0x7f060388;
	public static int h = 0x7f0603a3;
	public static int i = 0x7f0603a4;
	public static int j = 0x7f0603a7;
}
