/*
 * Stand-in for the repository's marker of a REST service interface.
 */
package com.ibm.team.repository.common.transport;

public interface ITeamRestService {
}
