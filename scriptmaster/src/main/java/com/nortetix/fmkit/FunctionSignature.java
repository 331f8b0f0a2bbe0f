package com.nortetix.fmkit;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a function's signature.
 *
 */
public class FunctionSignature {

    /** The raw signature */
    private final String signature;

    private final String prototype;

    /** Names of the function's arguments */
    private final List<String> argNames;

    /**
     * Construct a signature using the raw signature text.
     * @param signature
     */
    public FunctionSignature(String signature) {
        this.signature = signature.trim();
        this.argNames = new ArrayList<String>();
        // we construct our array list of arg names based on the signature
        int index = this.signature.indexOf('(');
        if (index != -1) {    
            // Takes everything after the first '(' and always drops the last character as the
            // closing parenthesis, so "Add( a ; b )" gives the prototype "a ; b".
            this.prototype = this.signature.substring(index + 1, this.signature.length() - 1).trim();
            // An empty prototype means no arguments. Splitting "" would yield one empty name,
            // which the check below rejects.
            String[] sigParts = prototype.length() == 0 ? new String[0] : prototype.split(";");
            for (String eachSigPart : sigParts) {
                eachSigPart = eachSigPart.trim();
                // Names must be word characters only, so an empty name from "a;;b" or a name with
                // spaces is rejected.
                if (!eachSigPart.matches("\\w+")) {
                    throw new IllegalArgumentException("Invalid parameter name '" + eachSigPart + 
                        "': parameter names can only contain alphanumeric characters and underscores");
                }
                if (Character.isDigit(eachSigPart.charAt(0)))
                    throw new IllegalArgumentException("Invalid parameter name '" + eachSigPart + 
                            "': parameter names cannot start with a digit");
                // Argument order follows the signature text.
                argNames.add(eachSigPart);
            }
        } else {
            // With no parentheses, the whole text is the name and the function takes no arguments.
            prototype = "";
        }
        
    }
    
    /**
     * Return the trimmed raw signature text.
     */
    public String getSignature() {
        return signature;
    }

    public String getPrototype() {
        return prototype;
    }

    /**
     * @return the list of the names of the function's arguments
     */
    public List<String> getArgNames() {
        return argNames;
    }

    /**
     * @return the total number of arguments, which is equivalent to the number of
     * argument names
     */
    public int getMinArgs() {
        // Minimum and maximum are the same, because every named argument is required.
        return argNames.size();
    }

    /**
     * @return the maximum number of arguments, which is equivalent to the number of
     * argument names
     */
    public int getMaxArgs() {
        return argNames.size();
    }

    /**
     * @return the signature's name
     */
    public String getName() {
        int index = signature.indexOf('(');
        return index == -1 ? signature : signature.substring(0, index).trim();
    }
    
}
