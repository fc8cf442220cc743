/*
 * Watches a directory tree by starting one FileObserver per directory, found by walking the tree
 * when watching starts. Each child observer also listens for new or moved-in directories and walks
 * them the same way, but passes only events matching the caller's mask on to onEvent, with a full
 * path. stopWatching stops and drops all the child observers.
 */
package com.quatelin.mobile.io;

import android.os.FileObserver;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * A FileObserver for a whole tree: one observer per directory below the path, including the
 * directories made while watching. onEvent receives the full path of the file concerned.
 */
public abstract class RecursiveFileObserver extends FileObserver {
	/**
	 * Added to every child observer's mask so new directories are seen even when the caller's mask
	 * leaves them out.
	 */
	private static final int NEW_DIRECTORY = CREATE | MOVED_TO;

	private final String path;
	private final int mask;
	private final List<SingleFileObserver> observers = new ArrayList<SingleFileObserver>();
	private boolean watching = false;

	public RecursiveFileObserver(String path, int mask) {
		super(path, mask);
		this.path = path;
		this.mask = mask;
	}

	@Override
	public synchronized void startWatching() {
		// A second start while watching would add duplicate observers for every directory.
		if (watching)
			return;

		watching = true;
		watchTree(path);
	}

	@Override
	public synchronized void stopWatching() {
		watching = false;

		for (SingleFileObserver observer : observers)
			observer.stopWatching();

		observers.clear();
	}

	@Override
	public abstract void onEvent(int event, String fullPath);

	/**
	 * Synchronized because it is also called from the child observers' event callbacks while start
	 * or stop may run.
	 */
	private synchronized void watchTree(String root) {
		Deque<File> directories = new ArrayDeque<File>();
		directories.push(new File(root));

		// Checking watching on each step lets a stopWatching call end a walk that is still in
		// progress.
		while (watching && !directories.isEmpty()) {
			File directory = directories.pop();

			SingleFileObserver observer = new SingleFileObserver(directory.getAbsolutePath());
			observers.add(observer);
			observer.startWatching();

			File[] children = directory.listFiles();
			if (children == null)
				continue;

			for (File child : children) {
				if (child.isDirectory())
					directories.push(child);
			}
		}
	}

	private class SingleFileObserver extends FileObserver {
		private final String directory;

		SingleFileObserver(String directory) {
			super(directory, mask | NEW_DIRECTORY);
			this.directory = directory;
		}

		@Override
		public void onEvent(int event, String name) {
			// A null name means the event concerns the watched directory itself, which has no
			// child path to report.
			if (name == null)
				return;

			String fullPath = directory + File.separator + name;

			// Creating directory b inside watched directory a gives the name "b" and the path
			// "a/b", which is then walked so b and any directories already inside it get their own
			// observers.
			if ((event & NEW_DIRECTORY) != 0 && new File(fullPath).isDirectory())
				watchTree(fullPath);

			// Only events in the caller's mask are reported; a CREATE caught just for tracking
			// directories is not passed on unless the mask includes it.
			if ((event & mask) != 0)
				RecursiveFileObserver.this.onEvent(event, fullPath);
		}
	}
}
