/*
 * Returns the Parse SDK's cached logged-in user, or null when no one is signed in, through a class
 * that can be swapped out.
 */
package com.telrivik.skitracks.importexport.sync.parse

import com.parse.ParseUser

class CurrentUserProvider {
    fun getCurrentUser(): ParseUser? = ParseUser.getCurrentUser()
}
