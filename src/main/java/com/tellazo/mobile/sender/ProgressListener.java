package com.tellazo.mobile.sender;

/**
 * Receives the status and the progress of a transfer.
 */
public interface ProgressListener {

    void reportStatus(String message);

    void setProgressMax(int value);

    void setProgressValue(int value);

    void resetProgress();

    /**
     * Called once the transfer has ended, whatever its result.
     */
    void onFinish();
}
