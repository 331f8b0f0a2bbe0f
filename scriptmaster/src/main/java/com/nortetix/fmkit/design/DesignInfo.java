/*
 * Answers design questions about the current file by evaluating calculation expressions through
 * the plugin context: its name, its tables, a table's fields filtered by type, and the current
 * layout's table. The file name, table list, current table and function map are each fetched on
 * first request and cached in instance fields, so later calls return the stored values. Every
 * per-table expression is qualified with the cached file name. Function groups come from a bundled
 * text resource, not from the context.
 */
package com.nortetix.fmkit.design;

import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.types.FMData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class DesignInfo {

	private static final Logger log = Logger.getLogger(DesignInfo.class.getName());

	private final PluginContext context;
	/**
	 * Null until the first lookup; the same holds for the other cached fields below.
	 */
	private String fileName;
	private List tableNames;
	private String currentTable;
	private Map functionMap;

	public DesignInfo(final PluginContext context) {
		this.context = context;
	}
	/**
	 * Evaluated once per instance; the result quotes the file into every FieldNames, FieldType and
	 * TableNames expression.
	 */
	private String getFileName() throws FmCalculationException {
		if (this.fileName == null) {
			final FMData fileNameData = this.context
					.evaluateExpression("Get(FileName)");
			this.fileName = fileNameData.getStringData();
			log.info("fileName: " + this.fileName);
		}
		return this.fileName;
	}

	/**
	 * get the field options for the given table; fields whose type cannot be
	 * determined or which the filter rejects are left out
	 */
	public List getFieldOptionsForTable(final String table,
			final FieldFilter fieldFilter) throws FmCalculationException {

		final String fieldNameCalc = "FieldNames( \"" + this.getFileName()
				+ "\" ; \"" + table + "\")";

		final FMData fieldNameData = this.context.evaluateExpression(
				fieldNameCalc );
		
		String fieldNames = fieldNameData.getStringData();
		
		// Names arrive as one string separated by line breaks; splitting on runs of CR/LF drops
		// blank lines, and the LinkedList copy lets the iterator remove entries.
		List result = new LinkedList<String>( Arrays.asList(
				fieldNames.split("[\\r\\n]+") ));
		
		if ( fieldFilter != null ) {
			// Evaluates one FieldType expression per field, named as table::field.
			for (Iterator iterator = result.iterator(); iterator.hasNext();) {
				String eachFieldName = (String) iterator.next();
				
				final String fieldTypeCalc = "FieldType(\"" + this.getFileName()
						+ "\" ; \"" + table + "::" + eachFieldName + "\")";
				
				final String fieldType = this.context
						.evaluateExpression(fieldTypeCalc).getStringData();
				
				// A field whose type comes back empty cannot be handed to the filter, so it is
				// dropped.
				if ( fieldType != null && fieldType.length() > 0 ) {
					FieldType fieldInfo = new FieldType( fieldType );
				
					if ( !fieldFilter.accept( table, eachFieldName, fieldInfo ) ) {

						iterator.remove();
					}
				} else {
					iterator.remove();
				}
			}
		}
				
		return result;
	}

	/**
	 * get the table options
	 */
	public List getTableOptions() throws FmCalculationException {
		if (this.tableNames == null) {
			final String tableNameCalc = "TableNames ( \"" + this.getFileName()
					+ "\" )";
			final FMData tableNameData = this.context
					.evaluateExpression(tableNameCalc);
			
			String tableNamesString = tableNameData.getStringData();
			
			// Cached as-is, so every caller gets this same list.
			this.tableNames = Arrays.asList(
					tableNamesString.split("[\\r\\n]+") );
		}
		return this.tableNames;
	}

	public String getCurrentTable() throws FmCalculationException {
		if (this.currentTable == null) {
			final FMData layoutTableData = this.context
					.evaluateExpression("Get(LayoutTableName)");
			final String layoutTableName = layoutTableData.getStringData();
			log.info("layoutTableName: " + layoutTableName);
			this.currentTable = layoutTableName;
		}
		return this.currentTable;
	}

	public PluginContext getContext() {
		return context;
	}

	/**
	 * Reads functions.txt, where a line in brackets starts a group and the
	 * following lines are the functions of that group.
	 */
	public Map getFunctions() {
		if ( functionMap == null ) {
			final BufferedReader br = new BufferedReader( new InputStreamReader( DesignInfo.class
					.getResourceAsStream( "functions.txt" ) ) );
			
			final Map result = new HashMap();
			List currentList = null;
			
			String eachLine;
			try {
				while ( (eachLine = br.readLine()) != null) {
					if ( eachLine.length() == 0 )
						continue;
					
					// A line such as "[Math]" becomes group "Math"; later lines join that group's
					// list until the next header.
					if ( eachLine.charAt( 0 ) == '[' ) {
						String currentGroup = eachLine.substring( 1 , eachLine.length() - 1 );
						currentList = new LinkedList();
						result.put( currentGroup , currentList );
					} else {
						currentList.add( eachLine );
					}
				}
				
				// Stored only after the whole resource is read, so a failed read leaves the cache
				// empty and the next call reads again.
				this.functionMap = result;
				
			} catch (IOException e) {
				throw new RuntimeException( e );
			} finally {
				try { br.close(); } catch (IOException e) { /* nothing more to read */ }
			}
			
		}
		return functionMap;
	}

}
