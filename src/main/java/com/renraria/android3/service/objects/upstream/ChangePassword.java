/*
 * Carries an old and a new password as two plain strings.
 */
package com.renraria.android3.service.objects.upstream;

public class ChangePassword {
    public String oldPassword;
    public String newPassword;
}
