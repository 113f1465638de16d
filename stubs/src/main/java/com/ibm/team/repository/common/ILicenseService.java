/*
 * Stand-in for the repository's licence service interface.
 */
package com.ibm.team.repository.common;

public interface ILicenseService {

    /**
     * @return for each operation id, the licence that allows it, or null where none does
     */
    String[] checkLicenses(String[] operationIds);
}
