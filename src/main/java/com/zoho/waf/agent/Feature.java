/*
 * Holds a named feature with a description and converts it to and from a DataFormat. Both
 * directions use the NAME and DESCRIPTION keys, so getData output can be read back by the
 * DataFormat constructor.
 */
package com.zoho.waf.agent;

import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class Feature
{
  private static final String NAME = "NAME";
  private static final String DESCRIPTION = "DESCRIPTION";
  
  private String name;
  private String desc; 
  
  public Feature(DataFormat ro)
  {
    this.name = ro.getString(NAME);
    this.desc = ro.getString(DESCRIPTION);
  }
  
  public Feature(String name, String description)
  {
    this.name = name;
    this.desc = description;
  }
  
  public DataFormat updateData(DataFormat object)
  {
    return null;
  }

  public DataFormat getData(FormatFactory formatter)
  {
    // The formatter decides the concrete DataFormat type, and this method fills in the two fields.
    DataFormat ro = formatter.newInstance();
    ro.put(NAME, name);
    ro.put(DESCRIPTION, desc);
    return ro;
  }

  public String getName()
  {
    return name;
  }
}
