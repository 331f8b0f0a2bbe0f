package com.nortetix.fmkit.design;

/**
 * The type of a field, as FileMaker's FieldType() function gives it: space
 * separated, the kind (Standard, StoredCalc, Summary, UnstoredCalc or
 * Global), the data type (Text, Number, Date, Time, Timestamp or
 * Container), Indexed or Unindexed, and last the number of repetitions,
 * for example "Standard Text Indexed 1".
 */
public class FieldType {

	private final String kind;
	private final String dataType;
	private final boolean indexed;
	private final int repetitions;

	/**
	 * Needs at least three space-separated tokens. "Standard Text Indexed 1" gives kind Standard,
	 * type Text, indexed, one repetition. A non-numeric last token throws NumberFormatException.
	 */
	public FieldType(final String fieldType) {
		final String[] values = fieldType.trim().split(" +");
		this.kind = values[0];
		this.dataType = values[1];
		this.indexed = "Indexed".equalsIgnoreCase(values[2]);
		this.repetitions = Integer.parseInt(values[values.length - 1]);
	}

	/**
	 * @return Standard, StoredCalc, Summary, UnstoredCalc or Global
	 */
	public String getKind() {
		return kind;
	}

	/**
	 * @return Text, Number, Date, Time, Timestamp or Container
	 */
	public String getDataType() {
		return dataType;
	}

	public boolean isIndexed() {
		return indexed;
	}

	/**
	 * @return the number of repetitions, 1 for a field that doesn't repeat
	 */
	public int getRepetitions() {
		return repetitions;
	}
}
