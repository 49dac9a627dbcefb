/*
 * Holds a registered client: its package, its receiver class and free-form string tags, plus a
 * type and a cached key that identify it. Numeric tags are parsed from their stored strings and
 * fall back to a default when missing, blank or malformed. Over a Parcel only packageName,
 * receiverClass and tags travel, so the type has to be set again after unparceling, as the
 * controller does before calling getKey.
 */
package com.draradex.locationengine.apklib.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Client
		implements
		Parcelable,
		Serializable
{
	// CHECKSTYLE:OFF
	String				type;
	/**
	 * getKey builds this from type and packageName the first time it is called and keeps it.
	 * Setting either field later does not change it.
	 */
	ClientKey			key;
	String				packageName;																// required
	String				receiverClass;															// required
	/**
	 * Stays null until a tag is put or set, and every reader treats null as empty.
	 */
	Map<String, String>	tags;
	
	// CHECKSTYLE:ON
	
	public String getType()
	{
		return (type);
	}
	
	public void setType(final String type)
	{
		this.type = type;
	}
	
	/**
	 * For example the tag "2.5" gives 2.5, while "", "  " or "x" give defval.
	 */
	public double getDouble(final String key, final double defval)
	{
		final String value = tags != null ? tags.get(key) : null;
		
		if (value == null || value.trim().length() == 0)
		{
			return (defval);
		}
		else
		{
			try
			{
				return (Double.parseDouble(value));
			}
			catch (final NumberFormatException nfe)
			{
				return (defval);
			}
		}
	}
	
	/**
	 * Works like getDouble, but the tag is removed even when its value fails to parse.
	 */
	public double removeDouble(final String key, final double defval)
	{
		final String value = tags != null ? tags.remove(key) : null;
		
		if (value == null || value.trim().length() == 0)
		{
			return (defval);
		}
		else
		{
			try
			{
				return (Double.parseDouble(value));
			}
			catch (final NumberFormatException nfe)
			{
				return (defval);
			}
		}
	}
	
	/**
	 * Integer.parseInt does not trim, so " 30" passes the blank check but fails to parse and
	 * yields defval.
	 */
	public int getInt(final String key, final int defval)
	{
		final String value = tags != null ? tags.get(key) : null;
		
		if (value == null || value.trim().length() == 0)
		{
			return (defval);
		}
		else
		{
			try
			{
				return (Integer.parseInt(value));
			}
			catch (final NumberFormatException nfe)
			{
				return (defval);
			}
		}
	}
	
	public int removeInt(final String key, final int defval)
	{
		final String value = tags != null ? tags.remove(key) : null;
		
		if (value == null || value.trim().length() == 0)
		{
			return (defval);
		}
		else
		{
			try
			{
				return (Integer.parseInt(value));
			}
			catch (final NumberFormatException nfe)
			{
				return (defval);
			}
		}
	}
	
	public Client()
	{
	}
	
	/**
	 * Reads the layout that writeToParcel produces: a 0/1 flag before each optional field, then
	 * the tags as key/value string pairs.
	 */
	private Client(final Parcel in)
	{
		if (in.readInt() == 1) // hasPackageName
		{
			packageName = in.readString();
		}
		if (in.readInt() == 1) // hasReceiverClass
		{
			receiverClass = in.readString();
		}
		if (in.readInt() == 1) // hasTags
		{
			tags = new HashMap<String, String>();
			// The parcel holds no tag count, so every remaining string pair up to the parcel's end
			// is read as a tag. A Client must therefore be the last thing in its parcel.
			while (in.dataPosition() < in.dataSize())
			{
				tags.put(in.readString(), in.readString());
			}
		}
	}
	
	/**
	 * Throws NullPointerException when the type is null or the packageName is null or blank.
	 */
	public ClientKey getKey()
	{
		if (key == null)
		{
			if (type == null)
			{
				throw new NullPointerException("type");
			}
			
			if (packageName == null || packageName.trim().length() == 0)
			{
				throw new NullPointerException("packageName");
			}
			
			key = new ClientKey(type, packageName);
		}
		
		return (key);
	}
	
	public String getTag(final String key)
	{
		return (tags != null ? tags.get(key) : null);
	}
	
	public String removeTag(final String key)
	{
		return (tags != null ? tags.remove(key) : null);
	}
	
	public void putTag(final String key, final String value)
	{
		if (tags == null)
		{
			tags = new HashMap<String, String>();
		}
		
		tags.put(key, value);
	}
	
	public void setTags(final Map<String, String> tags)
	{
		this.tags = tags;
	}
	
	public String getPackageName()
	{
		return (packageName);
	}
	
	public void setPackageName(final String packageName)
	{
		this.packageName = packageName;
	}
	
	public String getReceiverClass()
	{
		return (receiverClass);
	}
	
	public void setReceiverClass(final String receiverClass)
	{
		this.receiverClass = receiverClass;
	}
	
	public Map<String, String> getTags()
	{
		return (tags);
	}
	
	/**
	 * Equality and hash come from toString, so two clients match when packageName, receiverClass
	 * and tags print the same. The type is not part of the comparison.
	 */
	@Override
	public boolean equals(final Object object)
	{
		return (object instanceof Client && toString().equals(object.toString()));
	}
	
	@Override
	public int hashCode()
	{
		return (toString().hashCode());
	}
	
	@Override
	public String toString()
	{
		return (new StringBuilder().append("Client").append("{").append("packageName='").append(packageName).append("'").append(", receiverClass='").append(receiverClass).append("'").append(", tags=").append(tags).append("}").toString());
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
		if (packageName != null)
		{
			out.writeInt(1); // hasPackageName
			out.writeString(packageName);
		}
		else
		{
			out.writeInt(0); // hasPackageName
		}
		
		if (receiverClass != null)
		{
			out.writeInt(1); // hasReceiverClass
			out.writeString(receiverClass);
		}
		else
		{
			out.writeInt(0); // hasReceiverClass
		}
		
		// Tags whose value is null or blank are skipped, so they are missing after unparceling.
		if (tags != null)
		{
			out.writeInt(1); // hasTags
			
			final Iterator<String> i = tags.keySet().iterator();
			final int s = tags.size();
			
			for (int j = 0; j < s; j++)
			{
				final String key = i.next();
				final String value = tags.get(key);
				
				if (value != null && value.trim().length() > 0)
				{
					out.writeString(key);
					out.writeString(value);
				}
			}
		}
		else
		{
			out.writeInt(0); // hasTags
		}
	}
	
	public static final Parcelable.Creator<Client>	CREATOR	= new Parcelable.Creator<Client>()
															{
																@Override
																public Client createFromParcel(final Parcel in)
																{
																	return (new Client(in));
																}
																
																@Override
																public Client[] newArray(final int size)
																{
																	return (new Client[size]);
																}
															};
}
