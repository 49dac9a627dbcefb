/*
 * A location with a fixed "Point" type tag and a coordinates array filled by callers.
 */
package com.renraria.android3.service.objects.upstream.Submission;

import java.io.Serializable;

public class GeoInfo implements Serializable {
	
	public String type = "Point";
	public double[] coordinates;

}
