/*
 * Holds thirty-one public static integer identifiers sharing upper sixteen bits 0x7f12. The static
 * initializer sets each one on first load, and the values rise strictly from a to E, so none
 * repeats.
 */
package app.resources;

public abstract class PluralIds {
	/**
	 * Not final, so no value is inlined by the compiler and each read sees the field's current
	 * contents. For example, a is 0x7f120147, which is 2131886407 in decimal.
	 */
	public static int a = 0x7f120147;
	public static int b = 0x7f120198;
	public static int c = 0x7f120202;
	public static int d = 0x7f120249;
	public static int e = 0x7f12024f;
	public static int f = 0x7f12028d;
	public static int g = 0x7f120295;
	public static int h = 0x7f1202a3;
	public static int i = 0x7f1203a1;
	public static int j = 0x7f1203a2;
	public static int k = 0x7f1203a3;
	public static int l = 0x7f1203a4;
	public static int m = 0x7f1203a5;
	public static int n = 0x7f1203aa;
	public static int o = 0x7f1203ab;
	public static int p = 0x7f1203bc;
	public static int q = 0x7f12041d;
	public static int r = 0x7f120452;
	public static int s = 0x7f120480;
	public static int t = 0x7f120481;
	public static int u = 0x7f120489;
	public static int v = 0x7f120497;
	public static int w = 0x7f1204a1;
	public static int x = 0x7f1204a2;
	public static int y = 0x7f1204a5;
	public static int z = 0x7f1204a9;
	public static int A = 0x7f1204aa;
	public static int B = 0x7f1204c2;
	public static int C = 0x7f1204ce;
	public static int D = 0x7f1204e5;
	public static int E = 0x7f1204ed;
}
