/*
 * Supplies sixty-two integer identifiers as public static fields that other code reads by class
 * and field name. There are no methods, so the only behaviour is the static initializer assigning
 * each value once when the class is first loaded. Every value shares the upper sixteen bits
 * 0x7f04, and the values rise strictly in declaration order, so no two fields are equal.
 */
package app.resources;

/**
 * Being abstract, the class cannot be created with new; every member is static, so reading a value
 * needs no instance.
 */
public abstract class AttrIds {
	/**
	 * The fields are not final, so they are not compile-time constants: each read loads the
	 * current value at run time, any assignment changes it for every reader, and none can serve as
	 * a switch case label. For example, a holds 0x7f04003e, which is 2130968638 in decimal.
	 */
	public static int a = 0x7f04003e;
	public static int b = 0x7f040066;
	public static int c = 0x7f04008c;
	public static int d = 0x7f04008e;
	public static int e = 0x7f04008f;
	public static int f = 0x7f0400e5;
	public static int g = 0x7f040108;
	public static int h = 0x7f040109;
	public static int i = 0x7f04010a;
	public static int j = 0x7f04010b;
	public static int k = 0x7f04011d;
	public static int l = 0x7f040125;
	public static int m = 0x7f040128;
	public static int n = 0x7f04012a;
	public static int o = 0x7f040138;
	public static int p = 0x7f04013a;
	public static int q = 0x7f04013b;
	public static int r = 0x7f04013f;
	public static int s = 0x7f040141;
	public static int t = 0x7f040182;
	public static int u = 0x7f0401d3;
	public static int v = 0x7f0401d4;
	public static int w = 0x7f0401d5;
	public static int x = 0x7f040236;
	public static int y = 0x7f0402a2;
	public static int z = 0x7f0402a3;
	public static int A = 0x7f0402b3;
	public static int B = 0x7f040343;
	public static int C = 0x7f040344;
	public static int D = 0x7f040352;
	public static int E = 0x7f04035a;
	public static int F = 0x7f04035d;
	public static int G = 0x7f040367;
	public static int H = 0x7f04036e;
	public static int I = 0x7f040385;
	public static int J = 0x7f040393;
	public static int K = 0x7f040396;
	public static int L = 0x7f040397;
	public static int M = 0x7f040399;
	public static int N = 0x7f04039b;
	public static int O = 0x7f04039c;
	public static int P = 0x7f04039d;
	public static int Q = 0x7f0403a1;
	public static int R = 0x7f0403a2;
	public static int S = 0x7f0403a3;
	public static int T = 0x7f0403a5;
	public static int U = 0x7f0403a6;
	public static int V = 0x7f0403a9;
	public static int W = 0x7f0403b9;
	public static int X = 0x7f0403ca;
	public static int Y = 0x7f040448;
	public static int Z = 0x7f040453;
	public static int a0 = 0x7f040476;
	public static int b0 = 0x7f040498;
	public static int c0 = 0x7f040499;
	public static int d0 = 0x7f04049b;
	public static int e0 = 0x7f04049c;
	public static int f0 = 0x7f04049d;
	public static int g0 = 0x7f04049e;
	public static int h0 = 0x7f040503;
	public static int i0 = 0x7f040525;
	public static int j0 = 0x7f0405a8;
}
