package com.nortetix.beanshell;

import com.nortetix.fm.FMFileUtils;
import com.nortetix.fmkit.FmCalculationException;
import com.nortetix.fmkit.FmScriptException;
import com.nortetix.fmkit.InvalidClipboardException;
import com.nortetix.fmkit.PluginBridge;
import com.nortetix.fmkit.PluginContext;
import com.nortetix.fmkit.PluginUtils;
import com.nortetix.fmkit.ScriptCall;
import com.nortetix.fmkit.types.FMBinary;
import com.nortetix.fmkit.types.FMData;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;

import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;

/**
 * Calls that scripts make into FileMaker. Each call looks up the plugin's current context at the
 * moment it runs, not when this object was made.
 */
public class FMPro {
	private BeanShellPlugin plugin;
	private PluginBridge pluginBridge;
	public FMPro(BeanShellPlugin plugin) {
		this.plugin=plugin;
	}

	/**
	 * The bridge must carry a BeanShellPlugin, or this cast throws ClassCastException.
	 */
	public FMPro(PluginBridge pluginBridge) {
		this.plugin = (BeanShellPlugin) pluginBridge.getPlugin();
		this.pluginBridge = pluginBridge;
	}

	public Object getFieldValue(String fileName, String fieldName) throws FmCalculationException {
		return plugin.getPluginBridge().getCurrentContext().getFieldValue(fileName, fieldName);
	}

	// Evaluates the calculation in the current context
	public String evaluate(String calc) throws FmCalculationException {
		FMData fmData = plugin.getPluginBridge().getCurrentContext().evaluateExpression(calc);
		// A null result from FileMaker is passed on as null instead of an empty string.
		return fmData == null ? null : fmData.getStringData(false);
	}

	public InputStream getContainerStream(String containerFieldName) throws FmCalculationException, IOException {
		FMData fmData = plugin.getPluginBridge().getCurrentContext().evaluateExpression(containerFieldName);
		// Returns null both when the expression gives no data and when the data holds no
		// container.
		return (fmData == null || fmData.getFMBinary() == null) ? null : fmData.getFMBinary().getBestInputStream();
	}

	public Object getFMTypeByName(String fieldName) throws FmCalculationException {
		FMData fmData = plugin.getPluginBridge().getCurrentContext().evaluateExpression(fieldName);
		return fmData == null ? null : fmData.getFMType();
	}

	public String getContainerFileName(String containerFieldName) throws FmCalculationException {
		FMData fmData = plugin.getPluginBridge().getCurrentContext().evaluateExpression(containerFieldName);
		return (fmData == null || fmData.getFMBinary() == null) ? null : fmData.getFMBinary().getFileName();
	}

	public void performScript(String filename, String scriptName) throws FmCalculationException,  FmScriptException {
		performScript(filename, scriptName, null);
	}

	public void performScript(String filename, String scriptName, String parameters) throws FmCalculationException,  FmScriptException {
		PluginContext currentContext = plugin.getPluginBridge().getCurrentContext();
		currentContext.triggerScript(new ScriptCall(filename, scriptName, parameters));
	}

	public String merge(String template) {
		return PluginUtils.mergeString(plugin.getPluginBridge().getCurrentContext(), template, null, false);
	}

	/**
	 * The stream is always closed, even when conversion throws, so the caller must not use it
	 * afterwards.
	 */
	public FMBinary getAsContainer(InputStream bytes, String filename) throws IOException {
		try {
			return FMBinary.fmBinaryForData(bytes, filename);
		}
		finally {
			bytes.close();
		}
	}

	public String convertPathToFileMaker(String file) {
		return FMFileUtils.convertToFileMaker(file);
	}

	public File fileForFMPath(String file) {
		return PluginUtils.fileForFMPath(file);
	}


	/**
	 * Swing's shared root frame, the same frame JOptionPane uses for dialogs that have no parent.
	 */
	public Frame filemakerWindow() {
		return JOptionPane.getRootFrame();
	}

	/**
	 * Executes sql command and returns comma-delimited list of values in column separated by newlines
	 * @param sql
	 * @return
	 * @throws FmCalculationException
	 * @throws InvalidLicenseException
	 */
	public String executeSql(String sql) throws FmCalculationException, InvalidLicenseException {
		// Values in a row are separated by commas and rows by newlines.
		return executeSql(sql,',','\n');
	}

	/**
	 * Executes sql command and returns column-delimited list of values in column separated by row delimiters
	 * @param sql
	 * @return column-delimited list of values in column separated by row delimiters
	 * @throws FmCalculationException
	 * @throws InvalidLicenseException
	 */
	public String executeSql(String sql, String columnDelimiter, String rowDelimiter) throws FmCalculationException, InvalidLicenseException {
		// Each delimiter is passed on as a single char, so "" or ",;" is rejected here instead of
		// being cut short.
		if (columnDelimiter.length() != 1)
			throw new IllegalArgumentException("columnDelimiter must be exactly 1 character long");
		if (rowDelimiter.length() != 1)
			throw new IllegalArgumentException("rowDelimiter must be exactly 1 character long");
		return executeSql(sql,columnDelimiter.charAt(0),rowDelimiter.charAt(0));
	}

