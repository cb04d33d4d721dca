/*
 * Holds the mutable settings of one replayed request; every value has a getter and a setter, and
 * the header table is handed out directly so callers fill it in place.
 */
package LordaLin;

import java.io.OutputStream;
import java.util.Hashtable;

/**
 * What a replayed request runs with: the test file, the charset of its text, raw mode, the reader
 * buffer size, an optional stream for the response data, and the submitted URL and headers.
 */
public class ReplayContext {
	private String testFile;
	/**
	 * Defaults to UTF-8, the charset RequestSender uses to turn the response into text.
	 */
	private String charset = "UTF-8";
	private boolean rawMode;
	/**
	 * Zero until set.
	 */
	private int readerBufferSize;
	/**
	 * Null unless a stream is set.
	 */
	private OutputStream outputStream;
	private String requestUrl = "";
	/**
	 * A Hashtable, so a null header name or value makes put throw a NullPointerException.
	 */
	private final Hashtable<String, String> requestHeaders = new Hashtable<String, String>();

	public ReplayContext(String testFile) {
		this.testFile = testFile;
	}

	public String getTestFile() {
		return testFile;
	}

	public void setTestFile(String testFile) {
		this.testFile = testFile;
	}

	public String getCharset() {
		return charset;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isRawMode() {
		return rawMode;
	}

	public void setRawMode(boolean rawMode) {
		this.rawMode = rawMode;
	}

	public int getReaderBufferSize() {
		return readerBufferSize;
	}

	public void setReaderBufferSize(int readerBufferSize) {
		this.readerBufferSize = readerBufferSize;
	}

	public OutputStream getOutputStream() {
		return outputStream;
	}

	public void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	/** @return the submitted headers by name; callers add to it */
	public Hashtable<String, String> getRequestHeaders() {
		return requestHeaders;
	}
}
