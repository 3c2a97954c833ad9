package com.telrivik.skitracks.onboarding;

public class EmailValidator {
    /**
     * A loose check that rejects null, empty input, no @, a space, more than one @ or "..", and
     * accepts anything else.
     */
    public static boolean isValidEmail(String email) {
        if (email == null || email.length() == 0) {
            return false;
        }

        // Contains @ sign?
        if( !email.contains("@") ){
            return false;
        }

        // Contains a space?
        if( email.contains(" ")){
            return false;
        }

        // Contains more than one @ sign?
        String[] sides = email.split("@");
        // split drops trailing empty parts, so "a@b@" gives two sides and passes.
        if(sides.length > 2){
            return false;
        }

        // Contains two periods (..)?
        if( email.contains("..")){
            return false;
        }

        return true;
    }
}
