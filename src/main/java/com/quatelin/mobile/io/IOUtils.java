/*
 * Lists files by walking the external storage tree depth-first with an explicit stack rather than
 * recursion.
 */
package com.quatelin.mobile.io;

import android.os.Environment;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class IOUtils {
	/**
	 * Every regular file below the external storage directory, however deep.
	 */
	public static List<File> listAllFilesInExternalStorage() {
		List<File> files = new ArrayList<File>();
		Deque<File> directories = new ArrayDeque<File>();
		directories.push(Environment.getExternalStorageDirectory());

		while (!directories.isEmpty()) {
			File[] children = directories.pop().listFiles();
			// listFiles returns null for a directory that cannot be read; that branch is skipped,
			// not fatal.
			if (children == null)
				continue;

			for (File child : children) {
				if (child.isDirectory())
					directories.push(child);
				else if (child.isFile())
					files.add(child);
			}
		}

		return files;
	}
}
