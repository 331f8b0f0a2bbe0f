package com.nortetix.fmkit.design;

/**
 * Chooses the fields that {@link DesignInfo#getFieldOptionsForTable} offers.
 */
public interface FieldFilter {

	/**
	 * @return true to offer the field, false to leave it out
	 */
	public boolean accept(String table, String fieldName, FieldType fieldType);
}
