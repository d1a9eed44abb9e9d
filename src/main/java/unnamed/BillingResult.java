/*
 * Wraps a billing response code with a readable message. Code 0 counts as success, and every other
 * code, negative ones included, counts as failure.
 */
package unnamed;

public final class BillingResult {
    private int responseCode;
    public String message;

    public BillingResult(int responseCode, String message) {

        this.responseCode = responseCode;
        // A null or blank message falls back to IabHelper's text for the code alone. Any other
        // message gets that text appended in parentheses after " (response: ".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseString(responseCode);
        } else {
            this.message = message + " (response: " + IabHelper.getResponseString(responseCode) + ")";
        }
    }

    public final boolean isSuccess() {
        return responseCode == 0;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public final String toString() {
        return "IabResult: " + message;
    }
}
