/*
 * Data holder for a user record: id, token, user type, email, password, first and last name,
 * security PIN and a list of study strings.
 */
package com.renraria.android3.service.objects.downstream;

import java.util.List;

public class UserData
{
    public String _id;

    public String token;

    public String userType;

    public String email;

    public String password;

    public String firstName;

    public String lastName;

    public String securityPIN;

    public List<String> studies;
}
