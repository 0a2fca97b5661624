package model;

/** A row of examresult3: the subject (class type, read as table id), score, time and answers. */
public class ExamRecord {
	private int classType;
	private float score;
	private String time, dateTime, data;

	public void setClassType(int classType) { this.classType = classType; }
	public int getTableId() { return classType; }
	public float getScore() { return score; }
	public void setScore(float score) { this.score = score; }
	public String getTime() { return time; }
	public void setTime(String time) { this.time = time; }
	public void setDateTime(String dateTime) { this.dateTime = dateTime; }
	public String getData() { return data; }
	public void setData(String data) { this.data = data; }
}
