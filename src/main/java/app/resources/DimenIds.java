/*
 * Provides seventy-five integer identifiers as public static fields with no methods. The static
 * initializer assigns the values on first class load, and other code reads them by name. All share
 * the upper sixteen bits 0x7f07 and increase strictly down the list, so no two fields hold the
 * same value.
 */
package app.resources;

/**
 * Abstract, and with nothing but static fields, so the class is used only through its name and
 * never through an instance.
 */
public abstract class DimenIds {
	/**
	 * Not final, so each read fetches the field at run time instead of a value folded in by the
	 * compiler, and reassigning one changes what every later reader sees. For the same reason,
	 * these fields cannot serve as switch case labels.
	 */
	public static int a = 0x7f07005f;
	public static int b = 0x7f070060;
	public static int c = 0x7f070061;
	public static int d = 0x7f070062;
	public static int e = 0x7f070063;
	public static int f = 0x7f070068;
	public static int g = 0x7f070069;
	public static int h = 0x7f07006b;
	public static int i = 0x7f07006d;
	public static int j = 0x7f070070;
	public static int k = 0x7f070074;
	public static int l = 0x7f070075;
	public static int m = 0x7f07007a;
	public static int n = 0x7f070089;
	public static int o = 0x7f07008a;
	public static int p = 0x7f070090;
	public static int q = 0x7f0700b2;
	public static int r = 0x7f0700b3;
	public static int s = 0x7f0700b6;
	public static int t = 0x7f0700b7;
	public static int u = 0x7f0700b8;
	public static int v = 0x7f0700bb;
	public static int w = 0x7f0700bf;
	public static int x = 0x7f0700c1;
	public static int y = 0x7f0700f4;
	public static int z = 0x7f0700f6;
	/**
	 * After z the names continue with capitals A to Z and then a0 onward, yet the values keep
	 * rising: z is 0x7f0700f6 and A is 0x7f0700f8.
	 */
	public static int A = 0x7f0700f8;
	public static int B = 0x7f0700f9;
	public static int C = 0x7f0701c7;
	public static int D = 0x7f07027d;
	public static int E = 0x7f070284;
	public static int F = 0x7f070287;
	public static int G = 0x7f07030d;
	public static int H = 0x7f07030e;
	public static int I = 0x7f07030f;
	public static int J = 0x7f070315;
	public static int K = 0x7f070318;
	public static int L = 0x7f07031d;
	public static int M = 0x7f07031e;
	public static int N = 0x7f07031f;
	public static int O = 0x7f070320;
	public static int P = 0x7f070321;
	public static int Q = 0x7f070322;
	public static int R = 0x7f070323;
	public static int S = 0x7f070324;
	public static int T = 0x7f070325;
	public static int U = 0x7f070326;
	public static int V = 0x7f07032b;
	public static int W = 0x7f07032c;
	public static int X = 0x7f070332;
	public static int Y = 0x7f070333;
	public static int Z = 0x7f070335;
	public static int a0 = 0x7f07035b;
	public static int b0 = 0x7f07035c;
	public static int c0 = 0x7f07035e;
	public static int d0 = 0x7f070362;
	public static int e0 = 0x7f070363;
	public static int f0 = 0x7f070364;
	public static int g0 = 0x7f070370;
	public static int h0 = 0x7f070371;
	public static int i0 = 0x7f070372;
	public static int j0 = 0x7f070373;
	public static int k0 = 0x7f070374;
	public static int l0 = 0x7f070389;
	public static int m0 = 0x7f07038b;
	public static int n0 = 0x7f07039d;
	public static int o0 = 0x7f0703a8;
	public static int p0 = 0x7f0703a9;
	public static int q0 = 0x7f0703aa;
	public static int r0 = 0x7f0703ca;
	public static int s0 = 0x7f0703d7;
	public static int t0 = 0x7f0703e4;
	public static int u0 = 0x7f0703e5;
	public static int v0 = 0x7f0703e6;
	public static int w0 = 0x7f0703e7;
}
