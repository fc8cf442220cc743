package com.quatelin.io.inspector.criteria;

import com.quatelin.io.inspector.Inspectable;

import java.io.IOException;

public class NameCriteria extends Criteria
{
	/**
	 * Matches the text at any position in the file name.
	 */
	public static final long ANYWHERE = -1;
	
	// Comparator
	private String data = null;
	
	// Position in the file name
	// -1 indicates anywhere in the file name
	private long position = ANYWHERE;
	
	public NameCriteria(long position, String name)
	{
		setStringComparator(name);
		setPosition(position);
	}
	
	public String getStringComparator()
	{
		return data;
	}
	
	public void setStringComparator(String data)
	{
		// Null or empty text is ignored and the previous value is kept. The text is lowercased,
		// as the file name is before the search.
		if (data == null ||
				data.length() == 0)
			return;
		
		this.data = data.toLowerCase();
	}
	
	public void setPosition(long position)
	{
		this.position = position;
	}
	
	public long getPosition()
	{
		return position;
	}
	
	@Override
	public boolean match(Inspectable inspectable) throws IOException
	{
		boolean matched = true;
		
		// The file name is lowercased before the search.
		if (position == ANYWHERE)
		{
			if (data == null || !(inspectable.getName().toLowerCase().indexOf(data) > -1))
				matched = false;
		}
		else if (position > inspectable.getName().length() ||
				data == null ||
				data.length() == 0)
			matched = false;
		else
		{
			// Only the first occurrence is checked, so a later occurrence at the given position
			// does not match.
			if (!(inspectable.getName().toLowerCase().indexOf(data) == position))
				matched = false;
		}
		
		return matched;
	}
	
}
