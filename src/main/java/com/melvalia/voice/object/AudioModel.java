/*
 * Holds one audio recording's path, name, duration, date and a selection flag, and provides four
 * comparators for sorting lists of these by date or by name in either direction. The two name
 * comparators ignore case and, when names are equal, fall back to newest date first in both
 * directions.
 */
package com.melvalia.voice.object;

import java.util.Comparator;

public class AudioModel {
	private String aPath;
	private String aName;
	private long aDate;
	private long aDuration;
	private boolean checked = false;

	/**
	 * Orders by date, oldest first; Long.compareTo is used rather than subtracting, so large
	 * values cannot overflow the int result.
	 */
	public static Comparator<? super AudioModel> dateAscComparator = new Comparator<AudioModel>() {

		@Override
		public int compare(AudioModel fileOne, AudioModel fileTwo) {
			return Long.valueOf(fileOne.getaDate()).compareTo(fileTwo.getaDate());
		}

	};

	public static Comparator<? super AudioModel> dateDescComparator = new Comparator<AudioModel>() {

		@Override
		public int compare(AudioModel fileOne, AudioModel fileTwo) {
			return Long.valueOf(fileTwo.getaDate()).compareTo(fileOne.getaDate());
		}

	};

	public static Comparator<? super AudioModel> nameAscComparator = new Comparator<AudioModel>() {

		@Override
		public int compare(AudioModel fileOne, AudioModel fileTwo) {
			// The comparison is case-insensitive, so "apple" sorts before "Banana"; a null name
			// throws NullPointerException.
			if (fileOne.getaName().compareToIgnoreCase(fileTwo.getaName()) != 0) {
				return fileOne.getaName().compareToIgnoreCase(
						fileTwo.getaName());
			} else {
				// same name: newest first
				return Long.valueOf(fileTwo.getaDate()).compareTo(fileOne.getaDate());
			}
		}
	};

	public static Comparator<? super AudioModel> nameDescComparator = new Comparator<AudioModel>() {

		@Override
		public int compare(AudioModel fileOne, AudioModel fileTwo) {
			// The operands are swapped relative to the ascending comparator to reverse the order,
			// but the tie-break on date is the same newest-first one.
			if (fileTwo.getaName().compareToIgnoreCase(fileOne.getaName()) != 0) {
				return fileTwo.getaName().compareToIgnoreCase(
						fileOne.getaName());
			} else {
				// same name: newest first
				return Long.valueOf(fileTwo.getaDate()).compareTo(fileOne.getaDate());
			}
		}
	};

	public long getaDuration() {
		return aDuration;
	}

	public void setaDuration(long aDuration) {
		this.aDuration = aDuration;
	}

	public String getaPath() {
		return aPath;
	}

	public void setaPath(String aPath) {
		this.aPath = aPath;
	}

	public String getaName() {
		return aName;
	}

	public void setaName(String aName) {
		this.aName = aName;
	}

	public long getaDate() {
		return aDate;
	}

	public void setaDate(long aDate) {
		this.aDate = aDate;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public AudioModel() {
	};

	/**
	 * Note the parameter order: duration comes before date, unlike the field order.
	 */
	public AudioModel(String aPath, String aName, long aDuration, long aDate) {
		super();
		this.aPath = aPath;
		this.aName = aName;
		this.aDuration = aDuration;
		this.aDate = aDate;
	}
}
