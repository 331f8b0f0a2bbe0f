package com.nortetix.fmkit;

/**
 * Work that must be done on the FileMaker thread, with a FileMaker context.
 *
 * @see PluginBridge#queueFileMakerOperation(FileMakerOperation)
 */
public interface FileMakerOperation {

    /**
     * Does the work, on the FileMaker thread.
     *
     * @param context the context of the current FileMaker call
     */
    public void run(PluginContext context);
}
