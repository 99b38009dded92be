/*
 * I/O exception carrying a lobby API error code, request id, HTTP status and retry delay, with
 * helpers that classify paused-storage and expired-identity responses.
 */
package cn.evnodex.client;

import java.io.IOException;

final class ApiException extends IOException {
  private final String code;
  private final String requestId;
  private final int status;
  private final int retryAfterSeconds;

  ApiException(String code, String requestId, int status) {
    this(code, requestId, status, 2);
  }

  ApiException(String code, String requestId, int status, int retryAfterSeconds) {
    super(code);
    this.code = code;
    this.requestId = requestId;
    this.status = status;
    // The retry delay is clamped to 1..300 seconds, so 0 becomes 1 and 600 becomes 300. The
    // three-argument constructor passes 2.
    this.retryAfterSeconds = Math.max(1, Math.min(300, retryAfterSeconds));
  }

  String code() {
    return code;
  }

  int status() {
    return status;
  }

  String requestId() {
    return requestId;
  }

  boolean storagePaused() {
    return status == 503 && code.equals("storage_low");
  }

  int retryAfterSeconds() {
    return retryAfterSeconds;
  }

  boolean identityExpired() {
    return status == 401 && (code.equals("invalid_device") || code.equals("identity_required"));
  }
}
