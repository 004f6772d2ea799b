package melvotra;

/**
 * Translation of user-visible text. The product ships English only, so the
 * text for the user's language is the text itself.
 */
public class Intl {
	public static String intl(String text) {
		return text;
	}
}
