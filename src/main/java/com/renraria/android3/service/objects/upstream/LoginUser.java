/*
 * Carries an email and password pair as two strings.
 */
package com.renraria.android3.service.objects.upstream;

public class LoginUser {
    public String email;
    public String password;
}
