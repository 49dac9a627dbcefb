/*
 * Carries an old PIN and a new PIN as two strings.
 */
package com.renraria.android3.service.objects.upstream;

public class ChangePin {
    public String oldPIN;
    public String newPIN;
}
