/*
 * Describes one dashboard template resource: the URL its content comes from, plus a last-modified
 * date and resource bundle that are filled in through setters after construction. getContent opens
 * a new stream on every call, and the caller must close it.
 */
package com.ibm.team.dashboard.internal.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.ResourceBundle;

public class TemplateDescriptor {
    
    private URL url;
    private Date lastModified;
    private ResourceBundle resourceBundle;
    
    public TemplateDescriptor(URL url) {
        this.url = url;
    }
    
    public Date getLastModified() {
        return lastModified;
    }
    
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }
    
    public InputStream getContent() throws IOException {
        return this.url.openStream();
    }
    
    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }
    
    public void setResourceBundle(ResourceBundle resourceBundle) {
        this.resourceBundle = resourceBundle;
    }
}
