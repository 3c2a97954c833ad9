/*
 * Converts a Parse SDK exception into a UserServiceException with a remapped code and prefixed
 * message.
 */
package com.telrivik.skitracks.onboarding.parse;

import com.telrivik.skitracks.onboarding.UserServiceException;
import com.parse.ParseException;

public class ParseErrorMapper {

    public UserServiceException toUserServiceException(ParseException e) {
        // Null in gives null out; password reset uses this to pass null on success.
        if (e != null) {
            // The ParseException is not attached as the cause; only its message is kept.
            return new UserServiceException(mapErrorCode(e.getCode()), "(ParseException) " + e.getMessage(), null);
        }
        return null;
    }

    private static int mapErrorCode(int code) {
        switch(code){
            // Only 125 changes, to 204; every other code, including 202, 203 and 205, passes
            // through unchanged.
            case 125:
                return 204;
            case 205:
                return 205;
            case 202:
                return 202;
            case 203:
                return 203;
            default:
                return code;
        }
    }

}
