package com.inter.firesdklib.image.core.assist;

/**
 * Why an image failed to load.
 */
public class FailReason {

    /**
     * Holds only the cause copied from Universal Image Loader's failure.
     */
    private final Throwable mCause;

    public FailReason(Throwable cause) {
        mCause = cause;
    }

    public Throwable getCause() {
        return mCause;
    }
}
