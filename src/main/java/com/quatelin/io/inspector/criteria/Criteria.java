package com.quatelin.io.inspector.criteria;

import com.quatelin.io.inspector.Inspectable;

public abstract class Criteria
{	
	private Criteria postCriteria = null;
	
	public final void attachPostCriteria(Criteria next)
	{
		// Replaces any criterion attached earlier.
		postCriteria = next;
	}
	
	public void removePostCriteria()
	{
		postCriteria = null;
	}
	
	/**
	 * True only if this criterion and the attached post-criteria, with its own post-criteria in
	 * turn, all match; with none attached, this criterion alone decides.
	 */
	public final boolean matches(Inspectable inspectable) throws Exception
	{
		boolean isMatched = false;
		
		if (postCriteria != null)
		{
			if (match(inspectable))
				isMatched = postCriteria.matches(inspectable);
		}
		else if (postCriteria == null)
		{
			isMatched = match(inspectable);
		}
		
		return isMatched;
	}
	
	protected abstract boolean match(Inspectable inspectable) throws Exception;
}
