/*
 * Carries one billing outcome to callers as an immutable code and message pair, with success
 * judged only against IabHelper.OK.
 */
package kr.co.sysavan.ssiap.billing;

/**
 * The outcome of a billing operation: a billing response code (or an IabHelper error code) and a
 * message. 0 is success.
 */
public final class IabResult {
    private final int response;
    private final String message;

    public IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    /**
     * Every code other than IabHelper.OK counts as a failure.
     */
    public boolean isSuccess() {
        return response == IabHelper.OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        // The code is printed through IabHelper's description lookup, so logs show text and not a
        // bare number.
        return "IabResult: " + message + " (response: " + IabHelper.Companion.getResponseDesc(response) + ")";
    }
}
