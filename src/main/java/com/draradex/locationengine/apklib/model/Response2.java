/*
 * Carries the result of a register or unregister call: a status code, an optional message and
 * optional serializable extras. As a Parcelable it writes a 0/1 presence flag before each field,
 * so the reading constructor can skip absent fields in the same order.
 */
package com.draradex.locationengine.apklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Response2
		implements
		Parcelable,
		Serializable
{
	// CHECKSTYLE:OFF
	int			statusCode	= -1;
	String		message;
	Serializable	extras;
	
	// CHECKSTYLE:ON
	
	public int getStatusCode()
	{
		return (statusCode);
	}
	
	public void setStatusCode(final int statusCode)
	{
		this.statusCode = statusCode;
	}
	
	public void setExtras(final Serializable extras)
	{
		this.extras = extras;
	}
	
	public void setMessage(final String message)
	{
		this.message = message;
	}
	
	public String getMessage()
	{
		return (message);
	}
	
	public Serializable getExtras()
	{
		return (extras);
	}
	
	public Response2()
	{
	}
	
	/**
	 * The read order must match writeToParcel exactly: status code, then message, then extras.
	 */
	private Response2(final Parcel in)
	{
		if (in.readInt() == 1) // hasStatusCode
		{
			statusCode = in.readInt();
		}
		if (in.readInt() == 1) // hasMessage
		{
			message = in.readString();
		}
		if (in.readInt() == 1) // hasExtras
		{
			extras = in.readSerializable();
		}
	}
	
	// Parcelable
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(final Parcel out, final int flags)
	{
		if (statusCode != -1)
		{
			out.writeInt(1); // hasStatusCode
			out.writeInt(statusCode);
		}
		else
		{
			out.writeInt(0); // hasStatusCode
		}
		
		if (message != null)
		{
			out.writeInt(1); // hasMessage
			out.writeString(message);
		}
		else
		{
			out.writeInt(0); // hasMessage
		}
		
		if (extras != null)
		{
			out.writeInt(1); // hasExtras
			// The extras go through Java serialization, so their whole object graph must be
			// Serializable.
			out.writeSerializable(extras);
		}
		else
		{
			out.writeInt(0); // hasExtras
		}
	}
	
	public static final Parcelable.Creator<Response2>	CREATOR	= new Parcelable.Creator<Response2>()
																{
																	@Override
																	public Response2 createFromParcel(final Parcel in)
																	{
																		return (new Response2(in));
																	}
																	
																	@Override
																	public Response2[] newArray(final int size)
																	{
																		return (new Response2[size]);
																	}
																};
}
