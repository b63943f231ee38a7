/*
 * Writes and checks files in an app directory on external storage, built as the storage root plus
 * /Android/data/, the fixed package string and /files/. One FileOutputStream held in a field links
 * the calls: openExternalFile creates the directory if needed and opens the stream, the write
 * methods add to it, and closeExternalFile flushes, closes and clears it. Write calls made before
 * a successful open, or after a close, do nothing because the stream is null. I/O errors are
 * printed and not rethrown.
 */
package com.selveto.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BRFile {
	public static final String packageName = "com.selveto.gdb";
	/**
	 * Static, so the path is available without an instance; for "a.txt" it returns that directory
	 * ending in /files/a.txt.
	 */
	public static String getFullPath(String fileName)
	{
        String path =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+packageName+"/files/";
        String fullPath = path + fileName;
        return fullPath;
	}
	public void delete(String filename)
	{
		File file = new File(this.getPath() +  filename);
		file.delete();
	}
	
	public boolean exists(String filename)
	{
		File file = new File(this.getPath() +  filename);
		if (file.exists())
		{
			return true;
		}
		return false;
	}

	private String getPath()
	{
        String path =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+packageName+"/files/";
		return path;
	}
	
	FileOutputStream outputStream = null;
	
	public void openExternalFile(String filename, Boolean append)
	{
        String path =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+packageName+"/files/";
        try 
        {
        	File filePath = new File(path);
            if (!filePath.exists())
            {
                // try to create the directory
                new File( path ).mkdirs();
            }	
            
            
        	// When append is true, writes add to an existing file; when false, the file is
        	// truncated. If this throws, the field keeps its previous value.
        	outputStream = new FileOutputStream(path + filename, append);
		} 
        catch (IOException e) 
        {
			e.printStackTrace();
		}
	}
	
	public void appendToExternalFile(String content)
	{
		try {
			if (outputStream != null && content != null)
			{
				outputStream.write(content.getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeToExternalFile(String content)
	{
		try {
			if (outputStream != null && content != null)
			{
				outputStream.write(content.getBytes("UTF-8"));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void writeBytesToFile(byte[] byteStream, int len)
	{
		try {
			if (outputStream != null && byteStream != null)
			{
				// Writes only the first len bytes. A len larger than the array makes write throw
				// IndexOutOfBoundsException, which the IOException catch does not handle.
				outputStream.write(byteStream, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}	
	}
	
	public void closeExternalFile()
	{
		try {
			if (outputStream != null)
			{
				outputStream.flush();
				outputStream.close();
				outputStream = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
