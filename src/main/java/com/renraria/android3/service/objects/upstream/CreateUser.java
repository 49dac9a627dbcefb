/*
 * Carries email, password, first name and last name as strings.
 */
package com.renraria.android3.service.objects.upstream;

public class CreateUser {
    public String email;
    public String password;
    public String firstName;
    public String lastName;
}