	/**
	 * Executes sql command and returns column-delimited list of values in column separated by row delimiters
	 * @param sql
	 * @return column-delimited list of values in column separated by row delimiters
	 * @throws FmCalculationException
	 * @throws InvalidLicenseException
	 */
	public String executeSql(String sql, char columnDelimiter, char rowDelimiter) throws FmCalculationException, InvalidLicenseException {
		// The license check runs first, so the query never runs under a rejected license.
		plugin.excludeFreeLicense();
		PluginContext context = plugin.getPluginBridge().getCurrentContext();
		FMData data = context.executeSql(sql, columnDelimiter, rowDelimiter);
		return data.getStringData(false);
	}

	/**
	 * Executes sql command and returns the result as rows of column values
	 * @param sql
	 * @return 2D array of the resultset
	 * @throws FmCalculationException
	 * @throws InvalidLicenseException
	 */
	public String[][] executeSqlArray(String sql) throws FmCalculationException, InvalidLicenseException {
		// These two chars mark values and rows, so query results must never contain them, or the
		// split below puts values in the wrong place.
		char colDelim = (char)0xFFFB;
		char rowDelim = (char)0xFFFC;
		String rawResult = executeSql(sql, colDelim, rowDelim);
		// A limit of -1 keeps trailing empty strings, so an empty last row or column is not
		// dropped. An empty result gives one row with one empty value: [[""]].
		String[] rowSplit = rawResult.split(""+rowDelim, -1);
		int rowCount = rowSplit.length;
		List<String[]> result = new LinkedList<String[]>();
		for (int i=0; i<rowCount; ++i)
			result.add(rowSplit[i].split(""+colDelim, -1));
		return result.toArray(new String[result.size()][]);
	}

	/**
	 * Returns the contents of Filemaker's clipboard in the best format available
	 * @return
	 * @throws InvalidLicenseException
	 */
	public String getFileMakerClipboard() throws InvalidLicenseException {
		plugin.excludeFreeLicense();
		// The bridge picks the format, and getClipboardContents decodes the data according to that
		// format's name.
		String format = plugin.getPluginBridge().getBestFileMakerClipboardFormat();
		return getClipboardContents(format);
	}

	/**
	 * Stores the specified xml into Filemaker's clipboard.
	 * @param xmlData
	 * @throws InvalidLicenseException
	 */
	public void setFileMakerClipboard(String xmlData) throws InvalidLicenseException, InvalidClipboardException {
		plugin.excludeFreeLicense();
		// The FileMaker format is derived from the XML itself, and whatever is already on the
		// clipboard is cleared.
		PluginBridge.ClipboardType type = plugin.getPluginBridge().getClipboardType(xmlData);
		String fmFormat = plugin.getPluginBridge().getClipboardFormatString(type);
		setClipboardContents(fmFormat,xmlData,true);
	}

	/**
	 * Returns the best xml format in Filemaker's clipboard.
	 *
	 * @return
	 * @throws InvalidLicenseException
	 */
	public String getBestFileMakerClipboardFormat() throws InvalidLicenseException {
		plugin.excludeFreeLicense();
		return plugin.getPluginBridge().getBestFileMakerClipboardFormat();
	}

	/**
	 * Returns the clipboard data of the specified format as a string
	 * Format availability can be tested using {@link #getClipboardFormats()}
	 * @param format
	 * @return the clipboard data of the specified format, or null if there is none
	 * @throws InvalidLicenseException
	 */
	public String getClipboardContents(String format) throws InvalidLicenseException {
		plugin.excludeFreeLicense();
		try {
			byte[] clipBytes = plugin.getPluginBridge().getClipboardData(format, true);
			if (clipBytes == null)
				return null;
			String characterEncoding = "utf-8";
			// Formats whose name contains "utf16" are decoded as little-endian UTF-16 without a
			// byte order mark. All other formats are decoded as UTF-8.
			if (format.contains("utf16"))
				characterEncoding = "UnicodeLittleUnmarked";
			return new String(clipBytes, characterEncoding);
		}
		catch (UnsupportedEncodingException e) {
			// Wrapped as unchecked so that callers only have to handle the license exception.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Places a string onto the clipboard with the specified format-type of clipboard data
	 * Format availability can be tested using {@link #getClipboardFormats()}
	 * @param format - the clipboard format
	 * @param data - data to place on clipboard
	 * @throws InvalidLicenseException
	 */
	public void setClipboardContents(String format, String data) throws InvalidLicenseException {
		// Existing clipboard contents are cleared by default.
		setClipboardContents(format,data,true);
	}
	public void setClipboardContents(String format, String data, boolean clearExisting) throws InvalidLicenseException {
		plugin.excludeFreeLicense();
		try {
			// Data is always encoded as UTF-8 here, whatever the format name.
			plugin.getPluginBridge().setClipboardData(format, data.getBytes("UTF-8"), true, clearExisting);
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String[] getClipboardFormats() throws InvalidLicenseException {
		plugin.excludeFreeLicense();
		return plugin.getPluginBridge().getClipboardFormats();
	}
}
