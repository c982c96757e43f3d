/*
 * Creates ready-configured service instances: a class write service tied to a system name, to
 * explicit connection details, or to the default connection, and a file drop service for given
 * folders. None of the class services is connected on return, so callers must call
 * initializeService before inserting and finalizeService when done.
 */
package com.ec.ecdm.is.common.service;

import com.ec.ecdm.is.common.database.ConnectInfo;
import com.ec.ecdm.is.common.database.impl.ECDMConnectionFactory;
import com.ec.ecdm.is.common.service.impl.DefaultECClassWriteService;
import com.ec.ecdm.is.common.service.impl.DefaultFileDropService;

public class ECServiceFactory {

    /**
     * The name is handed to the connection factory when initializeService opens the connection.
     */
    public static ECClassWriteService getClassService(String ecSystemName) {
        DefaultECClassWriteService classService = new DefaultECClassWriteService();
        classService.setSystemName(ecSystemName);
        return classService;
    }

    public static FileDropService getFileDropService(String dropFolder, String completedFolder, String errorFolder, String filterFilter) {
        DefaultFileDropService fileDropService = null;
        // A null filter selects the constructor that takes no filter argument.
        if (filterFilter != null) {
            fileDropService = new DefaultFileDropService(dropFolder, completedFolder, errorFolder, filterFilter);
        } else {
            fileDropService = new DefaultFileDropService(dropFolder, completedFolder, errorFolder);
        }
        return fileDropService;
    }

    /**
     * The connection details go into a fresh ECDMConnectionFactory, which replaces the service's
     * default factory.
     */
    public static ECClassWriteService getClassService(ConnectInfo dbInfo) {
        DefaultECClassWriteService classService = new DefaultECClassWriteService();

        ECDMConnectionFactory connectionFactory = new ECDMConnectionFactory();
        connectionFactory.setConnectInfo(dbInfo);
        classService.setConnectionFactory(connectionFactory);
        return classService;
    }

    public static ECClassWriteService getClassService() {
        DefaultECClassWriteService classService = new DefaultECClassWriteService();
        return classService;
    }

}
