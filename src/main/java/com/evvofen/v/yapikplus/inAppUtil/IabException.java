package com.evvofen.v.yapikplus.inAppUtil;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has associated with it an IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult()}.
 */
public class IabException extends Exception {
    IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(int response, String message, Exception ex) {
        this(new IabResult(response, message), ex);
    }
    /**
     * Wraps an existing result with no underlying cause.
     */
    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(IabResult r, Exception cause) {
        // The exception message is always taken from the result, so r must not be null.
        super(r.getMessage(), cause);
        result = r;
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return result; }
}
