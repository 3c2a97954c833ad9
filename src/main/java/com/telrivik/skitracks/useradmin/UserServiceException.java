/*
 * Checked exception carrying an integer code; with a message, the code is appended, so "Failed"
 * and 3 give "Failed (3)".
 */
package com.telrivik.skitracks.useradmin;

public class UserServiceException extends Exception {

  private final int code;

  public UserServiceException(int code) {
    super();
    this.code = code;
  }

  public int getCode() {
    return code;
  }

  public UserServiceException(int code, String message) {
    super(message + " (" + code +")");
    this.code = code;
  }
}
