/*
 * Data holder for an account's email, names, security PIN and token.
 */
package com.renraria.android3.service.objects.downstream;

public class CreateAndLoginResponse
{
    public String email;
    public String firstName;
    public String lastName;
    public String securityPIN;

    public String token;
}
