/*
 * Carries an IabResult, a response code plus message, inside a checked exception. Every
 * constructor ends in the two-argument one, which uses the result's message as the exception
 * message and stores the result for callers.
 */
package kr.co.sysavan.ssiap.billing;

import kotlin.jvm.internal.Intrinsics;

public final class IabException extends Exception {
    private IabResult result;

    public IabException(int response, String message) {
        this(new IabResult(response, message), null);
    }

    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    public IabException(IabResult iabResult) {
        this(iabResult, null);
    }

    public IabException(IabResult iabResult, Exception exc) {
        super(iabResult.getMessage(), exc);
        Intrinsics.checkNotNullParameter(iabResult, "r");
        this.result = iabResult;
    }

    public final IabResult getResult() {
        return this.result;
    }

    /**
     * Replacing the result does not change the exception message fixed at construction.
     */
    public final void setResult(IabResult iabResult) {
        this.result = iabResult;
    }
}
