/*
 * Deletes what CVS does not track under a directory: files missing from CVS/Entries are removed,
 * and directories without a CVS subdirectory are deleted whole. cleanit walks the tree and uses
 * getCVSFiles, deleteGarbage and nuketree for those steps.
 */
package com.pelnono.ant;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Delete;

public class CleanToCVS extends SandTask {
	
	protected File directory = null;
	public void setDirectory(File dir) {
		this.directory = dir;
	}

	public void execute() throws BuildException {

		if (directory == null)
			throw new BuildException ("No directory specified");
		cleanit(directory);
		
	}
		

	protected void cleanit(File dir) throws BuildException {

		// A missing directory is skipped quietly.
		if (!dir.exists())
			return;

		File cvsdir = new File ((dir.toString()) + File.separator + "CVS");
		if (!cvsdir.exists()) {
			nuketree(dir);
			return;
		}
			
		String [] keepers = getCVSFiles(cvsdir);
		deleteGarbage (dir, keepers);
			// The directory is listed again after the deletions so only surviving entries are
			// visited, and the CVS directory itself is left out of the recursion.
			File[] remaining = dir.listFiles();
		for (int index=0; index < remaining.length ; index++) {
		   if (remaining[index].isDirectory() && !remaining[index].equals(cvsdir)) 
				cleanit (remaining[index]);
		}

	}
		
	protected void nuketree (File dir) {

		Delete del = (Delete) getProject().createTask("delete");
		if (del == null)
			throw new BuildException("Unable to create Delete task");
		del.setDir(dir);
		// Empty directories are removed too.
		del.setIncludeEmptyDirs(true);
		del.execute();

	}
		
	protected void deleteGarbage(File dir, String [] keepers) {

		// The names are sorted first because binarySearch needs sorted input. Full path strings
		// match because getCVSFiles prefixes each name with the same parent path that listFiles
		// uses.
		Arrays.sort(keepers);

		File[] files = dir.listFiles();
		for (int index=0; index < files.length ; index++) {
			if (!files[index].isDirectory()) {
				int found = Arrays.binarySearch (keepers, files[index].toString());
				if (found < 0) {
					files[index].delete();
				}
			}
		}

	}
		
	protected String[] getCVSFiles(File dir) throws BuildException {


		File entries = new File(dir+File.separator+"Entries");

			
		try {
			ArrayList al = new ArrayList();
			FileReader fr = new FileReader(entries);
			BufferedReader br = new BufferedReader (fr);
			String line =  br.readLine();
			while (line != null) {
				// Lines starting with D are skipped, so directory entries never reach the list.
				// For a file entry such as /Foo.java/1.2/..., the two cuts leave Foo.java.
				if (!line.startsWith("D")) {
					int delim = line.indexOf("/");
					line = line.substring(delim+1);
					delim = line.indexOf("/");
					line = line.substring(0,delim);
						
					// fully qualify the filename.
						
					line = dir.getParent()+File.separator+line;
					al.add(line);
				}
				line = br.readLine();
			}
			br.close();
			String [] retval = (String[]) al.toArray(new String[0]);
			return retval;
		} catch (FileNotFoundException e) {
			throw new BuildException("bad file: "+e);
		} catch (IOException e) {
			throw new BuildException("IO problem: "+e);
		}
	}
		
}
