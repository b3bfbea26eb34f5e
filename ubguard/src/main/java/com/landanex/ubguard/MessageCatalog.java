/*
 * Message texts and settings keyed by code, loaded from conf/message.properties, where a lookup of
 * a missing or empty key throws instead of returning null.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.UBProperty;

import java.io.FileInputStream;
import java.io.IOException;

class MessageCatalog
extends UBProperty
{
  void loadProperties()
  throws IOException
  {
    try(FileInputStream in = new FileInputStream(UBGuard.HOME_DIR + "conf/message.properties"))
    {
      super.load(in);
    }

    // Message 14 reports missing keys, so it must exist; super.getProperty is used because the
    // override would throw.
    if(super.getProperty("14") == null)
      setProperty("14", "Parameter {1} not found.");
  } // loadProperties()

  public String getProperty(String propertyCode)
  {
    String property;

    if((property = super.getProperty(propertyCode)) == null || property.length() == 0)
      throw new RuntimeException(new GuardException((short)14, new String[] {propertyCode}));

    return(property);
  } // getProperty()
} // MessageCatalog
