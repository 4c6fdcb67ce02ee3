/*
 * Single-method callback for an action, with no arguments or result.
 */
package com.melvalia.voice.task;

public interface IDBCallback {
	void onAction();
}
