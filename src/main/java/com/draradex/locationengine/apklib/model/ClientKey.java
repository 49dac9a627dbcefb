/*
 * Identifies a client by a pair of type and package name. The controller uses it to look up, store
 * and remove clients. Equality and hash both come from toString, so keys match exactly when the
 * two fields print the same, and a null field compares as the text "null".
 */
package com.draradex.locationengine.apklib.model;

import java.io.Serializable;

public class ClientKey
		implements
		Serializable
{
	final String	packageName;															// required
																							
	// CHECKSTYLE:OFF
	final String	type;
	
	// CHECKSTYLE:ON

	public ClientKey(final String type, final String packageName)
	{
		this.type = type;
		this.packageName = packageName;
	}
	
	/**
	 * @return the packageName
	 */
	public String getPackageName()
	{
		return (packageName);
	}
	
	/**
	 * @return the type
	 */
	public String getType()
	{
		return (type);
	}
	
	@Override
	public boolean equals(final Object object)
	{
		return (object instanceof ClientKey && toString().equals(object.toString()));
	}
	
	@Override
	public int hashCode()
	{
		return (toString().hashCode());
	}
	
	@Override
	public String toString()
	{
		return (new StringBuilder().append("ClientKey").append("{").append("type=").append(type).append(", packageName='").append(packageName).append("'").append("}").toString());
	}
}
