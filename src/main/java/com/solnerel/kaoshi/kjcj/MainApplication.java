/*
 * Holds a question list for the whole process through getSubjects and setSubjects; it is null
 * until setSubjects is called.
 */
package com.solnerel.kaoshi.kjcj;

import android.annotation.SuppressLint;
import android.app.Application;

import java.util.List;

import model.Question;

@SuppressLint("NewApi")
public class MainApplication extends Application {
	
	
	public List<Question> subjects = null;
	
	public List<Question> getSubjects() {
		return subjects ;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
	}
	
	public void setSubjects(List<Question> subjects) {
		this.subjects= subjects ;
	}	
	
}
