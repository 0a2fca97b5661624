package model;

/**
 * A row of a chapter, paper, drill, favourite or search list. Its title is also read as the
 * question, its id as the class id, and its question count as num, size or count.
 */
public class Chapter {
	private String title, table;
	private int id, num;

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getQuestion() { return title; }
	public void setQuestion(String question) { this.title = question; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public int getClassId() { return id; }
	public void setClassId(int classId) { this.id = classId; }
	public void setNum(int num) { this.num = num; }
	public int getQuestionCount() { return num; }
	public int getSize() { return num; }
	public void setSize(int size) { this.num = size; }
	public void setCount(int count) { this.num = count; }
	public String getTable() { return table; }
	public void setTable(String table) { this.table = table; }
}
