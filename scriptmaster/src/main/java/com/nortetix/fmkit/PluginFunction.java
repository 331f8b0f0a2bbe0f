package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMData;

import java.lang.reflect.InvocationTargetException;

/**
 * A PluginFunction refers to a single method that is supported by a plugin.
 * Implementations of this interface are responsible for returning data about
 * the function, and are also responsible for calling the method when the
 * function is invoked.
 *
 * @see StaticFunction
 */
public interface PluginFunction {

    /**
     * The <code>EVALUATE_ON_SERVER</code> setting indicates a calculation function that requires the removal of the
     * cached copy of the current record.  This is intended for complex functions, and the use of this option imposes
     * a performance penalty.  It is normally better to use a calculation function that supports having its fields
     * specified as an argument.
     */
    static final int EVALUATE_ON_SERVER = 1;
    /**
     * The <code>DISPLAY_CALC_FIELDS</code> setting indicates that the plugin calculation function is available for use
     * while
     * specifying a calculation field.  You can set it for any calculation function, although it is especially useful
     * in conjunction with the <code>EVALUATE_ON_SERVER</code> option.  For best results, this option should be used
     * whenever the user would expect to be able to use it.
     */
    static final int DISPLAY_CALC_FIELDS = (1 << 8);
    /**
     * To enable the calculation function in calculated Auto-Enter fields, specify this option along with the
     * <code>EVALUATE_ON_SERVER</code> option.
     */
    static final int DISPLAY_AUTO_ENTER = (1 << 9);
    /**
     * To allow the calculation function to be available for calculated Validation Criteria fields,
     * this option should be specified along with the <code>EVALUATE_ON_SERVER</code> option. You can
     * also set this option if the plugin function simply tests a value.
     */
    static final int DISPLAY_VALIDATION = (1 << 10);
    /**
     * To enable the function to be displayed in the Define Custom Function dialog box, so that
     * end-users can access the function when designing their own custom functions.
     * This option can be set for any function.
     */
    static final int DISPLAY_CUSTOM_FUNCTIONS = (1 << 11);
    /**
     * To enable the function to be displayed in the Privilege Set Editor, in addition to the standard scripts, set
     * this option for any step.
     */
    static final int DISPLAY_PRIVILEGES = (1 << 12);
    /**
     * To enable the function to be displayed outside of the categories listed, set this option.
     * Functions that are assigned bit 15 can be used in any dialog box that supports plug-in
     * functions. Always assign this flag when it makes sense to use the function outside these
     * specific areas.
     */
    static final int DISPLAY_GENERIC = (1 << 15);

    /**
     * To enable the function in all dialogs, set this option (all bits 8 through 15).  You can use this option as
     * an alternative to setting the flags individually.
     */
    static final int DISPLAY_IN_ALL_DIALOGS = 0xFF00;

    /**
     * Returns the name of this function.
     *
     * @return the name of the function
     */
    public String getName();

    /**
     * Returns the ID of this function.
     *
     * @return the FileMaker plugin function ID number.
     */
    public short getFunctionID();

    /**
     * Returns the prototype of this function, as used by plugins and custom functions
     * defined in FileMaker.
     *
     * @return the prototype for this function
     */
    public String getPrototype();

    /**
     * Returns the minimum number of arguments which must be passed to this function.
     *
     * @return an integer representing the minimum number of arguments this function requires.
     */
    public int getMinArgs();

    /**
     * Returns the maximum number of arguments which may be passed
     * to this function.
     *
     * @return an integer representing the maximum number of arguments this function
     * accepts.
     */
    public int getMaxArgs();

    /**
     * Returns a set of defined flags about this function.
     * @return the plugin-defined flags set for this function.
     */
    public int getFlags();

    /**
     * Returns true if this function is a GUI function, false otherwise.
     * @return true if this function is a GUI function, false otherwise.
     */
    public boolean isGuiFunction();

    /**
     * Converts parameters from the type that FileMaker passes them as to the
     * types that the plugin expects.
     *
     * @param params the <code>FMData</code> objects passed by the plugin framework to the function
     * @param context the <code>PluginContext</code> for this plugin
     * @return an <code>Object[]</code> of the converted parameters, ready to be invoked to the plugin
     * @see #invoke(Plugin, Object[])
     */
    public Object[] convertParams(FMData[] params, PluginContext context);

    /**
     * Invokes the actual method, by calling its Method object, or by using the appropriate Java technique.
     * This method is called from the <code>Plugin.invokeFunction()</code> method.
     * @param plugin the plugin to call this PluginFunction on
     * @param convertedParams an Object[] of converted parameters, as returned by <code>convertParams()</code>
     * @return the object returned by the function
     * @throws IllegalAccessException if the method is not visible enough to invoke
     * @throws InvocationTargetException if the method throws an exception
     * @see #convertParams(FMData[], PluginContext)
     */
    public Object invoke(Plugin plugin, Object convertedParams[])
            throws IllegalAccessException, InvocationTargetException;
}
