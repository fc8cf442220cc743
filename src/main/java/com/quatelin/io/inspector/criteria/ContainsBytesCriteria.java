package com.quatelin.io.inspector.criteria;

import com.quatelin.io.inspector.Inspectable;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

/** ContainsBytesCriteria
 * 
 * Compare file with specified byte content at a known byte location
 */
public class ContainsBytesCriteria extends Criteria {
	private byte[] data = null;
	private long position = -1L;
	public static final long ANYWHERE = -1L;
	
	
	public ContainsBytesCriteria(long position, byte[] data)
	{
		setByteComparator(data);
		setPosition(position);
	}
	
	public byte[] getByteComparator()
	{
		return data;
	}
	
	/**
	 * Null or empty data is ignored and the previous value is kept, which is null right after
	 * construction.
	 */
	public void setByteComparator(byte[] data)
	{
		if (data != null && data.length != 0)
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
	public boolean match(Inspectable file) throws Exception
	{
		boolean result = false;
		
		// FileInspector catches this exception and counts it as no match.
		if (this.position == ANYWHERE)
		{
			throw new IOException("Not currently supported");
		}
		else //compare byte content at specified position
		{
			if (this.position > file.length() || data == null || data.length == 0)
				return false;
			
			if (file.getType() == Inspectable.Type.ZipStream)
				return matchStream(file.getInputStream());
			
			RandomAccessFile randomFile = null;
			
			try 
			{				
				randomFile = new RandomAccessFile(file, "r");
				// With position 4 and two bytes of data, file bytes 4 and 5 are compared. A file that
				// ends before them does not match.
				randomFile.seek(position);
				byte[] fileData = new byte[data.length];
				result = randomFile.read(fileData) == data.length && Arrays.equals(data, fileData);
			}
			finally
			{
				// A failure on close is dropped, so the comparison result or the earlier exception
				// stands.
				if (randomFile !=  null) try { randomFile.close(); } catch (Exception e) {}
			}
		}
		
		return result;		
	}
	
	/**
	 * Compares a zip entry's stream. The stream is shared by every criteria that reads the entry,
	 * so it must support mark: it is marked at its current place and reset there afterwards.
	 */
	private boolean matchStream(InputStream stream) throws IOException
	{
		if (!stream.markSupported())
			throw new IOException("Stream can't be reset for other criteria");
		
		stream.mark((int) Math.min(Integer.MAX_VALUE, position + data.length));
		try
		{
			DataInputStream in = new DataInputStream(stream);
			byte[] streamData = new byte[data.length];
			in.skipBytes((int) position);
			in.readFully(streamData);
			return Arrays.equals(data, streamData);
		}
		catch (EOFException e)
		{
			// The entry ends before the compared bytes do.
			return false;
		}
		finally
		{
			stream.reset();
		}
	}
}
