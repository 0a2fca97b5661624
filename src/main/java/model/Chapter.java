package model;

/** A row of a chapter, paper, drill, favourite or search list: title, id, question count, table. */
public class Chapter {
	private String title, table;
	private int id, questionCount;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getQuestionCount() { return questionCount; }
	public void setQuestionCount(int questionCount) { this.questionCount = questionCount; }
	public String getTable() { return table; }
	public void setTable(String table) { this.table = table; }
}
