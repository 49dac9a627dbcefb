/*
 * Carries a PIN string together with a password string, nothing more.
 */
package com.renraria.android3.service.objects.upstream;

public class CreatePin {
    public String PIN;
    public String password;
}
