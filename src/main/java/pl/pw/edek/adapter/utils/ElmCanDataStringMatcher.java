package pl.pw.edek.adapter.utils;

import java.util.regex.Pattern;

public class ElmCanDataStringMatcher {
	private static final Pattern pattern;

	static {
		// The whole string must be 2 to 618 hex digits, with no spaces; odd counts are accepted.
		pattern = Pattern.compile("\\A[0-9a-fA-F]{2,618}\\Z");
	}

	/**
	 * @param data
	 * @return True if the specified String matches the pattern;<br>
	 *         false otherwise
	 */
	public static boolean matches(String data) {
		if (data == null)
			return false;
		return pattern.matcher(data).matches();
	}

}
