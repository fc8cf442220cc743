package com.quatelin.io.inspector;

import com.quatelin.io.inspector.criteria.Criteria;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileInspector 
{
	private List<Criteria> criteriaList;
	private boolean inspectZipFiles = false;
	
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
	 * Whether deepInspect also checks the entries of zip files (off by default).
	 */
	public void inspectZipFiles(boolean inspectZipFiles)
	{
		this.inspectZipFiles = inspectZipFiles;
	}
	
	/**
	 * True when the file starts with a zip entry header, as jar and apk files do too.
	 */
	public static boolean isZipFile(File file)
	{
		byte[] header = new byte[4];
		try (InputStream in = new FileInputStream(file))
		{
			return in.read(header) == 4 && header[0] == 'P' && header[1] == 'K' && header[2] == 3 && header[3] == 4;
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	public static boolean isJarFile(File file)
	{
		String name = file.getName().toLowerCase();
		return (name.endsWith(".jar") || name.endsWith(".apk")) && isZipFile(file);
	}
	
	/**
	 * Returns the matching criteria in list order, or an empty list when none match. With
	 * stopAtFirstMatch, the list holds the first match only.
	 */
	public List<Criteria> inspect(Inspectable file, boolean stopAtFirstMatch)
	{
		List<Criteria> matchingList = new ArrayList<Criteria>();
		
		for (Criteria criteria : criteriaList)
		{
			// A criteria that throws is reported and counted as not matching, and the rest still
			// run.
			try
			{
				if (criteria.matches(file))
				{
					matchingList.add(criteria);
					if (stopAtFirstMatch)
						break;
				}
			}
			catch (Exception e)
			{
				System.out.println("Problem with file criteria comparator: "+e.getMessage());
				e.printStackTrace();
			}
		}
		return matchingList;
	}
	
	/**
	 * Inspects the file and, when zip inspection is on and it is a zip file, its entries. An
	 * archive that can't be read is reported, and only the file itself counts.
	 */
	public List<Criteria> deepInspect(Inspectable file, boolean stopAtFirstMatch)
	{
		List<Criteria> matchingList = inspect(file, stopAtFirstMatch);
		
		if (inspectZipFiles && (matchingList.isEmpty() || !stopAtFirstMatch) && isZipFile(file))
		{
			try
			{
				for (Criteria criteria : inspectJar(file, stopAtFirstMatch))
					if (!matchingList.contains(criteria)) matchingList.add(criteria);
			}
			catch (IOException e)
			{
				System.out.println("Problem reading zip file: "+e.getMessage());
			}
		}
		return matchingList;
	}
	
	/**
	 * Inspects the entries of an apk or jar (or any zip) file, not the file itself.
	 */
	public List<Criteria> inspectJar(Inspectable file, boolean stopAtFirstMatch) throws IOException
	{
		List<Criteria> matchingList = new ArrayList<Criteria>();
		
		try (ZipFile zip = new ZipFile(file))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements() && !(stopAtFirstMatch && matchingList.size() > 0))
			{
				ZipEntry entry = entries.nextElement();
				// Buffered, so that each criteria can mark and reset the entry's one stream.
				try (InputStream stream = new BufferedInputStream(zip.getInputStream(entry)))
				{
					for (Criteria criteria : inspect(new Inspectable(entry, stream), stopAtFirstMatch))
						if (!matchingList.contains(criteria)) matchingList.add(criteria);
				}
			}
		}
		return matchingList;
	}
}
