package com.nortetix.fmkit;

/**
 * A plugin that wants to be called when FileMaker is idle.
 */
public interface IdleHandler {

    /**
     * Called by FileMaker when it is idle.
     *
     * @param idleState FileMaker's idle state: 0 user idle, 1 user not idle, 2 script paused,
     * 3 script running, 4 unsafe
     */
    public void doIdle(int idleState);
}
