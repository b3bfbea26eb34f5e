/*
 * Logger named after the UBGuard package that tags each logged exception with the current context
 * id.
 */
package com.landanex.ubguard;

import com.landanex.ubutils.UBUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

final class GuardLogger
extends Logger
{
//
// Private
//
  private static final String packageName =

    UBGuard.class.getPackage().getName();

  private long contextId;
//
// Package
//
  GuardLogger()
  {
    super(packageName, null);
  } // GuardLogger()

  public final void setContextId(long contextId)
  {
    this.contextId = contextId;
  } // setContextId()

  final void logException(Exception e)
  {
    // The stack trace text is the message, and the context id is its only parameter, available to
    // a formatter as {0}.
    super.log(Level.SEVERE, UBUtils.getStackTrace(e), new Object[] {contextId});
  } // logException()
} // GuardLogger
