/*
 * Collects error entries in one in-memory text buffer, each stamped with the time, method and
 * message, and returns it whole on request.
 */
package unnamed;

import java.util.Calendar;

public class ErrorLog {

   private static StringBuffer log = new StringBuffer();
   
   public static void logError(String e, String method) {      
      Calendar rightNow = Calendar.getInstance();
      StringBuffer time = new StringBuffer(6);
      // The hour is unpadded and the minute padded to two digits: five past nine gives 9:05.
      time.append(rightNow.get(Calendar.HOUR_OF_DAY));
      time.append(':');
      int minute = rightNow.get(Calendar.MINUTE);
      if (minute < 10) {
         time.append('0');
      }
      time.append(minute); 
      time.append('\n');
      log.append(time.toString());
      if (method != null) {
         log.append("Method: " + method + "\n");
      } else {
         log.append("Method: not supplied\n");
      }
      if (e != null) {
         log.append("Error: " + e + "\n--------------\n");
      } else {
         log.append("Error: NULL\n--------------\n");
      }
   }
         
   public static String getLog() {
      return log.toString();
   }
}
