/*
 * Hands out user-exit instances, creating each once per distinct type/path pair and caching it in
 * a static map for later calls. For a `JAVA` type the path is a class name loaded by reflection
 * through its no-argument constructor, and for a `PLSQL` type it becomes a `PLSQLUserExit`. Any
 * other type, and any reflection failure, is logged and raised as a `UserExitException`, and a
 * failed lookup leaves nothing in the cache, so the next call tries again.
 */
package com.ec.ecdm.is.advancedexcel.userexit;

import com.ec.ecdm.is.advancedexcel.exception.UserExitException;
import com.ec.ecdm.is.advancedexcel.utils.AdvancedExcelConstants;
import com.ec.ecdm.is.advancedexcel.utils.SolutionLogger;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class UserExitFactory {
	/**
	 * Cache key: two ids are equal only when both type and path match exactly, case included, with
	 * null fields equal only to null.
	 */
	private static class UserExitId
	{
		private String type;
		private String path;
	    public UserExitId(String type, String path) {
	    	this.type = type;
	    	this.path = path;
	    }
		@Override
		public int hashCode() {
			// Classic 31-based combination of both fields, with null contributing 0, kept
			// consistent with `equals`.
			final int prime = 31;
			int result = 1;
			result = prime * result + ((path == null) ? 0 : path.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			UserExitId other = (UserExitId) obj;
			if (path == null) {
				if (other.path != null)
					return false;
			} else if (!path.equals(other.path))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}
	}
	private static Logger log =  Logger.getLogger(UserExitFactory.class);
	private static Map<UserExitId, UserExit> userExits = new HashMap<UserExitId, UserExit>();
	@SuppressWarnings("unchecked")
	public static UserExit getUserExit(String userExitType, String userExitPath) throws UserExitException{
		UserExitId userExitId = new UserExitId(userExitType, userExitPath);
		UserExit userExit = userExits.get(userExitId);
		if(userExit == null) {
			// We have not created this userExit yet
			if(AdvancedExcelConstants.USER_EXIT_TYPE_JAVA.equalsIgnoreCase(userExitType)){
				Class userExitClass;
				try {
					log.debug("userExitPath: " + userExitPath);
					userExitClass = Class.forName(userExitPath);
					// The loaded class needs an accessible no-argument constructor, and it must
					// implement `UserExit`, otherwise the cast throws `ClassCastException`, which
					// none of these catches handle.
					userExit = (UserExit) userExitClass.newInstance();
				} catch (InstantiationException e) {
					String errorMessage = "The user exit path "+userExitPath+" cannot be instantiated.";
					String recommendation = "Change the configuration and use an available Java class. Recheck that the Java class is a part of the run environment.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new UserExitException(errorMessage);
				} catch (IllegalAccessException e) {
					String errorMessage = "The user exit path "+userExitPath+" cannot be instantiated.";
					String recommendation = "Change the configuration and use an available Java class. Recheck that the Java class is a part of the run environment.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new UserExitException(errorMessage);
				} catch (ClassNotFoundException e) {
					String errorMessage = "The user exit path "+userExitPath+" cannot be instantiated.";
					String recommendation = "Change the configuration and use an available Java class. Recheck that the Java class is a part of the run environment.";
					SolutionLogger.error(log, errorMessage, recommendation);
					throw new UserExitException(errorMessage);
				}
			}else if(AdvancedExcelConstants.USER_EXIT_TYPE_PLSQL.equalsIgnoreCase(userExitType)){
				userExit = new PLSQLUserExit(userExitPath);		
			}else{
				String errorMessage = "The user exit type "+userExitType+" is not supported.";
				String recommendation = "Change the configuration and use the JAVA or PLSQL type.";
				SolutionLogger.error(log, errorMessage , recommendation);
				throw new UserExitException(errorMessage);
			}
			// Only reached after a successful creation, so exceptions above never leave an entry
			// behind.
			userExits.put(userExitId, userExit);
		}
		
		return userExit;
	}

}
