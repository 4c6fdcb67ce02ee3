/*
 * Groups integer codes that name dialogs; each of the four values is distinct.
 */
package com.melvalia.voice.task;

public interface IDBConstantURL {
	//Dialog
	public static final int DIALOG_LOSE_CONNECTION = 0x01;
	public static final int DIALOG_EMPTY = 0x02;
	public static final int DIALOG_QUIT_APPLICATION = 0x08;
	public static final int DIALOG_SEVER_ERROR = 0x13;
}
