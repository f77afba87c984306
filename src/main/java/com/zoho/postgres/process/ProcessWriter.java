/*
 * Drains an input stream line by line on its own thread and logs each line at info level unless it
 * contains an ignore substring. Lines containing an error substring are also logged as warnings
 * and set the shared flag to true, which other code holding the same flag can check. Matching
 * lowercases the line with the English locale, so list entries match only if they are lowercase.
 */
package com.zoho.postgres.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProcessWriter extends Thread
{
   private InputStream stream;
   private Logger logger;
   private List<String> errMsgList = null;
   private List<String> ignoreMsgList = null;  // messages to ignore both from info and error
   /**
    * Set to true on any error match and never reset here; it must be non-null whenever errMsgList
    * is given.
    */
   private AtomicBoolean notifyObj = null;

   public ProcessWriter( InputStream stream, Logger logger, List<String> errMsgList, List<String> ignoreMsgList, AtomicBoolean notifyObj )
   {
      this.stream = stream;
      this.logger = logger;
      this.errMsgList = errMsgList;
      this.notifyObj = notifyObj;
      this.ignoreMsgList = ignoreMsgList;
   }

   @Override
   public void run()
   {
      try( BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( stream ) ) )
      {
         String line;
         // Blocks until a full line arrives; the loop ends when the stream reaches its end.
         while( ( line = bufferedReader.readLine() ) != null )
         {
            // Ignoring is checked first, so an ignored line is neither warned about nor logged,
            // even if it also matches an error substring.
            if( ignoreMsgList != null )
            {
               boolean toIgnore = false;
               for( String ignoreMsg : ignoreMsgList )
               {
                  if( line.toLowerCase( Locale.ENGLISH ).contains( ignoreMsg ) )
                  {
                     toIgnore = true;
                     break;
                  }
               }
               if( toIgnore )
               {
                  continue;
               }
            }

            if( errMsgList != null )
            {
               // There is no break, so a line matching two error substrings is warned about twice
               // and is still logged at info below.
               for( String errMsg : errMsgList )
               {
                  if( line.toLowerCase( Locale.ENGLISH ).contains( errMsg ) )
                  {
                     logger.log( Level.WARNING, "Error :::: {0}", line );
                     notifyObj.set( true );
                  }
               }
            }
            logger.info( line );
         }
      }
      catch( IOException e )
      {
         // The reader, and with it the stream, is closed whether reading ends normally or fails.
         logger.log( Level.FINE, e.getMessage() + " from " + stream.getClass().getName(), e );
      }
   }
}
