/*
 * EngineException subtype built from a message alone, with no other fields.
 */
package com.dorterix.nanopage.engine.exception;

public class OfflineFileDownloadPathNotDefinedException extends EngineException
{
  
   public OfflineFileDownloadPathNotDefinedException(String msg)
   {
      super(msg);
   }

}
