package com.bratavik.mpml;

/**
 Compiler Exceptions which occur in the compiler.
 */
public class MpmlException extends Exception
{
  /**
   * Package-private: only classes in this package construct it.
   */
  MpmlException(String msg)
  {
    super(msg);
  }

  MpmlException(String msg, Throwable e)
  {
    super(msg, e);
  }
}
