/*
 * Plain mutable holder for one task record, with every value kept as a String and no logic beyond
 * getters and setters. Its field names match columns of the WFC_TASK table that DwWeb queries,
 * such as ID, PROCESSINSTID and TARGET. Nothing here validates or converts values, so nulls and
 * arbitrary text pass through unchanged.
 */
package com.jalmevik.user.apps.app202204289271.pojo;

public class TaskPojo {

	private String ID;
	private String PROCESSINSTID;
	private String PROCESSDEFID;
	private String TASKTITLE;
	private String OWNER;
	private String TARGET;
	/**
	 * BEGINTIME and READTIME stay raw strings; no date parsing or format check happens in this
	 * class.
	 */
	private String BEGINTIME;
	private String READTIME;

	public String getID() {
		return ID;
	}

	public void setID(String iD) {
		ID = iD;
	}

	public String getPROCESSINSTID() {
		return PROCESSINSTID;
	}

	public void setPROCESSINSTID(String pROCESSINSTID) {
		PROCESSINSTID = pROCESSINSTID;
	}

	public String getPROCESSDEFID() {
		return PROCESSDEFID;
	}

	public void setPROCESSDEFID(String pROCESSDEFID) {
		PROCESSDEFID = pROCESSDEFID;
	}

	public String getTASKTITLE() {
		return TASKTITLE;
	}

	public void setTASKTITLE(String tASKTITLE) {
		TASKTITLE = tASKTITLE;
	}

	public String getOWNER() {
		return OWNER;
	}

	public void setOWNER(String oWNER) {
		OWNER = oWNER;
	}

	public String getTARGET() {
		return TARGET;
	}

	public void setTARGET(String tARGET) {
		TARGET = tARGET;
	}

	public String getBEGINTIME() {
		return BEGINTIME;
	}

	public void setBEGINTIME(String bEGINTIME) {
		BEGINTIME = bEGINTIME;
	}

	public String getREADTIME() {
		return READTIME;
	}

	public void setREADTIME(String rEADTIME) {
		READTIME = rEADTIME;
	}

}
