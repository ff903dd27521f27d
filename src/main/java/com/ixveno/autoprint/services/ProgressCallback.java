package com.ixveno.autoprint.services;

/**
 * Interface for reporting progress updates during long-running operations.
 */
@FunctionalInterface
public interface ProgressCallback {
    /**
     * Called to update the progress of an operation.
     * @param progress The current progress
     */
    void onProgress(double progress);
}
