/*
 * Describes one byte range of a download, tied to its task by unique id and tracking where the
 * range starts, how long it is and how much of it has arrived.
 */
package com.inter.firesdklib.download.core;

public class DownloadTaskSegInfo {
	long id;
	String uniqueId;
	int segId;
	int offset;
	int segSize;
	int downloadSize;
	int state;

	public long getId() {
		return id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public int getSegId() {
		return segId;
	}

	public void setSegId(int segId) {
		this.segId = segId;
	}

	public int getOffset() {
		return offset;
	}

	public int getSegSize() {
		return segSize;
	}

	public int getDownloadSize() {
		return downloadSize;
	}

	public int getState() {
		return state;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setSegSize(int segSize) {
		this.segSize = segSize;
	}

	public void setDownloadSize(int downloadSize) {
		this.downloadSize = downloadSize;
	}

	public void setState(int state) {
		this.state = state;
	}

	/**
	 * Leaves id, downloadSize and state at their default of 0, so the new segment starts with no
	 * recorded progress and no stored id.
	 */
	public static DownloadTaskSegInfo createDownloadTaskSegInfo(String uniqueId, int segId, int offset, int segSize) {
		DownloadTaskSegInfo segInfo = new DownloadTaskSegInfo();
		segInfo.setUniqueId(uniqueId);
		segInfo.setSegId(segId);
		segInfo.setOffset(offset);
		segInfo.setSegSize(segSize);
		return segInfo;
	}
}
