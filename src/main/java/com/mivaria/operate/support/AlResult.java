package com.mivaria.operate.support;

/**
 * Outcome of a job: a code (0, or the server's "code"), whether it succeeded, a message and the
 * data it produced. {@link #OK} is the plain success; new AlResult<>(AlResult.OK, data) is that
 * success carrying data.
 */
public class AlResult<T> {

    /**
     * Code of a request that got no answer at all (server codes are never negative).
     */
    public static final int NETWORK_ERROR = -100;

    public static final AlResult<Void> OK = new AlResult<>(0, true, "");

    private final int code;
    private final boolean success;
    private final String message;
    private final T data;

    public AlResult(int code, boolean success, String message, T data) {
        this.code = code;
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public AlResult(int code, boolean success, String message) {
        this(code, success, message, null);
    }

    /**
     * The code, success and message of status, carrying data.
     */
    public AlResult(AlResult<?> status, T data) {
        this(status.code, status.success, status.message, data);
    }

    public int code() {
        return code;
    }

    public boolean success() {
        return success;
    }

    public String message() {
        return message;
    }

    public T data() {
        return data;
    }

    public boolean isNetworkError() {
        return code == NETWORK_ERROR;
    }
}
