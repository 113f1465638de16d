/*
 * Holds the dashboard UI configuration: four link templates in a map keyed by name, and two
 * ordered lists of widget ids for project and team details. The constructor seeds the map with
 * defaults built from the path and variable constants, so a reader only has to put the keys it
 * overrides; the lists start empty.
 */
package com.ibm.team.dashboard.internal.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardConfiguration {

    /**
     * Keys of the hrefs map; they also become the property names of the hrefs object in the
     * generated JavaScript configuration.
     */
    public static final String ALL_PROJECTS_HREF = "allProjects";                                 //$NON-NLS-1$
    public static final String ALL_PROJECT_DASHBOARDS_HREF = "allProjectDashboards";              //$NON-NLS-1$
    public static final String PROJECT_DASHBOARD_HREF = "projectDashboard";                       //$NON-NLS-1$
    public static final String TEAM_DASHBOARD_HREF = "teamDashboard";                             //$NON-NLS-1$
    
    static final String ACTION_VIEW_ALL_DASHBOARDS = "com.ibm.team.dashboard.viewAllDashboards";  //$NON-NLS-1$
    static final String ACTION_VIEW_DASHBOARD = "com.ibm.team.dashboard.viewDashboard";           //$NON-NLS-1$
    static final String PATH_WEB_PREFIX = "/web";                                                 //$NON-NLS-1$
    static final String PATH_PROJECTS_PREFIX = "/web/projects";                                   //$NON-NLS-1$
    /**
     * Placeholders kept literally inside the link strings; nothing in this class replaces them.
     */
    static final String VAR_PROJECT_NAME = "${projectName}";                                      //$NON-NLS-1$
    static final String VAR_TEAM = "${team}";                                                     //$NON-NLS-1$

    static final String DEFAULT_ALL_PROJECTS_HREF = PATH_WEB_PREFIX;
    static final String DEFAULT_ALL_PROJECT_DASHBOARDS_HREF = PATH_PROJECTS_PREFIX + "/" + VAR_PROJECT_NAME + "#action=" + ACTION_VIEW_ALL_DASHBOARDS;
    static final String DEFAULT_PROJECT_DASHBOARD_HREF = PATH_PROJECTS_PREFIX + "/" + VAR_PROJECT_NAME + "#action=" + ACTION_VIEW_DASHBOARD;
    /**
     * Extends the project link, giving
     * "/web/projects/${projectName}#action=com.ibm.team.dashboard.viewDashboard&team=${team}".
     */
    static final String DEFAULT_TEAM_DASHBOARD_HREF = DEFAULT_PROJECT_DASHBOARD_HREF + "&team=" + VAR_TEAM;

    /**
     * Public and mutable; ConfigurationRegistry writes into these collections directly after
     * construction.
     */
    public Map<String,String> hrefs = new HashMap<String,String>();
    public List<String> projectDetails = new ArrayList<String>();
    public List<String> teamDetails = new ArrayList<String>();

    public DashboardConfiguration() {
        hrefs.put(ALL_PROJECTS_HREF, DEFAULT_ALL_PROJECTS_HREF);
        hrefs.put(ALL_PROJECT_DASHBOARDS_HREF, DEFAULT_ALL_PROJECT_DASHBOARDS_HREF);
        hrefs.put(PROJECT_DASHBOARD_HREF, DEFAULT_PROJECT_DASHBOARD_HREF);
        hrefs.put(TEAM_DASHBOARD_HREF, DEFAULT_TEAM_DASHBOARD_HREF);
    }

}
