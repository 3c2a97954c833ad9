package com.telrivik.skitracks;

import android.content.Context;

/**
 * Defines a strategy to be used by the application to interact with crash reporting services.
 */
public interface CrashReporter {

  void init(Context context);

  void setUserInfo(UserInfo information);

  UserInfo getUserInfo();

  void logException(Throwable ex);

  /**
   * Sends a message to logged in crash tracking service.
   * @param message the message to be logged.
   */
  void log(String message);

  /**
   * Immutable user details for crash reports; instances come only from the Builder, and any field
   * may be left null.
   */
  class UserInfo {
    private String email;
    private String identifier;
    private String name;

    private UserInfo(String identifier, String email, String name) {
      this.identifier = identifier;
      this.email = email;
      this.name = name;
    }

    public String getEmail() {
      return email;
    }

    public String getIdentifier() {
      return identifier;
    }

    public String getName() {
      return name;
    }

    public static class Builder {

      private String email;
      private String identifier;
      private String name;

      public Builder withEmail(String email) {
        this.email = email;
        return this;
      }

      public Builder withIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
      }

      public Builder withName(String name) {
        this.name = name;
        return this;
      }

      public UserInfo build() {
        return new UserInfo(identifier, email, name);
      }
    }
  }
}
