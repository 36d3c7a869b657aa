package v.common.helper;

public final class NumberHelper {

	/** len 按 step 的整数倍向上取整 */
	public static final int cell(int len, int step) {
		// For example, cell(10, 4) = 12. step must be positive, and len + step - 1 must fit in an
		// int.
		return (len + step - 1) / step * step;
	}

	/** 满足 2^k >= n 的最小 k */
	public static final int ceilLog2(int n) {
		// For example, 5 gives 3 and 8 gives 3; any n <= 1 gives 0.
		return n > 1 ? 32 - Integer.numberOfLeadingZeros(n - 1) : 0;
	}

	/** 把 v 限制在 [min, max] 内 */
	public static final int camp(int v, int min, int max) {
		return v < min ? min : v > max ? max : v;
	}

	/** 以十六进制追加 v */
	public static final void to32Str(StringBuilder sb, int v) {
		sb.append(Integer.toHexString(v));
	}
}
