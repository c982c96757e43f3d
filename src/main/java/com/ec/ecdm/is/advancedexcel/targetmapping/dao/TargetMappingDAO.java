/*
 * Declares data access for target mapping groups. Lookup methods load TargetMappingGroup
 * definitions, either all at once in a map keyed by string or filtered by staging group, interface
 * code or class. Write methods push a StagingGroupRow to the database using a group's definition
 * on a Connection the caller supplies.
 */
package com.ec.ecdm.is.advancedexcel.targetmapping.dao;

import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.targetmapping.model.TargetMappingGroup;
import com.ec.frmw.is.dc.core.exception.DAOException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface TargetMappingDAO {

	Map<String, List<TargetMappingGroup>> getTargetMappingGroups();
	List<TargetMappingGroup> getTargetMappingGroups(final String stagingGroup,  final String interfaceCode, final boolean isCasingError, final String logLevel, final Connection conn, final String logsId) throws DAOException;

	/**
	 * Lets a raw SQLException escape, while the other database-bound methods declare DAOException
	 * instead.
	 */
	void executeInsert(TargetMappingGroup tmg, StagingGroupRow gRow,
			Connection con) throws SQLException;

	boolean executeUpdate(TargetMappingGroup tmg, StagingGroupRow gRow,
			Connection con) throws DAOException;

	TargetMappingGroup getTargetMappingGroup(String className, String classType, String stagingGroup, boolean isCasingError, String logLevel,
			Connection conn, String logsId) throws DAOException;

	
}
