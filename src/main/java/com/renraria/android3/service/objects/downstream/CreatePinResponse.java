/*
 * Data holder with two text fields: an existing PIN and a message.
 */
package com.renraria.android3.service.objects.downstream;

public class CreatePinResponse
{
    public String existingPIN;
    public String message;
}
