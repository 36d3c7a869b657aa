/*
 * Turns a pattern that uses '*' as a wildcard into a regex, quoting each literal run between
 * stars.
 */
package v.common.helper;

import java.util.regex.Pattern;

public final class FileUtil {

	/** '*' 匹配任意字符(包括'/'), 其他字符按原样匹配 */
	public static final String starStrToRegex(String str) {
		StringBuilder regex = new StringBuilder(str.length() + 16);
		int from = 0;
		for (int i; (i = str.indexOf('*', from)) != -1; from = i + 1) {
			regex.append(Pattern.quote(str.substring(from, i))).append(".*");
		}
		// For "a*b" this yields \Qa\E.*\Qb\E, and the final quote covers any text after the last
		// star.
		return regex.append(Pattern.quote(str.substring(from))).toString();
	}
}
