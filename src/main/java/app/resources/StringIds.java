/*
 * Supplies fifty-four integer identifiers as public static fields with no methods; the static
 * initializer assigns them when the class loads, and other code reads them by name. Every value
 * shares upper sixteen bits 0x7f09 and the list rises strictly, so each field is distinct. The top
 * byte 0x7f keeps every value positive as a Java int.
 */
package app.resources;

/**
 * Abstract, so it cannot be instantiated; members are reached only through the class name.
 */
public abstract class StringIds {
	/**
	 * Not final: reads occur at run time, a reassignment affects every reader, and these values
	 * cannot label switch cases.
	 */
	public static int a = 0x7f090098;
	public static int b = 0x7f0900a3;
	public static int c = 0x7f0900a5;
	public static int d = 0x7f0900ae;
	public static int e = 0x7f0900c8;
	public static int f = 0x7f0900c9;
	public static int g = 0x7f090109;
	public static int h = 0x7f090125;
	public static int i = 0x7f090147;
	public static int j = 0x7f090148;
	public static int k = 0x7f090149;
	public static int l = 0x7f09014c;
	public static int m = 0x7f09014e;
	public static int n = 0x7f09014f;
	public static int o = 0x7f090151;
	public static int p = 0x7f090158;
	public static int q = 0x7f09015f;
	public static int r = 0x7f090161;
	public static int s = 0x7f090162;
	public static int t = 0x7f090163;
	public static int u = 0x7f090164;
	public static int v = 0x7f090166;
	public static int w = 0x7f090167;
	public static int x = 0x7f090168;
	public static int y = 0x7f090169;
	public static int z = 0x7f09016a;
	public static int A = 0x7f09016d;
	public static int B = 0x7f09016f;
	public static int C = 0x7f090170;
	public static int D = 0x7f090174;
	public static int E = 0x7f090176;
	public static int F = 0x7f09017a;
	public static int G = 0x7f09017d;
	public static int H = 0x7f09017e;
	public static int I = 0x7f09017f;
	public static int J = 0x7f090180;
	public static int K = 0x7f090181;
	public static int L = 0x7f090182;
	public static int M = 0x7f090183;
	public static int N = 0x7f090184;
	public static int O = 0x7f090186;
	public static int P = 0x7f0901ef;
	public static int Q = 0x7f0901fa;
	public static int R = 0x7f0901fb;
	public static int S = 0x7f090230;
	public static int T = 0x7f090231;
	public static int U = 0x7f090233;
	public static int V = 0x7f090234;
	public static int W = 0x7f090235;
	public static int X = 0x7f090236;
	public static int Y = 0x7f090237;
	public static int Z = 0x7f090238;
	/**
	 * Names wrap to a0 after Z while the values keep rising, from 0x7f090238 to 0x7f090250.
	 */
	public static int a0 = 0x7f090250;
	public static int b0 = 0x7f090258;
}
