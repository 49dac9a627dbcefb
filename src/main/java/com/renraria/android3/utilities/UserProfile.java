/*
 * Plain holder filled by UserController.get; set ignores pinLocked.
 */
package com.renraria.android3.utilities;

public class UserProfile {

    public String accessToken;
    public String firstName;
    public String lastName;
    public String email;
    public String encryptedPIN;
    public Boolean pinLocked;

}
