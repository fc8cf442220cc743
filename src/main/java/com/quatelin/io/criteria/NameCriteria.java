/*
 * Decides whether a file's lowercased name contains a given text, either anywhere or starting
 * exactly at a given index.
 */
package com.quatelin.io.criteria;

import java.io.File;
import java.io.IOException;

/** NameCriteria
 * 
 * Compare file name 
 */
public class NameCriteria extends Criteria
{
	private String data = null;
	private long position = -1L;
	public static final long ANYWHERE = -1L;
	
	public NameCriteria(long position, String data)
	{
		setStringComparator(data);
		setPosition(position);
	}
	
	public String getStringComparator()
	{
		return data;
	}
	
	public void setStringComparator(String data)
	{
		// A null or empty value leaves the old one, so a new instance keeps null and never
		// matches.
		if (data != null && data.length() != 0)
			this.data = data;
	}
	
	public void setPosition(long pos)
	{
		this.position = pos;
	}
	
	public long getPosition()
	{
		return position;
	}
	
	@Override
	public boolean match(File file) throws IOException
	{
		boolean result = true;
		
		if (this.position == ANYWHERE)
		{
			// Only the name is lowercased, so data containing capitals finds nothing.
			if (data == null || file.getName().toLowerCase().indexOf(data) <= -1) result = false;
		}
		else //compare name content at specified position
		{
			if (this.position > file.getName().length() || data == null || data.length() == 0)
				result = false;
			else
			{
				// indexOf gives the first occurrence: "report.txt" with "port" at 2 matches.
				if (file.getName().toLowerCase().indexOf(data)!= this.position)
					result = false;
			}
		}
		
		return result;		
	}
}
