package com.cj.zip;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

/**
 * Extract and defines the tag variable named by the id attribute.
 * 
 */
public class strVariable extends TagExtraInfo {

	/**
	 * Extract and defines the tag variable. Returns a tag with id if
	 * it is set.
	 * @param data Tag Data
	 * @return Variable information array or null if no id available.
	 */
	public VariableInfo [] getVariableInfo(TagData data) {
	    String id = data.getAttributeString("id");
	    // Without an id attribute no scripting variable is declared.
	    if (id == null) {
	        return null;
	    }
	    // AT_END matches doEndTag, which stores the target path under this id only at the end of
	    // the tag.
	    VariableInfo info =
	            new VariableInfo(id,
	            		"java.lang.String",
	            		true,
	    	            VariableInfo.AT_END);
	    VariableInfo [] aInfo = {info};
	    return aInfo;
	}

}
