package com.nortetix.shared;

import java.util.logging.Logger;

/**
 * Times the steps of a task and logs how long each step took.
 */
public class DebugTimer {
    private static final Logger log = Logger.getLogger(DebugTimer.class.getName());

    private final String taskName;
    private final long startTime;
    private long stepStartTime;
    private String stepName;

    /**
     * Starts timing the task.
     */
    public DebugTimer(String taskName) {
        this.taskName = taskName;
        this.startTime = System.currentTimeMillis();
        // The first step is timed from construction.
        this.stepStartTime = startTime;
    }

    /**
     * Ends the current step, logging its time, and starts the step named stepName.
     */
    public void markTime(String stepName) {
        // No line is logged before the first markTime, because stepName is still null then.
        endStep();
        this.stepName = stepName;
    }

    /**
     * Ends the current step, logging its time and the time of the whole task.
     */
    public void stop() {
        endStep();
        // endStep has just set stepStartTime to now, so this difference is the whole task's time.
        log.fine(taskName + ": " + (stepStartTime - startTime) + " ms in all");
    }

    private void endStep() {
        long now = System.currentTimeMillis();
        // Only named steps are logged; repeated stop() or markTime calls log nothing extra.
        if (stepName != null) {
            log.fine(taskName + " / " + stepName + ": " + (now - stepStartTime) + " ms");
        }
        stepName = null;
        stepStartTime = now;
    }
}
