/*
 * Carries only a password string and has no methods.
 */
package com.renraria.android3.service.objects.upstream;

public class DeleteAccount {
    public String password;
}
