/*
 * Reports a timestamp as expired when it is null or more than 1800 whole seconds old.
 */
package com.valtenor.sdk;

import java.util.Date;

class DateUtils {
    public static boolean isExpired(Date timestamp){
        if(timestamp == null){return true;}
        else{
            long mili = System.currentTimeMillis() - timestamp.getTime();
            // Integer division: 1,800,999 ms elapsed gives 1800 s, which is not yet expired.
            return (mili / 1000) > 1800;
        }
    }
}
