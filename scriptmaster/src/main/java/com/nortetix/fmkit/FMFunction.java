package com.nortetix.fmkit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * <p>This annotation allows you to declare a method as a FileMaker function.</p>
 * <p>The prototype will automatically be used to name your parameters.</p>
 */
@Retention(value = RetentionPolicy.RUNTIME)
public @interface FMFunction {

    /**
     * Define the function's prototype.
     * <p>What this means is that your function's parameters will get names
     * from this signature.</p>
     */
    String prototype() default "";
}
