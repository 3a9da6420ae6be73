/*
 * Holds one attachment's file name, size, content type and content, all as strings that are set
 * once in the constructor and only read afterwards.
 */
package com.fenneren.lintascare.class_object;

public class Attach {
	private String filename;
	private String size;
	private String contentType;
	private String content;
 
	public Attach(String aFilename, String aSize, String aContentType, String aContent){
	    this.filename = aFilename;
	    this.size = aSize;
	    this.contentType = aContentType;
	    this.content = aContent;
	}
	public String getFilename() {
		return filename;
	}
	public String getSize() {
		return size;
	}
	public String getContentType() {
		return contentType;
	}
	public String getContent() {
		return content;
	}

	@Override
	public String toString() {
		// The content is printed in full, so large attachments produce long strings.
		return "Attach [Filename=" + filename + ", Size=" + size + ", Type="
				+ contentType + ", Content=" + content + "]";
	}
}
