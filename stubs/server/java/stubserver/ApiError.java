package stubserver;

/** An app-level failure: answered as HTTP 200 with {status, message, data}. */
final class ApiError extends RuntimeException {

    final int status;
    final Object data;

    ApiError(int status, String message) {
        this(status, message, null);
    }

    ApiError(int status, String message, Object data) {
        super(message);
        this.status = status;
        this.data = data;
    }
}
