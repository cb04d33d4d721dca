/*
 * Holds one part's fixed structure fields and a mutable data slot that is filled after the part is
 * downloaded or saved.
 */
package LordaLin;

/**
 * One part of a message's structure; data holds its downloaded content or where it was saved.
 */
public class PartInfo {
	public final String id;
	public final long size;
	public final String contentType;
	public final String disposition;
	public final String fileName;
	/**
	 * Null until set; it can be written directly or through setData.
	 */
	public String data;

	public PartInfo(String id, long size, String contentType, String disposition, String fileName) {
		this.id = id;
		this.size = size;
		this.contentType = contentType;
		this.disposition = disposition;
		this.fileName = fileName;
	}

	public void setData(String data) {
		this.data = data;
	}
}
