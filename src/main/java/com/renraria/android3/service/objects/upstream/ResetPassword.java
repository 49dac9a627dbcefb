/*
 * Carries only an email string, with no other fields.
 */
package com.renraria.android3.service.objects.upstream;

public class ResetPassword {
    public String email;
}
