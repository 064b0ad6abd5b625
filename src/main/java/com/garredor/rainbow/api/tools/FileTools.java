/*
 * Static file helpers for copying streams and files, extracting a zip into a folder, reading a
 * whole file as bytes or text, writing a string, and probing whether a file is readable. The copy
 * helpers all end in copyStream(InputStream, OutputStream), which the file overloads call after
 * opening buffered streams, and which closes both streams itself. Most helpers report failure by
 * printing the exception and returning false or an empty result instead of throwing; readFile is
 * the one that passes IOException to its caller.
 */
package com.garredor.rainbow.api.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileTools
{
	//Utility method to copy from an inputStream to an OutputStream
	public static boolean copyStream(InputStream in,OutputStream out) 
	{
		// Stays false unless the copy, the flush and both closes all complete without an
		// IOException.
		boolean streamCopied  = false;
		try
		{
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream; the > 0 test also ends the loop on a zero-length
			// read.
			while((len = in.read(buf)) > 0)
			{
				out.write(buf,0,len);
			}
			// Both streams are closed here, so callers hand over ownership and must not use either
			// one afterwards.
			in.close();
			out.flush();
			out.close();
			streamCopied = true;
		}
		catch(IOException ex)
		{
			System.out.println("Error copying streams : " + ex);
			ex.printStackTrace();
		}
		
		return streamCopied;
	}
	
    //Utility method to copy from an inputStream to a File
	@SuppressWarnings("resource")
	public static boolean copyStream(InputStream in,File destinationFile) 
	{
		boolean fileCopied = false;
		try
		{
			// If the destination cannot be opened, the catch below reports it and false is
			// returned without reading from in.
			OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile));
			fileCopied = copyStream(in,out);
		}
		catch (IOException ex) 
		{
		    System.out.println("Error copying stream to file (" + destinationFile.getAbsolutePath() + ") :" + ex);
		    ex.printStackTrace();
		}
		
		return fileCopied;
	}
	
	/**
	 * A missing zip file is ignored without any message; the output folder and any missing parents
	 * are created before extraction.
	 */
	public static void unZipFile(String zipFile,String outputFolder)
	{
		File inputZipFile = new File(zipFile);
		if (inputZipFile.exists())
		{
			File folder = new File(outputFolder);
			if (folder.exists() == false)
			{
				folder.mkdirs();
			}
			unZipFile(inputZipFile, folder);
		}
	}
		
	public static void unZipFile(File zipFile,File outputFolder)
	{
		System.out.println("Start unzipping " + zipFile + " to " + outputFolder);
		byte[] buffer = new byte[1024];
		ZipInputStream zis = null;
		FileOutputStream fos = null;
     	try
     	{
     		// Entries are read in archive order; each getNextEntry positions the stream at the
     		// start of that entry's data.
     		zis = new ZipInputStream(new FileInputStream(zipFile));
     		ZipEntry ze = zis.getNextEntry();
     		while(ze!=null)
     		{
     			String fileName = ze.getName();
         		File newFile = new File(outputFolder,fileName);
         		
         		// Entry names may hold .. segments or absolute paths, so each resolved target is
         		// checked against the folder, e.g. '../x.txt' under /cache/a resolves to
         		// /cache/x.txt and is skipped.
         		if (!isInsideFolder(newFile, outputFolder))
         		{
         			System.out.println("skipping entry outside of " + outputFolder + " : " + fileName);
         			// The stream must be advanced before continue, or the loop would keep seeing
         			// the same entry.
         			ze = zis.getNextEntry();
         			continue;
         		}
         		
         		System.out.println("file unzip : "+ newFile.getAbsoluteFile());
         		if (ze.isDirectory())
         		{
         			newFile.mkdirs();
         		}
         		else
         		{
	                //create all non exists folders
	                //else you will hit FileNotFoundException for compressed folder
	                new File(newFile.getParent()).mkdirs();
	                fos = new FileOutputStream(newFile);             
	                int len;
	                // Reads only the current entry's bytes and returns -1 at its end, so this
	                // copies exactly one entry.
	                while ((len = zis.read(buffer)) > 0) 
	                {
	                	fos.write(buffer, 0, len);
	                }
	                fos.close();   
	                // Reset so the finally block only closes an output stream that a failure left
	                // open.
	                fos = null;
         		}
                ze = zis.getNextEntry();
             }
             zis.closeEntry();
        	 zis.close();
        	 
        	 System.out.println("Done unzipping " + zipFile + " to " + outputFolder);

     	}
     	catch(Exception ex)
     	{
     		// Any failure stops extraction; files already written stay in place.
     		ex.printStackTrace();
     	}
     	finally
     	{
     		// Closes what an error mid-extraction left open.
     		try { if (fos != null) fos.close(); if (zis != null) zis.close(); } catch (Exception ex) { }
     	}
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments and symbolic links. The separator suffix
	 * stops a sibling such as /cache/ab from matching folder /cache/a, and the equals test accepts
	 * the folder itself, e.g. an entry named '.'.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException
	{
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String folderPrefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(folderPrefix);
	}
	
	
	//Utility method to copy from a sourceFile to a destinationFile
	public static boolean copyFile(File sourceFile,File destinationFile) 
	{
		boolean fileCopied = false;
		try {
		    // Both files are opened before the copy starts; copyStream then closes both streams.
		    InputStream in = new BufferedInputStream(new FileInputStream(sourceFile));
		    OutputStream out = new BufferedOutputStream(new FileOutputStream(destinationFile));
		    
		    fileCopied = copyStream(in,out);
		} 
		catch (IOException ex) 
		{
		    System.out.println("Error copying file (" + sourceFile.getAbsolutePath() + ") to file (" + destinationFile.getAbsolutePath()+ ") :" + ex);
		    ex.printStackTrace();
		}
		
		return fileCopied;
	}
	
	
	/**
	 * Reads the file at the given path and returns the 
	 * bytes that have been read.
	 * @param path the path to the file to read
	 * @return byte array with the file's data
	 * @throws IOException
	 */
    public static byte[] readFile(String path) throws IOException
    {
            return readFile(new File(path)); 
    }

    /**
     * Reads the given file and returns the bytes 
     * that have been read.
     * @param file the file to read
     * @return byte array with the file's data
     * @throws IOException 
     */
    public static byte[] readFile(File file) throws IOException
    {
        // Opened outside the try, so a missing or unreadable file throws straight to the caller
        // with nothing to close.
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try
        {
            long longlength = randomAccessFile.length();
            // The narrowing cast then comparison catches sizes that do not fit an int, e.g.
            // 3,000,000,000 bytes casts to -1,294,967,296 and fails the check.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            // Blocks until the whole array is filled and throws EOFException if the file ends
            // first.
            randomAccessFile.readFully(data);
            return data;
        }
        finally
        {
            randomAccessFile.close();
        }
    }

    
    public static String readTextFile(String pathname) throws IOException 
    {
    	return readTextFile(new File(pathname));
    }
    
	public static String readTextFile(File file) throws IOException 
	{
        // Errors are printed, not thrown, so the result is the text read before a failure, or
        // empty when the file cannot be opened.
        StringBuilder jsonString = new StringBuilder();

        BufferedInputStream bin = null;
        try 
        {
	       		FileInputStream fin= new FileInputStream(file);
		        bin = new BufferedInputStream(fin);
		        final int chunkSize = 1024;
		        byte[] contents  = new byte[chunkSize];
		
		        int bytesRead;
		        String strFileContents;
		        while( (bytesRead = bin.read(contents)) != -1)
		        {
			            // Each chunk is decoded on its own with the platform default charset.
			            strFileContents = new String(contents, 0, bytesRead);
			            jsonString.append(strFileContents);
		        }
        } 
        catch (FileNotFoundException ex) 
        {
            System.out.println("readTextFile : File not found at " + file.getAbsolutePath() + " Exception : " + ex);
            ex.printStackTrace();
        } 
        catch (IOException ex) 
        {
            System.out.println("readTextFile : Exception while reading the file (" + file.getAbsolutePath() + ") : " + ex);
            ex.printStackTrace();
        }
        finally
        {
	        if (bin != null) 
	        {
	            try 
	            {
	                bin.close();
	            } 
	            catch (IOException ioe) 
	            {
	                System.out.println("readTextFile : Error while closing the stream :" + ioe);
	            }
	        }
        }
        return jsonString.toString();
    }

	public static boolean writeStringToFile(String stringToWrite,File outputFile)
	{
		boolean textWritten = false;
		try
		{
			// FileWriter replaces any existing content and encodes with the platform default
			// charset.
			BufferedWriter outputStream = new BufferedWriter(new FileWriter(outputFile));
			outputStream.write(stringToWrite);
			outputStream.close();
			textWritten = true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return textWritten;
	}
	
	
	
	/**
	 * Probes by opening the file and reading one byte; any exception during the probe, such as a
	 * missing read permission, yields false.
	 */
	public static boolean canReadFile(File file,boolean mustHaveData)
	{
		boolean canRead = file.exists();
    	if (canRead)
    	{
    		canRead = false;
        	try
        	{
        		FileInputStream fin = new FileInputStream(file);
        		int readData = fin.read();
        		fin.close();
        		
        		// read() gives -1 for an empty file and 0 when the first byte is zero, so with
        		// mustHaveData both count as having no data.
        		if (mustHaveData == true &&  readData <= 0)
        		{
        			// file exists but we don't have any data in it
        			canRead = false;
        		}
        		else
        		{
        			canRead = true;
        		}
        	}
        	catch (Exception ex)
        	{
        	}
    	}
    	return canRead;
	}
}
