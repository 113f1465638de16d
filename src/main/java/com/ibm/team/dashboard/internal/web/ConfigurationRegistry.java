package com.ibm.team.dashboard.internal.web;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;

/*
 * This class reads the Dashboard Configuration Extension Point
 * 
 * Extension Point: com.ibm.team.dashboard.common.configuration
 *      is used for controlling the behavior of Dashboard User Interface.
 *      
 * Childs:
 *     hrefs: children must be one or multiple
 *       allProjects: is the deep link for the page containing all projects.
 *          default value:  /web
 *       allProjectDashboards: is the deep link for the page lists all Project Dashboard of specific project.
 *          default value:  /web/projects/${projectName}#action=com.ibm.team.dashboard.viewAllDashboards
 *       projectDashboard: is the deep link to Project Dashboard. 
 *          default value:  /web/projects/${projectName}#action=com.ibm.team.dashboard.viewDashboard
 *       teamDashboard: is the deep link to Team Dashboard.
 *          default value:  /web/projects/${projectName}#action=com.ibm.team.dashboard.viewDashboard&team=${team}
 *       
 *     projectDashboard: 
 *       details: 
 *         section: widget (attribute)is to control the contents of Project Dashboard Details 
 *        
 *     teamDashboard:
 *       details:
 *         section: widget (attribute)is to control the contents of Team Dashboard Details    
 *  
 * The following is the example using extension point.
 * 
 *   <extension
         id="configuration12"
         name="configuration"
         point="com.ibm.team.dashboard.common.configuration">
      <configuration>
         <hrefs allProjects="/web" allProjectDashboards="/web/projects/${projectName}#action=com.ibm.team.dashboard.viewAllDashboards" projectDashboard="/web/projects/${projectName}#action=com.ibm.team.dashboard.viewDashboard" teamDashboard="/web/projects/${projectName}#action=com.ibm.team.dashboard.viewDashboard&team=${team}"/>
         <projectDashboard>
            <details>
               <section widget="com.ibm.team.dashboard.web.TeamsWidget"/>
               <section widget="com.ibm.team.dashboard.web.PeopleWidget"/>
            </details>
         </projectDashboard>
         <teamDashboard>
            <details>
               <section widget="com.ibm.team.dashboard.web.PeopleWidget"/>
            </details>
         </teamDashboard>
      </configuration>
   </extension>
 * 
 */
public final class ConfigurationRegistry {
    
    private static final Log LOG = LogFactory.getLog(ConfigurationRegistry.class);
    
    private static final String ATTRIBUTE_ALL_PROJECTS = "allProjects";              //$NON-NLS-1$
    private static final String ATTRIBUTE_ALL_PROJECT_DASHBOARDS = "allProjectDashboards";  //$NON-NLS-1$
    private static final String ATTRIBUTE_PROJECT_DASHBOARD = "projectDashboard";    //$NON-NLS-1$
    private static final String ATTRIBUTE_TEAM_DASHBOARD = "teamDashboard";          //$NON-NLS-1$
    private static final String ATTRIBUTE_WIDGET = "widget";                         //$NON-NLS-1$

    private static final String EXTENSION_POINT = "com.ibm.team.dashboard.common.configuration"; //$NON-NLS-1$

    private static final String ELEMENT_CONFIGURATION = "configuration";             //$NON-NLS-1$
    private static final String ELEMENT_DETAILS = "details";                         //$NON-NLS-1$
    private static final String ELEMENT_HREFS = "hrefs";                             //$NON-NLS-1$
    private static final String ELEMENT_PROJECT_DASHBOARD = "projectDashboard";      //$NON-NLS-1$
    private static final String ELEMENT_SECTION = "section";                         //$NON-NLS-1$
    private static final String ELEMENT_TEAM_DASHBOARD = "teamDashboard";            //$NON-NLS-1$

    /**
     * Returns the {@link DashboardConfiguration} read from the first contribution,
     * or the defaults if there is none.
     */
    public static final DashboardConfiguration getConfiguration() {
        
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        IConfigurationElement[] elems = registry.getConfigurationElementsFor(EXTENSION_POINT);
        
        DashboardConfiguration config = new DashboardConfiguration();

        if (elems.length > 0) {
            if (elems.length > 1) {
                LOG.error("Multiple contributions are not allowed for extension point \""+EXTENSION_POINT+"\"");
            }
            IConfigurationElement elem = elems[0];

            if (elem.getName().equals(ELEMENT_CONFIGURATION)) {

                IConfigurationElement[] children = elem.getChildren(ELEMENT_HREFS);
                if (children.length > 0) {
                    IConfigurationElement hrefs = children[0];
                    
                    String allProjectsHref = hrefs.getAttribute(ATTRIBUTE_ALL_PROJECTS);
                    if (allProjectsHref != null) {
                        config.hrefs.put(DashboardConfiguration.ALL_PROJECTS_HREF, allProjectsHref);
                    }
                    
                    String allProjectDashboards = hrefs.getAttribute(ATTRIBUTE_ALL_PROJECT_DASHBOARDS);
                    if (allProjectDashboards != null) {
                        config.hrefs.put(DashboardConfiguration.ALL_PROJECT_DASHBOARDS_HREF, allProjectDashboards);
                    }
                    
                    String projectDashboard = hrefs.getAttribute(ATTRIBUTE_PROJECT_DASHBOARD);
                    if (projectDashboard != null) {
                        config.hrefs.put(DashboardConfiguration.PROJECT_DASHBOARD_HREF, projectDashboard);
                    }
                    
                    String teamDashboard = hrefs.getAttribute(ATTRIBUTE_TEAM_DASHBOARD);
                    if (teamDashboard != null) {
                        config.hrefs.put(DashboardConfiguration.TEAM_DASHBOARD_HREF, teamDashboard);
                    }
                }

                children = elem.getChildren(ELEMENT_PROJECT_DASHBOARD);
                if (children.length > 0) {
                    readDetails(children[0], config.projectDetails);
                }
                
                children = elem.getChildren(ELEMENT_TEAM_DASHBOARD);
                if (children.length > 0) {
                    readDetails(children[0], config.teamDetails);
                }
            }
        }
        
        return config;
    }
    
    /**
     * read section/details extension from config extension point
     * @param elem         dashboard element of the configuration extension point
     * @param detailsList  list to be filled with details widgets
     */
    private static void readDetails(IConfigurationElement elem, List<String> detailsList) {
        
        IConfigurationElement[] children = elem.getChildren(ELEMENT_DETAILS);
        if (children.length > 0) {
            
            children = children[0].getChildren(ELEMENT_SECTION);
            for (IConfigurationElement child : children) {
                String widget = child.getAttribute(ATTRIBUTE_WIDGET);
                if (widget != null) {
                    detailsList.add(widget);
                }
            }
        }
    }
    
}
