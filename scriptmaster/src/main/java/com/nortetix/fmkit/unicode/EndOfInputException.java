package com.nortetix.fmkit.unicode;

/**
 * Thrown when SCSU input ends in the middle of a character or tag.
 */
public class EndOfInputException extends Exception
{
}
