/*
 * Data holder carrying a single text message field and nothing else.
 */
package com.renraria.android3.service.objects.downstream;

public class GeneralMessageResponse {

    public String message;
}
