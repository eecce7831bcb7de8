public class Functions {

	public static boolean isURL(String input) {

		if (!input.startsWith("http:") && !input.startsWith("https:")) {
			return false;
		}

		return true;
	}

	public static void visitURL(String url) {
		try {
			Login.main.platformRequest(url);
		} catch (Exception e) {
		}
	}

	public static String clean(String text) {
		String output = replace(text, "\n", " ");

		return output;
	}

	public static String replace(String str, String pattern, String replace) {
		if (str == null)
			return str;
		if (pattern == null)
			return str;
		if (replace == null)
			replace = "";

		int s = 0;
		int e = 0;
		StringBuffer result = new StringBuffer();

		// Matches are found left to right without overlap: replacing "aa" with "b" in "aaa" gives
		// "ba".
		while ((e = str.indexOf(pattern, s)) >= 0) {
			result.append(str.substring(s, e));
			result.append(replace);
			s = e + pattern.length();
		}
		result.append(str.substring(s));
		return result.toString();
	}
	
}
