/*
 * Turns a service name into a new service object for one of three roles: source (reading data),
 * process, or target (writing data). Source and target services get an adapter before they are
 * returned. Names must match exactly, since equals is case-sensitive. A name that matches nothing
 * returns null rather than throwing, and a null name throws NullPointerException from equals. Only
 * the ECClassService branches share state: they take their adapter from AdapterFactory's static
 * cache.
 */
package com.ec.frmw.is.ext.factory;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.util.security.ObjectAccessInfo;
import com.ec.frmw.is.core.exception.ConfigurationException;
import com.ec.frmw.is.core.exception.ExecutionException;
import com.ec.frmw.is.core.service.IService;
import com.ec.frmw.is.core.service.ISourceService;
import com.ec.frmw.is.core.service.ITargetService;
import com.ec.frmw.is.core.service.impl.GenericAggregateService;
import com.ec.frmw.is.core.service.impl.PassThruService;
import com.ec.frmw.is.ext.console.ConsoleAdapter;
import com.ec.frmw.is.ext.console.ConsoleService;
import com.ec.frmw.is.ext.ec.adapter.ECAdapter;
import com.ec.frmw.is.ext.ec.data.DAOProxy;
import com.ec.frmw.is.ext.ec.security.ACLChecker;
import com.ec.frmw.is.ext.ec.service.DateTimeService;
import com.ec.frmw.is.ext.ec.service.ECClassService;
import com.ec.frmw.is.ext.ec.service.TagAggregationService;
import com.ec.frmw.is.ext.ec.service.TagMappingService;
import com.ec.frmw.is.ext.fat.FATAdapter;
import com.ec.frmw.is.ext.fat.FATService;
import com.ec.frmw.is.ext.pi.PIAdapter;
import com.ec.frmw.is.ext.pi.PIService;
import com.ec.frmw.is.ext.rnd.RandomizedAdapter;
import com.ec.frmw.is.ext.rnd.RandomizedService;
import com.ec.frmw.is.ext.status.StatusService;

import org.apache.log4j.Logger;

/**
 * Factory that returns specific services used in the tag collector
 * 
 */
public class ServiceFactory {

    private static Logger log = Logger.getLogger(ServiceFactory.class);

    /**
     * Creates a source service, which is the service used when fetching data
     * from a source system
     * 
     * @param sourceServiceName The name of the service to be created
     * @return A source service with the given name
     */
    public static ISourceService createSourceService(String sourceServiceName)
            throws ExecutionException, ConfigurationException {
        // Stays null unless a branch below returns, so a misspelled or lower-case name such as
        // "piservice" gives the caller null.
        ISourceService source = null;
        if (sourceServiceName.equals("RandomizedService")) {
            // The randomized, FAT and PI branches build a new adapter on each call, so two
            // services created here never share adapter state.
            RandomizedAdapter adapter = new RandomizedAdapter();
            RandomizedService rndService = new RandomizedService();
            rndService.setAdapter(adapter);
            return rndService;
        } else if (sourceServiceName.equals("ECClassService")) {
            // AdapterFactory caches by the key "ECAdapter", so every ECClassService made in this
            // class gets the same ECAdapter instance. The cast holds because a cache miss there
            // always stores an ECAdapter.
            ECAdapter adapter = (ECAdapter) AdapterFactory.createAdapter("ECAdapter");
            ECClassService ecService = new ECClassService();
            ecService.setAdapter(adapter);
            return ecService;            
        }else if (sourceServiceName.equals("FATService")) {
            FATAdapter adapter = new FATAdapter();
            FATService fatService = new FATService();
            fatService.setAdapter(adapter);
            return fatService;            
        } else if (sourceServiceName.equals("PIService")) {
            PIAdapter adapter = new PIAdapter();
            PIService piService = new PIService();
            piService.setAdapter(adapter);
            return piService;
        }
        // Reached only when no name matched, and returns the untouched null.
        return source;
    }

    /**
     * Creates a process service used when processing data 
     * @param processServiceName The name of the service
     * @return A process service
     */
    public static IService createProcessService(String processServiceName) {
        // Process services are returned without an adapter, as a new instance per call. An unknown
        // name falls through to the null below.
        IService process = null;
        if (processServiceName.equals("PassThruService")) {
            PassThruService passService = new PassThruService();
            return passService;
        } else if (processServiceName.equals("GenericAggregateService")) {
            GenericAggregateService aggService = new GenericAggregateService();
            return aggService;
        } else if (processServiceName.equals("DateTimeService")) {
            DateTimeService dateTimeService = new DateTimeService();
            return dateTimeService;
        } else if (processServiceName.equals("TagAggregationService")) {
            TagAggregationService tagAggService = new TagAggregationService();
            return tagAggService;
        } else if (processServiceName.equals("TagMappingService")) {
            TagMappingService tagMappingService = new TagMappingService();
            return tagMappingService;
        }
        return process;
    }

/**
 * Creates a target service  used when writing to target systems
 * @param targetServiceName The name of the service
 * @return A target service
 */
    public static ITargetService createTargetService(String targetServiceName)
            throws ExecutionException, ConfigurationException {
        // Same contract as the other methods: exact name match, otherwise null.
        ITargetService target = null;
        if (targetServiceName.equals("ConsoleService")) {
            ConsoleAdapter adapter = new ConsoleAdapter();
            ConsoleService consoleService = new ConsoleService();
            consoleService.setAdapter(adapter);
            return consoleService;
        } else if (targetServiceName.equals("ECClassService")) {
            ECClassService ecService = new ECClassService();
            // This is the same cached adapter that the source ECClassService branch receives, so
            // the DAO proxy set on it below lands on that shared instance.
            ECAdapter adapter = (ECAdapter) AdapterFactory.createAdapter("ECAdapter");
            // TODO fix to take Adapter with DAO-dependency available
            DAO dao = UtilityFactory.createDAO();
            DAOProxy daoProxy = new DAOProxy();
            ACLChecker acl = new ACLChecker();
            ObjectAccessInfo oai = UtilityFactory.createAccessObjectInfo();
            acl.setObjectAccessInfo(oai);
            daoProxy.setEcDao(dao);
            daoProxy.setACLChecker(acl);
            adapter.setDAO(daoProxy);
            ecService.setAdapter(adapter);
            return ecService;
        } else if (targetServiceName.equals("StatusService")) {    
            // Like the process services, StatusService is returned without an adapter.
            StatusService statusService = new StatusService();
            return statusService;
        }
        // Null for any target name other than the three handled above.
        return target;
    }

}
