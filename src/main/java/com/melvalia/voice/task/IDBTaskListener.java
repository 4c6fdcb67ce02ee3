/*
 * Callbacks DBTask invokes at its pre-execute, background and post-execute stages.
 */
package com.melvalia.voice.task;

public interface IDBTaskListener {

	public void onPreExcute();
	public void onPostExcute();
	public void onDoInBackground();
}
