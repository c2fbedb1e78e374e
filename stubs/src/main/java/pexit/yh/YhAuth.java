package pexit.yh;

/**
 * Stand-in for the seed transform of the YMSG v11 login answer, which can't be had: the client
 * and the server apply the same transform to the seed, and only the stand-in server
 * ymsg.YmsgServer applies this one, so a login with it works against that server alone.
 */
public class YhAuth {
	/**
	 * Runs range rounds of an xorshift step, each mixing in the work counter and the round
	 * number, weighted by j.
	 */
	public static int shuffle(int seed, int range, int j, int work) {
		int x = seed;
		for (int n = 0; n < range; n++) {
			x ^= x << 13; x ^= x >>> 17; x ^= x << 5;
			x += (work ^ n) * (2 * j + 1);
		}
		return x;
	}
}
