/*
 * Joins string lists with a separator and maps Polish accented letters to plain ASCII letters.
 */
package pl.pw.edek;

import java.util.List;

public class StringUtils {

	/**
	 * A single element is returned as is; an empty list throws IndexOutOfBoundsException at
	 * get(0).
	 */
	public static String join(List<String> list, String separator) {
		if (list.size() == 1)
			return list.get(0);

		StringBuilder builder = new StringBuilder(list.size() * 2);
		builder.append(list.get(0));

		for (int i = 1; i < list.size(); i++) {
			builder.append(separator);
			builder.append(list.get(i));
		}
		return builder.toString();
	}

	public static String replaceDiacratics(String text) {
		if (text == null)
			return null;

		// Each uppercase and lowercase Polish letter maps to its base letter, e.g. "Łódź" becomes
		// "Lodz"; other characters stay unchanged.
		return text.replaceAll("Ą", "A").replaceAll("Ę", "E").replaceAll("Ł", "L").replaceAll("Ż", "Z")
				.replaceAll("Ź", "Z").replaceAll("Ó", "O").replaceAll("Ń", "N").replaceAll("Ś", "S")
				.replaceAll("Ć", "C").replaceAll("ą", "a").replaceAll("ę", "e").replaceAll("ł", "l")
				.replaceAll("ż", "z").replaceAll("ź", "z").replaceAll("ó", "o").replaceAll("ń", "n")
				.replaceAll("ś", "s").replaceAll("ć", "c");
	}
}
