package com.cj.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContext;

/**
 * Provides static utility methods for zipping. You can use
 * this class not only through the JSP Tag, but also when your
 * servlet needs this functionality
 * 
 */
public class ZipUtil {
    
    /**
     * Zip the single file. The method puts the file data into the
     * zip without the path.
     * @param context The servlet context to get the real path.
     * @param source The source file to zip.
     * @param target The target file to receive the file.
     * @return The outcome of the operation, null is OK.
     */
	public static String zipFile(ServletContext context,
            						String source,
            						File target){
        FileOutputStream fileOutput = null;
        ZipOutputStream zipOutput = null; 
        // Failure to open the target returns the exception text as the outcome; null alone means
        // success.
        try {
             fileOutput = new FileOutputStream(target);
             zipOutput = new ZipOutputStream(fileOutput);
        }
        catch(Exception e){
            e.printStackTrace();
            return e+"";
        }
        byte[] buffer = new byte[1024];
        FileInputStream input = null;
        try {
	        input = 
	        		new FileInputStream(lookupFile(source, context));
	        
	        // Putting the entry in the parent folder
	        int index = source.lastIndexOf("/");
	        
	        // For Windows
		    if(index < 0){
		        // The backslash is searched only when the path has no forward slash.
		        index = source.lastIndexOf("\\");
		    }
		    String entryName = source;
		    // Only the last name segment is kept, e.g. "/tmp/upload.txt" gives the entry
		    // "upload.txt"; a bare name is used whole.
		    if(index >= 0) {
		    	entryName = source.substring(index+1);
		    }
		    ZipEntry entry = new ZipEntry(entryName);
		    zipOutput.putNextEntry(entry);
		    int len;
            while((len = input.read(buffer)) > 0)
            {
                zipOutput.write(buffer, 0, len);
            }
	        input.close();
	    }
	    catch (Exception e){
            e.printStackTrace();
            // Every stream is closed, so that no file stays open.
            try { if(input != null) input.close(); } catch (Exception ce) { }
            try { zipOutput.close(); } catch (Exception ce) { }
            try { fileOutput.close(); } catch (Exception ce) { }
            return e+"";
        }
        try
        {
            // Closing writes the zip's central directory, without which the archive cannot be
            // read.
            zipOutput.flush();
            zipOutput.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The target is closed even when closing the zip fails.
            try { fileOutput.close(); } catch (Exception ce) { }
            return e+"";
        }
        return null;
    }
    
    /**
     * Zip entire folder that's located either in the Web App root
     * or in absolute path file system. The data are placed into a zip
     * file.
     * @param context The servlet context to do the resource lookup.
     * @param source Folder to copy from
     * @param target Target file to receive the data.
     * @return The outcome of the operation, null is OK.
     */
    public static String zipFolder(ServletContext context,
            				String source,
            				File target){
        FileOutputStream fileOutput = null;
        ZipOutputStream zipOutput = null; 
        try
        {
             fileOutput = new FileOutputStream(target);
             zipOutput = new ZipOutputStream(fileOutput);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return e+"";
        }
        // The empty parent makes every entry start with "/" and the folder name, e.g. folder
        // "docs" holding a.txt gives "/docs/a.txt". The first error inside the walk is the
        // outcome, unless closing fails.
        String outcome = addFolderToZip(context, "", source, zipOutput);
        
        try
        {
            zipOutput.flush();
            zipOutput.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The target is closed even when closing the zip fails.
            try { fileOutput.close(); } catch (Exception ce) { }
            return e+"";
        }
        return outcome;
    }
 
    /**
     * Adds the file or folder to the zip file. Makes a decision what to
     * do upon the file type.
     * @param context The servlet context to do the resource lookup.
     * @param parent A parent (virtual) folder.
     * @param source Folder or File to add to target path.
     * @param zipOutput Zip output file.
     * @return The outcome of the operation, null is OK.
     */
    private static String addToZip(ServletContext context,
            				String parent,
				            String source,
				            ZipOutputStream zipOutput){
        
        File fileTest = lookupFile(source, context);
        // Subfolders recurse with a longer parent, e.g. "docs/sub/b.txt" becomes the entry
        // "/docs/sub/b.txt".
        if(fileTest.isDirectory()){
            return addFolderToZip(context, parent, source, zipOutput);
        }
        
        // Just the file I add here.
        byte[] buffer = new byte[1024];
        FileInputStream input = null;
        try
        {
            input = 
            			new FileInputStream(
		            			lookupFile(source, context));
            ZipEntry entry = 
                new ZipEntry(parent+"/"+fileTest.getName());
            zipOutput.putNextEntry(entry);

            int len;
            while((len = input.read(buffer)) > 0)
            {
                zipOutput.write(buffer, 0, len);
            }
            input.close();
        }
        catch (Exception e)
        {
            // A file that fails is printed and returned, and the walk carries on with the next name.
            e.printStackTrace();
            try { if(input != null) input.close(); } catch (Exception ce) { }
            return e+"";
        }
        return null;
    }
    
    /**
     * Adds the entire folder structure to the zip.
     * @param context The servlet context to do the resource lookup. 
     * @param parent A parent (virtual) folder.
     * @param source Source folder.
     * @param zipOutput Zip output file.
     * @return The first failure in the folder, null is OK.
     */
    private static String addFolderToZip(ServletContext context,
            					String parent,
								String source,
            					ZipOutputStream zipOutput){
        File sourceFile = lookupFile(source, context);
        // list() returns null when the path is not a listable directory.
        String [] files = sourceFile.list();
        
        if(files == null) {
            return "could not list "+sourceFile;
        }
        String outcome = null;
        try
        {
        
	        int index = 0;
	        
	        // The loop ends only by exception, once index reaches files.length. No directory
	        // entries are written, so an empty folder does not appear in the zip.
	        while(true)
	        {
	            String result = addToZip(context,
	            		parent+"/"+sourceFile.getName(),
	            		source+"/"+files[index],
	            		zipOutput);
	            if(outcome == null) {
	                outcome = result;
	            }
	            index++;
	        }
        }
        catch (Exception e)
        {
            // the loop ends when the index runs past the listing
        }
        return outcome;
    }
    
    /**
     * Looks up the file in the servlet context.
     * @param path The relative or absolute path of the file to get.
     * @param context The ServletContext.
     * @return The file, relative paths resolved against the web app root.
     */
    private static File lookupFile(String path,
            						ServletContext context){
        File fileTest = new File(path);
        if(fileTest.isAbsolute()) {
            return fileTest;
        }
        fileTest = new File(context.getRealPath("/"), path);
        return fileTest;
    }
}
