package com.selveto.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DOEventHistory {
    	/**
    	 * HH is the 24-hour field, so morning and evening times stay apart.
    	 */
    	final SimpleDateFormat dateFormat = new SimpleDateFormat("dd-M-yyyy HH:mm:ss", Locale.US);

	 
	  public void addEvent(String theEvent, Context context) 
	  {  
	    // Define the File path and its name  
		File file = new File(context.getFilesDir(),HISTOTRY_LOG_NAME);
		// Once the file is over 524,288 bytes it is deleted whole, and the log restarts with this
		// event.
		if (file.length() > 512 * 1024) //0.5 MB
		{
			file.delete();
		}
		else
		{
			Log.v("DOEventHistory", "file size:" +  file.length() );
		}
	    try
	    {  
	    	
	    	FileOutputStream fileOutputStream = context.openFileOutput(HISTOTRY_LOG_NAME, Context.MODE_APPEND);
	    	// get the current time
	    	Date   dt     = Calendar.getInstance().getTime();  	    			    		
	    	// create the line to write
	        String event = dateFormat.format(dt) + ":" + theEvent + "\n" ;
	    	// getBytes uses the platform default charset.
	    	fileOutputStream.write(event.getBytes());
	        fileOutputStream.close();
	    }
	    catch (Exception ex)
	    {  
	      ex.printStackTrace();  
	    }
	  }  

	  public final static String HISTOTRY_LOG_NAME = "eventhistory";
	  public String getEvents(Context context) 
	  {  
	    // Define the File path and its name  
		File file = new File( context.getFilesDir(),HISTOTRY_LOG_NAME);
		
	    StringBuilder returnedEvents = new StringBuilder();;  
	    try 
	    {  

	    	BufferedReader bufReader = new BufferedReader(new FileReader(file));  
	    	String inputLine; 

	    
	    	//first we read the whole file to understand the size
	    	long totalSize = 0;
	    	// The first pass sums line lengths in characters with newlines left out, so totalSize
	    	// is not the file's byte size.
	    	while ((inputLine = bufReader.readLine()) != null) 
	    	{  
	    		totalSize += inputLine.length();
	    	}  

	    	bufReader.close();

	    	
	    	//now get the last events
	    	BufferedReader bufReader2 = new BufferedReader(new FileReader(file));  

	    	long currentPos = 0;
	    	while ((inputLine = bufReader2.readLine()) != null) 
	    	{  
	    		currentPos += inputLine.length();
	    		// A line is kept once the running total reaches totalSize minus 102,400. With
	    		// 150,000 chars, lines whose total reaches 47,600 or more are returned. Below
	    		// 102,400 the limit is negative and every line is kept.
	    		if (currentPos >= totalSize - (1024 * 100)) //always return only the last 100 kb
	    		{
	    			returnedEvents.append(inputLine);  
	    			returnedEvents.append('\n');    			    		
	    		}
	    	}  	    	
	    	bufReader2.close();

	    }  
	    catch (IOException ex)
	    {  
	      ex.printStackTrace();  
	    }   
	    // A missing file throws FileNotFoundException, which is caught, so an empty string is
	    // returned.
	    return returnedEvents.toString();  
	  }  

	  
}
