package com.quatelin.io.inspector.criteria;

import com.quatelin.io.inspector.Inspectable;

public class FileSizeCriteria extends Criteria
{
	private Comparator comparator = Comparator.EQUALS;
	private long size = 0L;;
	
	public enum Comparator
	{
		LESS_THAN,
		GREATER_THAN,
		EQUALS
	}
	
	public FileSizeCriteria(Comparator comparator, long size)
	{
		setComparator(comparator);
		setSize(size);
	}
	
	public Comparator getComparator()
	{
		return comparator;
	}
	
	/**
	 * Null is ignored, keeping the current comparator, which is EQUALS by default.
	 */
	public void setComparator(Comparator comparator)
	{
		if (comparator != null)
			this.comparator = comparator;
	}
	
	public long getSize()
	{
		return size;
	}
	
	public void setSize(long size)
	{
		this.size = size;
	}
	
	@Override
	public boolean match(Inspectable file)
	{
		boolean result = true;
		
		// Comparisons are strict: LESS_THAN 100 matches 99 bytes but not 100. length() gives 0 for
		// a missing file, and -1 for a zip entry of unknown size.
		switch (comparator)
		{
			case LESS_THAN: 
				if (file.length() >= size)
					result = false;
				break;
			case GREATER_THAN:
				if (file.length() <= size)
					result = false;
				break;
			default: //EQUALS
				if (file.length() != size)
					result = false;
		}
		
		return result;
	}
}
