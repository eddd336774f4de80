/*
 * Holds thirty-two public static integer identifiers with no methods, read by name from other
 * code. All share upper sixteen bits 0x7f11 and increase strictly in declaration order.
 */
package app.resources;

public abstract class MenuIds {
	/**
	 * Fields are not final: every read fetches the current value, any reassignment is seen by all
	 * readers, and none can label a switch case.
	 */
	public static int a = 0x7f110021;
	public static int b = 0x7f110022;
	public static int c = 0x7f110023;
	public static int d = 0x7f110051;
	public static int e = 0x7f110052;
	public static int f = 0x7f110053;
	public static int g = 0x7f110054;
	public static int h = 0x7f110070;
	public static int i = 0x7f110071;
	public static int j = 0x7f110085;
	public static int k = 0x7f110087;
	public static int l = 0x7f1100b1;
	public static int m = 0x7f1100bc;
	public static int n = 0x7f1100bd;
	public static int o = 0x7f1100be;
	public static int p = 0x7f1100bf;
	public static int q = 0x7f1100c0;
	public static int r = 0x7f1100c1;
	public static int s = 0x7f1100cc;
	public static int t = 0x7f1100cd;
	public static int u = 0x7f1100d2;
	public static int v = 0x7f1100d3;
	public static int w = 0x7f1100db;
	public static int x = 0x7f1100e2;
	public static int y = 0x7f1100e3;
	public static int z = 0x7f1100e4;
	/**
	 * Capital-letter names follow z here while the values keep rising, from 0x7f1100e4 to
	 * 0x7f1100e5.
	 */
	public static int A = 0x7f1100e5;
	public static int B = 0x7f1100e6;
	public static int C = 0x7f1100e7;
	public static int D = 0x7f1100e8;
	public static int E = 0x7f1100f9;
	public static int F = 0x7f11010a;
}
