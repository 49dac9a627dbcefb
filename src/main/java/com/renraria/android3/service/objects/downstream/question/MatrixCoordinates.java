/*
 * Plain holder of two string lists, one named x and one y.
 */
package com.renraria.android3.service.objects.downstream.question;

import java.util.List;

public class MatrixCoordinates {

    public List<String> x;
    public List<String> y;
}
