/*
 * Extends File so that criteria can inspect either a file on disk or a zip entry read from an
 * already open stream. The type chosen by the constructor decides where the length and the input
 * come from.
 */
package com.quatelin.io.inspector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public class Inspectable extends File
{
	public enum Type
	{
		File,
		ZipStream
	}
	
	private Type type = Type.File;
	private ZipEntry entry = null;
	private InputStream stream = null;
	
	public Inspectable(String pathname)
	{
		super(pathname);
	}
	
	public Inspectable(File file)
	{
		this(file.getAbsolutePath());
	}
	
	public Inspectable(ZipEntry entry, InputStream stream)
	{
		this(entry.getName());
		this.entry = entry;
		this.stream = stream;
		type = Type.ZipStream;
	}
	
	public Type getType()
	{
		return type;
	}
	
	@Override
	public long length()
	{
		long length = 0;
		
		switch(type)
		{
		case ZipStream:
			// ZipEntry.getSize returns -1 when the size is unknown, so a zip entry's length can be
			// -1.
			length = entry.getSize();
			break;
		case File:
			length = super.length();
			break;
		}
		
		return length;
	}
	
	public InputStream getInputStream() throws Exception
	{
		InputStream inputStream = null;
		
		switch(type)
		{
		case ZipStream:
			// The same stream is returned on every call, so reading from it advances it for all
			// callers.
			inputStream = stream;
			break;
		default:
			inputStream = new FileInputStream(this);
			break;
		}
		
		return inputStream;
	}
}
