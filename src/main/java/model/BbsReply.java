/*
 * Plain holder of a reply's fields: ids, author name, grade, sex, text, time and note type. Each
 * field is read and written through its own getter and setter, with no checks.
 */
package model;

/** A reply or note under a question. Note type 1 marks another user's note. */
public class BbsReply {
	private int id, userId, grade, sex, noteType;
	private String userName, content, time;

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getUserName() { return userName; }
	public void setUserName(String userName) { this.userName = userName; }
	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public int getGrade() { return grade; }
	public void setGrade(int grade) { this.grade = grade; }
	public int getSex() { return sex; }
	public void setSex(int sex) { this.sex = sex; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public int getNoteType() { return noteType; }
	public void setNoteType(int noteType) { this.noteType = noteType; }
}
