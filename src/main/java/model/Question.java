package model;

/**
 * A question row of exam, zhenti or zhentimoni. The practice screens and the exam read the same
 * values under their own names: type = mode, rowId = id, questionId = quesId, and the answer
 * given (-1 = none) as myAnswer, userAnswer or selectedAnswer. answer is the right answer.
 */
public class Question {
	public int id, number, mode, chapter, quesId, linkId, answer, fav;
	public String modeName, topQuestion, question, explanation;
	public String optionA, optionB, optionC, optionD, optionE;
	/** The answer given, -1 while unanswered. */
	public int selectedAnswer = -1;
	/** Kept equal to selectedAnswer != -1 by the setters. */
	public boolean answered;
	public float score;
	public boolean locked;
	public String tableName;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getRowId() { return id; }
	public int getNumber() { return number; }
	public void setNumber(int number) { this.number = number; }
	public int getMode() { return mode; }
	public void setMode(int mode) { this.mode = mode; }
	public int getType() { return mode; }
	public void setModeName(String modeName) { this.modeName = modeName; }
	public String getModeName() { return modeName; }
	public void setChapter(int chapter) { this.chapter = chapter; }
	public int getQuesId() { return quesId; }
	public void setQuesId(int quesId) { this.quesId = quesId; }
	public int getQuestionId() { return quesId; }
	public int getLinkId() { return linkId; }
	public void setLinkId(int linkId) { this.linkId = linkId; }
	public void setTopQuestion(String topQuestion) { this.topQuestion = topQuestion; }
	public String getQuestion() { return question; }
	public void setQuestion(String question) { this.question = question; }
	public String getExplanation() { return explanation; }
	public void setExplanation(String explanation) { this.explanation = explanation; }
	public String getOptionA() { return optionA; }
	public void setOptionA(String s) { optionA = s; }
	public String getOptionB() { return optionB; }
	public void setOptionB(String s) { optionB = s; }
	public String getOptionC() { return optionC; }
	public void setOptionC(String s) { optionC = s; }
	public String getOptionD() { return optionD; }
	public void setOptionD(String s) { optionD = s; }
	public String getOptionE() { return optionE; }
	public void setOptionE(String s) { optionE = s; }
	public int getAnswer() { return answer; }
	public void setAnswer(int answer) { this.answer = answer; }
	public int getMyAnswer() { return selectedAnswer; }
	public void setMyAnswer(int myAnswer) {
		selectedAnswer = myAnswer;
		answered = myAnswer != -1;
	}
	public int getUserAnswer() { return selectedAnswer; }
	public void setUserAnswer(int userAnswer) { setMyAnswer(userAnswer); }
	public int getFav() { return fav; }
	public void setFav(int fav) { this.fav = fav; }
	public float getScore() { return score; }
	public void setScore(float score) { this.score = score; }
}
