/*
 * Carries a single variableId string and no other data.
 */
package com.renraria.android3.service.objects.upstream;

public class ChartVariableRequest {
    public String variableId;
}
