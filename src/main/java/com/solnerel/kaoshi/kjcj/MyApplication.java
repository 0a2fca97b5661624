/*
 * Keeps a list of activities registered with addActivity so finishAll can call finish on each one;
 * getInstance creates a new object with new when the static field is null.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.app.Application;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {

	public static MyApplication instance;

	public static MyApplication getInstance() {
		if (instance == null) {
			instance = new MyApplication();
		}
		return instance;
	}

	public List<Activity> activities = new LinkedList<>();

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void finishAll() {
		for (Activity activity : activities) {
			activity.finish();
		}
	}

}
