/*
 * Maps an Android API level to the names of the platform releases that share it, through one
 * stateless static lookup.
 */
package com.telrivik.skitracks.utils;

public class AndroidVersions {

    /**
     * Returns an array because one level can cover several releases.
     */
    public static String[] getVersionNames(int apiLevel) {

        String[] versionNames;

        // Level 9 gives three names, 2.3 through 2.3.2, and level 10 gives two. Any level without
        // a case, such as 0, 20, 22 or a negative number, falls to the default.
        switch (apiLevel) {
            case 1:
                versionNames = new String[]{"1"};
                break;
            case 2:
                versionNames = new String[]{"1.1"};
                break;
            case 3:
                versionNames = new String[]{"1.5"};
                break;
            case 4:
                versionNames = new String[]{"1.6"};
                break;
            case 5:
                versionNames = new String[]{"2.0"};
                break;
            case 6:
                versionNames = new String[]{"2.0.1"};
                break;
            case 7:
                versionNames = new String[]{"2.1"};
                break;
            case 8:
                versionNames = new String[]{"2.2"};
                break;
            case 9:
                versionNames = new String[]{"2.3", "2.3.1", "2.3.2"};
                break;
            case 10:
                versionNames = new String[]{"2.3.3", "2.3.4"};
                break;
            case 11:
                versionNames = new String[]{"3.0"};
                break;
            case 12:
                versionNames = new String[]{"3.1"};
                break;
            case 13:
                versionNames = new String[]{"3.2"};
                break;
            case 14:
                versionNames = new String[]{"4.0", "4.0.1", "4.0.2"};
                break;
            case 15:
                versionNames = new String[]{"4.0.3", "4.0.4"};
                break;
            case 16:
                versionNames = new String[]{"4.1", "4.1.1"};
                break;
            case 17:
                versionNames = new String[]{"4.2", "4.2.2"};
                break;
            case 18:
                versionNames = new String[]{"4.3"};
                break;
            case 19:
                versionNames = new String[]{"4.4"};
                break;
            case 21:
                versionNames = new String[]{"5.0"};
                break;
            default:
                // An unknown level yields the one-element array {"?"}, so callers never get null
                // or an empty array and can always read index 0.
                versionNames = new String[]{"?"};

        }
        // A new array is built on each call, so a caller can change it without affecting later
        // results.
        return versionNames;
    }

}
