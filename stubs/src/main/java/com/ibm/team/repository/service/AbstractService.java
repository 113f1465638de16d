/*
 * Stand-in for the repository's service base class. The only service it hands out is the licence
 * service, and there is no licence server here: that stand-in refuses every operation.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.ILicenseService;

public abstract class AbstractService {

    private static final ILicenseService LICENSE_SERVICE = operationIds -> new String[operationIds.length];

    protected Object getService(Class<?> serviceClass) {
        if (serviceClass == ILicenseService.class) {
            return LICENSE_SERVICE;
        }
        throw new IllegalArgumentException("No service " + serviceClass.getName()); //$NON-NLS-1$
    }
}
