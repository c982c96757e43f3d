package com.ec.ecdm.is.advancedexcel.userexit;

import com.ec.ecdm.is.advancedexcel.exception.UserExitException;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;

import java.sql.Connection;
import java.util.List;

/**
 * Hook run on a connection supplied by the caller. The three forms differ only in the input data
 * passed, and every declared failure is a UserExitException.
 */
public interface UserExit {

	/**
	 * Will perform the User exit without specific input data.
	 * @param con
	 * @throws UserExitException
	 */
	public void performUserExit(Connection con) throws UserExitException;

	/**
	 * Will perform the User exit with specific input data.
	 * @param stagingRow
	 * @throws UserExitException
	 */
	public void performUserExit(Connection con, StagingRow stagingRow) throws UserExitException;

	/**
	 * Will perform the User exit for all given stagingRows as a bulk process.
	 * @param stagingRows
	 * @throws UserExitException
	 */
	public void performUserExit(Connection con, List<StagingRow> stagingRows) throws UserExitException ;
	
}
