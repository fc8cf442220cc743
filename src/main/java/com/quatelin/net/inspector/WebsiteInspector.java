package com.quatelin.net.inspector;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks websites against a list of hosts. A host also covers its subdomains: "malware.example"
 * matches www.malware.example.
 */
public class WebsiteInspector
{
	private List<String> criteriaList;
	
	/**
	 * Keeps the given list of hosts itself.
	 */
	public WebsiteInspector(List<String> criteriaList)
	{
		this.criteriaList = criteriaList;
	}
	
	/**
	 * Compares the website's host only (its page is not fetched). Returns the matching hosts in
	 * list order, or an empty list; with stopAtFirstMatch, the first match only.
	 */
	public List<String> shallowInspect(InspectableWebsite website, boolean stopAtFirstMatch)
	{
		List<String> matchingList = new ArrayList<String>();
		String host = website.getHost();
		
		if (host == null)
			return matchingList;
		
		for (String criteria : criteriaList)
		{
			String listed = criteria.toLowerCase();
			if (host.equals(listed) || host.endsWith("." + listed))
			{
				matchingList.add(criteria);
				if (stopAtFirstMatch)
					break;
			}
		}
		return matchingList;
	}
}
