package com.inter.firesdklib.log;

/**
 * One stat record; StatService formats it into its stat key.
 */
public class LogBean {

	/**
	 * Filled field by field; nothing here checks or defaults the values.
	 */
	public LogType type;

	public int gp;

	public String action;

	public String a1;

	public String a2;

	public String a3;
}
