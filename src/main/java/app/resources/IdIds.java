/*
 * Holds ten mutable static integer identifiers sharing upper sixteen bits 0x7f08, rising from a
 * (0x7f0800a9) to j (0x7f080101).
 */
package app.resources;

public abstract class IdIds {
	public static int a = 0x7f0800a9;
	public static int b = 0x7f0800d3;
	public static int c = 0x7f0800d5;
	public static int d = 0x7f0800dd;
	public static int e = 0x7f0800de;
	public static int f = 0x7f0800df;
	public static int g = 0x7f0800e8;
	public static int h = 0x7f0800eb;
	public static int i = 0x7f0800f1;
	public static int j = 0x7f080101;
}
