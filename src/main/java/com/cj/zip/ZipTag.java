package com.cj.zip;

import java.io.File;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;

/**
 * JSP tag that zips a file or a directory.
 *
 * To run the tag, place in the following in the JSP page:
 *
 *
 *<zip:zip source="/tmp/upload.txt" id="varId">
 * </zip:zip>
 *
 *
 * The zipping may be performed on a file or a directory. The zipping
 * of a directory is with the subfolders. When no target is given, the
 * zip is written to the servlet temp directory, named after the
 * session id.
 * 
 */
public class ZipTag extends BodyTagSupport {
	
	/**
	 * The file to be zipped.
	 */
    private String source = null;
    
    /**
     * Target file to receive the zip contents
     */
    private String target = null;
    
	
	/**
	 * An optional id of the tag. When it is set, the path of the
	 * target file is stored as a page attribute under this name.
	 */
    private String id = null;
    	
    /**
	 * Body content of the tag; only cleared.
	 */
    private String sBody = null;
    

	/**
	 * Setter to source attribute.
	 */
    public void setSource(String source){
	    this.source = source;
	}
	
	/**
	 * Getter method, returns the value of source.
	 */
	public String getSource() {
	    return source;
	}
	
	/**
	 * Setter to target attribute.
	 */
    public void setTarget(String target){
	    this.target = target;
	}
	
	/**
	 * Getter method, returns the value of target.
	 */
	public String getTarget() {
	    return target;
	}
	
	
	/**
	 * Setter to id attribute.
	 */
    public void setId(String id) {
		this.id = id;
	}

	/**
	 * Getter method for id.
	 */
	public String getId() {
		return id;
	}

	
	/**
	 * Evalutes the tag body. We provide no processing here, as
	 * all work is done in doEndTag.
	 */
	public int doAfterBody() throws JspException {
		return SKIP_BODY;
	}

	/**
	 * DO the processing of source attribute, the actual beef.
	 */
	public int doEndTag() throws JspException {
		
		File sourceFile = lookupFile(source);
		if(sourceFile == null) {
			throw new JspException("Zip: could not get file "+source);
		}
		// A missing source also fails here, because canRead is false for a file that does not
		// exist.
		if(!sourceFile.canRead()) {
			throw new JspException("Zip: could not read "+source);
		}
		
		// With no target, the zip goes to the servlet temp directory as "<session id>.zip", so a
		// session that runs the tag again overwrites its earlier zip.
		if(target == null) {
			target = ((File)pageContext.getServletContext()
						.getAttribute("javax.servlet.context.tempdir"))
						.getAbsolutePath();
			// The separator is added only if missing, e.g. "/tmp/work" becomes
			// "/tmp/work/ABC123.zip".
			if(!target.endsWith("/"))
				target+="/";
			target += pageContext.getSession().getId()
					+".zip";
		}
		
		// Here we process the source attribute
		String outcome = null;
		// Anything that is not a plain file, a directory included, is handed to zipFolder.
		if(sourceFile.isFile()) {
			outcome = ZipUtil.zipFile(pageContext.getServletContext(),
								source,
								lookupFile(target));
		}
		else {
			outcome = ZipUtil.zipFolder(pageContext.getServletContext(),
					source,
					lookupFile(target));
		}
		
		if(outcome != null) {
			throw new JspException("Zip: could not zip data "+outcome);
		}
		
		// The stored value is the target string as given or built, not the path lookupFile
		// resolved it to.
		if(id != null){
			pageContext.setAttribute(id,
						target,
						PageContext.PAGE_SCOPE);
		}
		
		// Clearing the attributes lets a reused tag instance fall back to the temp-directory
		// default when no target is set.
		dropData();
		
		// We have to evaluate the page anyway
		return EVAL_PAGE;
		
	}

	/**
	 * Drops the read data.
	 */
	public void release(){
		dropData();
	}

	/**
	 * Drops the read data. Used to free memory by dropping read 
	 * data.
	 */
	private void dropData(){
	    
		source = null;
	    target = null;
		id = null;
		sBody = null;
	}
	
	/**
	 * Looks up the file in the servlet context.
	 * @param path The relative or absolute path of the file to get.
	 * @return The file, relative paths resolved against the web app root.
	 */
	private File lookupFile(String path) {
	    // Absolute paths are used as they are; relative ones resolve against the web app root,
	    // e.g. "data/a.txt" becomes "<root>/data/a.txt".
	    File fileTest = new File(path);
	    if(fileTest.isAbsolute()) {
	        return fileTest;
	    }
	    fileTest = new File(pageContext.getServletContext()
	            				.getRealPath("/"), path);
	    return fileTest;
	}

}
