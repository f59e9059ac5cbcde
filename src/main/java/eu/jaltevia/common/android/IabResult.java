package eu.jaltevia.common.android;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    public final int response;
    public final String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message yields only the response description; otherwise it becomes "msg
        // (response: desc)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }
    public int     getResponse() { return response; }
    public String  getMessage()  { return message; }
    /**
     * Only response 0 counts as success; every other code is a failure.
     */
    public boolean isSuccess()   { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
    public boolean isFailure()   { return !isSuccess(); }
    
    @Override
    public String toString()     { return "IabResult: " + getMessage(); }
}
