/*
 * Instance settings read from and written back to conf/instance.properties under the guard home
 * directory.
 */
package com.landanex.ubguard;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class InstanceConfig
extends GuardConfig
{
  /**
   * Replaces MessageCatalog's loader without calling it, so the default message 14 is not added
   * here.
   */
  void loadProperties()
  throws IOException
  {
    try(FileInputStream in = new FileInputStream(UBGuard.HOME_DIR + "conf/instance.properties"))
    {
      super.load(in);
    }
  }

  final void storeInstanceProperties()
  throws IOException
  {
    try(FileOutputStream out = new FileOutputStream(UBGuard.HOME_DIR + "conf/instance.properties"))
    {
      super.store(out, null);
    }
  }
} // InstanceConfig
