package com.quatelin.io;

import com.quatelin.io.criteria.Criteria;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileInspector 
{
	private List<Criteria> criteriaList;
	
	public FileInspector()
	{
		criteriaList = new ArrayList<Criteria>();
	}
	
	/**
	 * Keeps the given list itself, so addCriteria and removeCriteria change the caller's list too.
	 */
	public FileInspector(List<Criteria> criteriaList)
	{
		this.criteriaList = criteriaList;
	}
		
	public void addCriteria(Criteria criteria)
	{
		criteriaList.add(criteria);
	}
	
	public void removeCriteria(Criteria criteria)
	{
		criteriaList.remove(criteria);
	}
	
	/**
	 * Returns the matching criteria in list order, or an empty list when none match.
	 */
	public List<Criteria> inspect(File file)
	{
		List<Criteria> matchingList = new ArrayList<Criteria>();
		
		for (Criteria criteria : criteriaList)
		{
			// A criteria that throws is reported and counted as not matching, and the rest still
			// run.
			try
			{
				if (criteria.matches(file))
					matchingList.add(criteria);
			}
			catch (Exception e)
			{
				System.out.println("Problem with file criteria comparator: "+e.getMessage());
				e.printStackTrace();
			}
		}
		return matchingList;
	}
	
	
}
