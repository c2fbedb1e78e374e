package pexit.yh;

/**
 * The seed transform of the YMSG v11 login answer. The client and the server apply the same
 * transform to the seed, so only its being the same on both sides matters.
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
