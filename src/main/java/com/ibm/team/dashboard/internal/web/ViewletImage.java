/*
 * Holds an image's bytes, content type and etag for ViewletImageServlet.
 */
package com.ibm.team.dashboard.internal.web;

public class ViewletImage {
	public byte[] content;
	public String contentType;
	public String etag;
	
	public ViewletImage(byte[] content, String contentType, String etag) {
		this.content = content;
		this.contentType = contentType;
		this.etag = etag;
	}
}
