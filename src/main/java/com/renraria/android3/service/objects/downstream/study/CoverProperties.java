/*
 * Serializable pair of strings, image and bgcolor, with no behavior.
 */
package com.renraria.android3.service.objects.downstream.study;

import java.io.Serializable;

public class CoverProperties implements Serializable {
    public String image;
    public String bgcolor;
}
