package com.quatelin.io.criteria;

import java.io.File;
import java.io.IOException;

public abstract class Criteria 
{
	private Criteria postCriteria = null;
	
	public final void attachPostCriteria(Criteria criteria)
	{
		postCriteria = criteria;
	}
	
	public void removePostCriteria()
	{
		postCriteria = null;
	}
	
	/**
	 * Without a post criteria, this match decides alone. With one, both must hold, and the post
	 * criteria runs only if this one matched. Only its match is used, not its own post criteria.
	 */
	public final boolean matches(File file) throws IOException
	{
		return postCriteria != null && match(file) ? postCriteria.match(file): //don't call post-processing criteria if already false
			   postCriteria != null ? false : match(file);  //without attached criteria, only this match decides
	}
	
	protected abstract boolean match(File file) throws IOException;
}
