/*
 * Serves the dashboard configuration to the browser as a generated JavaScript module. provide
 * ignores the requested id and returns a new module resource on every call. The resource builds
 * its text on first use from ConfigurationRegistry.getConfiguration, keeps it in content, and uses
 * that one string both for the ETag and for the body it writes.
 */
package com.ibm.team.dashboard.internal.web;

import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.io.IOException;

import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

/**
 * <code>ResourceProvider</code> for dashboard configuration. This provides the
 * generated contents of the {@code DashboardConfiguration} module.
 */
public class DashboardConfigurationResourceProvider extends ResourceProvider {

    /**
     * Serves as the resource id, as the name passed to dojo.provide and as the global variable
     * that receives the configuration object.
     */
    private static final String MODULE_ID = "com.ibm.team.dashboard.web.ui.internal.DashboardConfiguration"; //$NON-NLS-1$
    
    /**
     * Provides raw resource
     * 
     * @see net.galbenia.ajax.model.ResourceProvider#provide(java.lang.String)
     */
    @Override
    public Resource provide(String id) {
        // A fresh instance per call, so the cached content lasts only as long as the returned
        // resource does.
        return new DashboardConfigurationModule();
    }

    private static class DashboardConfigurationModule extends Resource {

        String content;
        
        public DashboardConfigurationModule() {
            super(JavaScriptResource.TYPE, MODULE_ID);
        }
        
        String getContent() {
            // Built once per instance; later calls return the cached string and do not read the
            // extension registry again.
            if(content == null) {
                
                DashboardConfiguration config = ConfigurationRegistry.getConfiguration();

                JSONObject configObj = new JSONObject();
                
                JSONObject hrefsObj = new JSONObject();
                hrefsObj.putAll(config.hrefs);   
                configObj.put("hrefs",hrefsObj);
                
                JSONArray projectDetailsArray = new JSONArray();
                projectDetailsArray.addAll(config.projectDetails);    
                configObj.put("projectDetails",projectDetailsArray);
                
                JSONArray teamDetailsArray = new JSONArray();
                teamDetailsArray.addAll(config.teamDetails);    
                configObj.put("teamDetails",teamDetailsArray);

                // now compose content with the same preamble as dojo loader would emit
                StringBuilder buf = new StringBuilder(500);
                // The output takes the form dojo.provide("<id>"); then
                // <id>={"hrefs":{...},"projectDetails":[...],"teamDetails":[...]}; with the widget
                // lists kept in their configured order.
                buf.append("dojo.provide(\"").append(MODULE_ID).append("\");\n");
                buf.append(MODULE_ID).append("=");
                buf.append(configObj.toString());
                buf.append(';');
                
                content = buf.toString();
            }
            return content;
        }
        
        /**
         * @see net.galbenia.ajax.model.Resource#getState(net.galbenia.ajax.model.RenderContext, net.galbenia.ajax.model.Resource.State)
         */
        @Override
        public void getState(RenderContext context, State state) {
            // The tag comes from String.hashCode of the full text, so identical configuration text
            // always yields the same tag.
            state.mergeETag(getContent().hashCode(), -1);
        }
        
        /**
         * @see net.galbenia.ajax.model.Resource#internalIsDynamic()
         */
        @Override
        protected boolean internalIsDynamic() {
            // Not marked dynamic; the text does not change for the lifetime of this instance.
            return false;
        }
        
        /**
         * @see net.galbenia.ajax.model.Resource#write(java.lang.Appendable, net.galbenia.ajax.model.RenderContext)
         */
        @Override
        public void write(Appendable output, RenderContext context) throws IOException {
            output.append(getContent());
        }
    }
}
