/*
 * Builds a chain of file matching criteria from a JSON object. Each recognised key, "size", "data"
 * or "name", becomes one Criteria node, and each new node is attached as the post-criteria of the
 * node before it. The first node is returned as the root, so it matches only when every node in
 * the chain matches. A key whose value fails to parse is logged and skipped, and the remaining
 * keys are still processed.
 */
package com.quatelin.antivirus.engine;

import com.quatelin.JSON.JSONObject;
import com.quatelin.io.inspector.criteria.ContainsBytesCriteria;
import com.quatelin.io.inspector.criteria.Criteria;
import com.quatelin.io.inspector.criteria.FileSizeCriteria;
import com.quatelin.io.inspector.criteria.NameCriteria;
import com.quatelin.mobile.debug.Debug;

import java.util.Iterator;

public class FileCriteriaFactory
{
	public static final String KEY_SIZE = "size";
	public static final String KEY_DATA = "data";
	public static final String KEY_DATA_POSITION = "position";
	public static final String KEY_DATA_CONTAINS = "contains";
	public static final String KEY_NAME = "name";
	public static final String KEY_NAME_POSITION = "position";
	public static final String KEY_NAME_CONTAINS = "contains";
	
	public static Criteria getCriteria(JSONObject json)
	{
		Criteria root = null;
		Criteria child = null;
		Criteria current = null;
		Iterator<String> keys = json.keys();
		
		while(keys.hasNext())
		{
			try
			{
				String key = keys.next();
				
				if (key.equals(KEY_SIZE))
				{
					String value = json.getString(key);
					FileSizeCriteria.Comparator comparator = FileSizeCriteria.Comparator.EQUALS;
					// The offset moves the bound by one so that inclusive forms can use LESS_THAN
					// or GREATER_THAN: "<=100" gives LESS_THAN with 101, and ">=100" gives
					// GREATER_THAN with 99.
					int compOffset = 0;
					
					// Parse comparator
					if (value.startsWith("<="))
					{
						comparator = FileSizeCriteria.Comparator.LESS_THAN;
						compOffset = 1;
						value = value.substring(2);
					}
					else if (value.startsWith(">="))
					{
						comparator = FileSizeCriteria.Comparator.GREATER_THAN;
						compOffset = -1;
						value = value.substring(2);
					}
					else if (value.startsWith("<"))
					{
						comparator = FileSizeCriteria.Comparator.LESS_THAN;
						value = value.substring(1);
					}
					else if (value.startsWith(">"))
					{
						comparator = FileSizeCriteria.Comparator.GREATER_THAN;
						value = value.substring(1);
					}
					else if (value.startsWith("="))
					{
						comparator = FileSizeCriteria.Comparator.EQUALS;
						value = value.substring(1);
					}
					
					// A value with no prefix is treated as EQUALS. Text that is not a number
					// throws here, and the catch below skips this key.
					Long size = Long.parseLong(value);
					current = new FileSizeCriteria(comparator, size + compOffset);
				}
				else if (key.equals(KEY_DATA))
				{
					JSONObject dataCriteria = json.getJSONObject(key);
					long position = dataCriteria.optLong(KEY_DATA_POSITION, -1);
					String contains = dataCriteria.getString(KEY_DATA_CONTAINS);
					
					// getBytes() encodes the text with the platform's default charset.
					current = new ContainsBytesCriteria(position, contains.getBytes());
				}
				else if (key.equals(KEY_NAME))
				{
					JSONObject nameCriteria = json.getJSONObject(key);
					// A missing position defaults to -1, which NameCriteria treats as anywhere in
					// the file name.
					long position = nameCriteria.optLong(KEY_NAME_POSITION, -1);
					String contains = nameCriteria.getString(KEY_NAME_CONTAINS);
					
					current = new NameCriteria(position, contains);
				}
				
				// Ensure we have a link to this node. An unrecognised key leaves current at the
				// previous node, which is not attached to itself.
				if (root == null)
					root = current;
				
				if (child != null && child != current)
					child.attachPostCriteria(current);
				
				child = current;
			}
			catch (Exception ex)
			{
				Debug.log("Problem parsing file criteria attribute", ex);
			}
		}
		
		// Null when the JSON has no keys, or when none of them are recognised or parse.
		return root;
	}
}
