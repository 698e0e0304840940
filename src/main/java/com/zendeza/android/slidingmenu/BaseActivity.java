/*
 * Sends pause and resume to every listener in one static, process-wide list whenever any subclass
 * activity pauses or resumes. Listeners register by adding themselves to mListeners directly and
 * are called in insertion order.
 */
package com.zendeza.android.slidingmenu;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity{
	
	public static interface PauseResumeListener{
		public void activityOnPause();
		public void activityOnResume();
	}
	
	public static ArrayList<PauseResumeListener> mListeners = new ArrayList<PauseResumeListener>();

	@Override
	protected void onResume(){
		super.onResume();
		if(mListeners.size() > 0)
			for(PauseResumeListener l : mListeners){
				l.activityOnResume();
			}
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		if(mListeners.size() > 0)
			for(PauseResumeListener l : mListeners){
				l.activityOnPause();
			}
	}
}
