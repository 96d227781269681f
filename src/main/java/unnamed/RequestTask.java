package unnamed;

/**
 * Base task for network request
 */
public abstract class RequestTask {
    private String url;
    private int method;
    public static int METHOD_GET;
    public static int METHOD_POST;
    private String encoding;
    private byte[] body;
    private int responseCode;
    private byte[] responseBody;

    /**
     * New tasks default to GET until setBody is called.
     */
    public RequestTask() {
        this.method = RequestTask.METHOD_GET;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(final String url) {
        this.url = url;
    }

    public int getMethod() {
        return this.method;
    }

    public byte[] getBody() {
        return this.body;
    }

    /**
     * Switches to POST even for a null or empty body. The worker only writes a body that is
     * non-empty.
     */
    public void setBody(final byte[] body) {
        this.method = RequestTask.METHOD_POST;
        this.body = body;
    }

    /**
     * Return response code for the request of task
     *
     * @return response code
     */
    public int getResponseCode() {
        return this.responseCode;
    }

    /**
     * Set response code for the request of task
     *
     * @param responseCode response code
     */
    public void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    public byte[] getResponseBody() {
        return this.responseBody;
    }

    public void setResponseBody(final byte[] responseBody) {
        this.responseBody = responseBody;
    }

    public String getEncoding() {
        return this.encoding;
    }

    /**
     * Sent as both Accept-Encoding and Content-Encoding when a body is posted.
     */
    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    /**
     * Check and prepare all need to perform request
     *
     * @return <tt>true<tt/> if success and task can set url for request, <tt>false<tt/> otherwise
     */
    public abstract boolean prepare();

    /**
     * Handle a response
     *
     * @return return <tt>true<tt/> if handle was successfully performed and no need repeat request
     */
    public abstract boolean handleResponse();

    static {
        // The worker compares getMethod() with METHOD_POST, so these two values must stay
        // distinct.
        METHOD_GET = 1;
        METHOD_POST = 2;
    }
}
