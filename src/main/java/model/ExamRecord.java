package model;

/** A row of examresult3: the subject (its class column), score, time and answers. */
public class ExamRecord {
	private int subjectId;
	private float score;
	private String time, dateTime, data;

	public void setSubjectId(int subjectId) { this.subjectId = subjectId; }
	public int getSubjectId() { return subjectId; }
	public float getScore() { return score; }
	public void setScore(float score) { this.score = score; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public void setDateTime(String dateTime) { this.dateTime = dateTime; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
