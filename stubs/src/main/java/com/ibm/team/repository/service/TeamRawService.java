/*
 * Stand-in for the repository's raw REST service base class: the platform hands each request to
 * service(serviceId, pathInfo, request, response).
 */
package com.ibm.team.repository.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class TeamRawService extends AbstractService {

    public abstract void service(String serviceId, String pathInfo, HttpServletRequest request, HttpServletResponse response) throws IOException;
}
