/*
 * Fixed set of log types, each with the string that is put at the front of its log content;
 * getTypeByValue finds a type by that string ignoring case and returns null when none matches.
 */
package com.inter.firesdklib.log;

/**
 * 日志相关常量
 */
public enum LogType {

	TYPE_ACTIVATION("sdk1"),
	
	TYPE_OPERATION ("sdk2"),
	
	TYPE_SILENT_DOWNLOAD ("sdkSilentDownload"),
	
	TYPE_SETSHORTCUT ("sdk4"),
	
	TYPE_CRASH ("sdkCrash");

	private String mValue;

	private LogType(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}

	public static LogType getTypeByValue(String value) {
		for (LogType type : values()) {
			if (value.equalsIgnoreCase(type.getValue())) {
				return type;
			}
		}

		return null;
	}
}
