/*
 * Holds a viewlet definition's content and its etag for ViewletDefinitionServlet.
 */
package com.ibm.team.dashboard.internal.web;

public class ViewletDefinition {
	public String content;
	public String etag;
	
	public ViewletDefinition(String content, String etag) {
		this.content = content;
		this.etag = etag;
	}
}
