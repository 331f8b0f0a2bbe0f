package com.nortetix.fmkit.unicode;

/**
 * Thrown when SCSU input holds a reserved tag or window offset.
 */
public class IllegalInputException extends Exception
{
    /**
     * Both constructors only pass through to Exception; this class keeps no state of its own.
     */
    public IllegalInputException()
    {
        super();
    }

    public IllegalInputException(String message)
    {
        super(message);
    }
}
