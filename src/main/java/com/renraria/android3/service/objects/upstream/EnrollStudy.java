/*
 * Carries a single confirm flag, which is false unless set.
 */
package com.renraria.android3.service.objects.upstream;

public class EnrollStudy {
    public boolean confirm;
}
