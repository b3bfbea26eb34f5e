package com.landanex.ubguard;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class InstanceConfig
extends GuardConfig
{
  /**
   * Replaces the catalog loader: reads instance.properties only, so message.properties and the
   * default for message 14 are not loaded.
   */
  void loadMessages()
  throws IOException
  {
    super.load(new FileInputStream(UBGuard.HOME_DIR + "conf/instance.properties"));
  }

  final void storeInstanceProperties()
  throws IOException
  {
    super.store(new FileOutputStream(UBGuard.HOME_DIR + "conf/instance.properties"), null);
  }
} // InstanceConfig
