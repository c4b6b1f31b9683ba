/*
 * EngineException subtype with a message-only constructor, told apart from others solely by its
 * type when caught.
 */
package com.dorterix.nanopage.engine.exception;

public class ImageDownloadPathNotDefinedException extends EngineException
{
   private static final long serialVersionUID = -529669126003230237L;

   public ImageDownloadPathNotDefinedException(String msg)
   {
      super(msg);
   }
}
