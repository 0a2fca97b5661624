package model;

/**
 * Applied to option B before it is shown. How the stored text may be transformed is not known
 * here and is not decoded: the text is returned as given (the sample data stores it plainly).
 */
public class AnswerFormatter {
	public String format(String text) {
		return text;
	}
}
