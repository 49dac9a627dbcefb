/*
 * Plain data holder: a past-responses flag, a count and a count filter string.
 */
package com.renraria.android3.triggers;

public class LimitOptionSettings
{
    public boolean usePastResponses;
    public int count;
    public String countFilter;
}
