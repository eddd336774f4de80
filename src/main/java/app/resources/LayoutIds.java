/*
 * Holds twenty-one public static integer identifiers, assigned once by the static initializer and
 * read by name. All share upper sixteen bits 0x7f0c and rise strictly from a to u.
 */
package app.resources;

public abstract class LayoutIds {
	/**
	 * Not final, so reads happen at run time and the value cannot be a switch case label.
	 */
	public static int a = 0x7f0c0022;
	public static int b = 0x7f0c002e;
	public static int c = 0x7f0c002f;
	public static int d = 0x7f0c0030;
	public static int e = 0x7f0c003a;
	public static int f = 0x7f0c003b;
	public static int g = 0x7f0c0042;
	public static int h = 0x7f0c0043;
	public static int i = 0x7f0c0044;
	public static int j = 0x7f0c0046;
	public static int k = 0x7f0c0047;
	public static int l = 0x7f0c0048;
	public static int m = 0x7f0c0051;
	public static int n = 0x7f0c0052;
	public static int o = 0x7f0c0053;
	public static int p = 0x7f0c0055;
	public static int q = 0x7f0c0057;
	public static int r = 0x7f0c005a;
	public static int s = 0x7f0c005b;
	public static int t = 0x7f0c0060;
	public static int u = 0x7f0c0061;
}
