/*
 * Groups staging rows into StagingGroupRow buckets. groupStagingRows walks the input in order and
 * skips rows flagged for staging validation. For every other row, getGroupKey builds a
 * StagingGroupKey from the row's ten key values plus its staging group and interface code, and the
 * row is appended to the bucket for an equal key, which is created the first time that key is
 * seen. A LinkedHashMap keeps buckets in the order their first row appeared, and the returned list
 * keeps that order. Rows whose ten key values are all null produce an invalid key and are left out
 * of every group.
 */
package com.ec.ecdm.is.advancedexcel.staging.service;

import com.ec.ecdm.is.advancedexcel.staging.model.StagingGroupRow;
import com.ec.ecdm.is.advancedexcel.staging.model.StagingRow;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class StagingGroupService {

	private static final Logger log = Logger.getLogger(StagingGroupService.class);
	
	public StagingGroupService(){
		
	}
	
	/**
	 * Composite map key for grouping. Rows share a group only when all twelve strings and the
	 * invalid flag match. Because equals and hashCode both include the enclosing instance, keys
	 * only match when built by the same StagingGroupService.
	 */
	private class StagingGroupKey{
		/**
		 * Defaults to invalid, and only key1 to key10 can clear it. A key with just a staging
		 * group or interface code set therefore stays invalid.
		 */
		private boolean invalid = true;
		public boolean isInvalid() {
			return invalid;
		}

		private String key1;
		private String key2;
		private String key3;
		private String key4;
		private String key5;
		private String key6;
		private String key7;
		private String key8;
		private String key9;
		private String key10;
		private String stagingGroup;
		private String interfaceCode;
		
		public StagingGroupKey(String key1, String key2, String key3,
				String key4, String key5, String key6, String key7, String key8, String key9, String key10,
				String stagingGroup, String interfaceCode) {
			super();
			this.key1 = key1;
			this.key2 = key2;
			this.key3 = key3;
			this.key4 = key4;
			this.key5 = key5;
			this.key6 = key6;
			this.key7 = key7;
			this.key8 = key8;
			this.key9 = key9;
			this.key10 = key10;
			this.stagingGroup = stagingGroup;
			this.interfaceCode = interfaceCode;
			
			// a key is only usable when at least one of its key values is set
			if(key1 != null || key2 != null || key3 != null
			|| key4 != null || key5 != null
			|| key6 != null || key7 != null || key8 != null
			 || key9 != null || key10 != null)
				this.invalid = false;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			// Combines the same fields that equals compares using a multiplier of 31, so equal
			// keys hash alike. Null fields add 0, and the flag adds 1231 or 1237, as
			// Boolean.hashCode does.
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ getOuterType().hashCode();
			result = prime * result
					+ ((interfaceCode == null) ? 0 : interfaceCode.hashCode());
			result = prime * result + (invalid ? 1231 : 1237);
			result = prime * result + ((key1 == null) ? 0 : key1.hashCode());
			result = prime * result + ((key2 == null) ? 0 : key2.hashCode());
			result = prime * result + ((key3 == null) ? 0 : key3.hashCode());
			result = prime * result + ((key4 == null) ? 0 : key4.hashCode());
			result = prime * result + ((key5 == null) ? 0 : key5.hashCode());
			result = prime * result + ((key6 == null) ? 0 : key6.hashCode());
			result = prime * result + ((key7 == null) ? 0 : key7.hashCode());
			result = prime * result + ((key8 == null) ? 0 : key8.hashCode());
			result = prime * result + ((key9 == null) ? 0 : key9.hashCode());
			result = prime * result + ((key10 == null) ? 0 : key10.hashCode());
			result = prime * result
					+ ((stagingGroup == null) ? 0 : stagingGroup.hashCode());
			return result;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			// Compares field by field, where two nulls count as equal and a null never equals a
			// non-null. For example, keys that differ only in key3 (null versus "A") are different
			// groups.
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			StagingGroupKey other = (StagingGroupKey) obj;
			// Comparing the enclosing service instance means keys from two different services
			// never compare equal, which matches the outer hash mixed into hashCode.
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (interfaceCode == null) {
				if (other.interfaceCode != null)
					return false;
			} else if (!interfaceCode.equals(other.interfaceCode))
				return false;
			if (invalid != other.invalid)
				return false;
			if (key1 == null) {
				if (other.key1 != null)
					return false;
			} else if (!key1.equals(other.key1))
				return false;
			if (key2 == null) {
				if (other.key2 != null)
					return false;
			} else if (!key2.equals(other.key2))
				return false;
			if (key3 == null) {
				if (other.key3 != null)
					return false;
			} else if (!key3.equals(other.key3))
				return false;
			if (key4 == null) {
				if (other.key4 != null)
					return false;
			} else if (!key4.equals(other.key4))
				return false;
			if (key5 == null) {
				if (other.key5 != null)
					return false;
			} else if (!key5.equals(other.key5))
				return false;
			if (key6 == null) {
				if (other.key6 != null)
					return false;
			} else if (!key6.equals(other.key6))
				return false;
			if (key7 == null) {
				if (other.key7 != null)
					return false;
			} else if (!key7.equals(other.key7))
				return false;
			if (key8 == null) {
				if (other.key8 != null)
					return false;
			} else if (!key8.equals(other.key8))
				return false;
			if (key9 == null) {
				if (other.key9 != null)
					return false;
			} else if (!key9.equals(other.key9))
				return false;
			if (key10 == null) {
				if (other.key10 != null)
					return false;
			} else if (!key10.equals(other.key10))
				return false;
			if (stagingGroup == null) {
				if (other.stagingGroup != null)
					return false;
			} else if (!stagingGroup.equals(other.stagingGroup))
				return false;
			return true;
		}

		/**
		 * Gives equals and hashCode the enclosing instance that this inner class is bound to.
		 */
		private StagingGroupService getOuterType() {
			return StagingGroupService.this;
		}
		
		
	}

	/**
	 * Returns one StagingGroupRow per distinct valid key, each holding its rows in input order. An
	 * empty input gives an empty list, and a null list throws NullPointerException from the
	 * for-each.
	 */
	public List<StagingGroupRow> groupStagingRows(List<StagingRow> stagingRows){
		if(log.isDebugEnabled()){
			log.debug("Grouping staging rows into Staging Groups");
		}
		Map<StagingGroupKey, StagingGroupRow> groupRows = new LinkedHashMap<StagingGroupKey, StagingGroupRow>();
		for(StagingRow row : stagingRows){
			// Rows marked for staging validation never reach grouping or the key check.
			if(row.isStagingValidation())
				continue;
			StagingGroupKey groupKey = getGroupKey(row);
			// The lookup runs before the validity check, so for an invalid key the fetched value
			// is simply ignored.
			StagingGroupRow groupRow = groupRows.get(groupKey);
			if(!groupKey.isInvalid()){
				if(groupRow == null){
					if(log.isDebugEnabled()){
						log.debug("Creating new Group Row");
					}
					groupRow = new StagingGroupRow();
					// Only the first row of a group sets the owner; later rows with a different
					// creator do not change it.
					groupRow.setGroupRowOwner(row.getCreatedBy());
					groupRows.put(groupKey, groupRow);
				} else {
					if(log.isDebugEnabled()){
						log.debug("Adding row to existing Group Row");
					}
				}
				// Runs for both new and existing groups, so the first row is added right after its
				// bucket is created.
				groupRow.addStagingRow(row);
			} else {
				if(log.isDebugEnabled()){
					log.debug("Group Key was invalid. Could not group the staging row.");
				}
			}
		}
		// Copies the buckets into a new list in first-seen order, so the returned list is separate
		// from the internal map.
		List<StagingGroupRow> returnGroupRows = new LinkedList<StagingGroupRow>();
		for(StagingGroupRow groupRow : groupRows.values()){
			returnGroupRows.add(groupRow);
		}
		return returnGroupRows;
	}
	
	/**
	 * Builds the key straight from the row's getters with no trimming or case folding, so "A" and
	 * "a " land in different groups.
	 */
	private StagingGroupKey getGroupKey(StagingRow row){
		String key1 = row.getKey1();
		String key2 = row.getKey2();
		String key3 = row.getKey3();
		String key4 = row.getKey4();
		String key5 = row.getKey5();
		String key6 = row.getKey6();
		String key7 = row.getKey7();
		String key8 = row.getKey8();
		String key9 = row.getKey9();
		String key10 = row.getKey10();
		
		return new StagingGroupKey(key1, key2, key3, key4, key5, key6, key7, key8, key9, key10, row.getStagingGroup(), row.getInterfaceCode());
	}
}
