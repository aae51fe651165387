/*
 * Static logging front end whose leveled methods consult the BCLogManager singleton before writing
 * to logcat. less, medium and more each map the tag to a log type, compare that type's configured
 * level with their own, and emit the formatted message under a tag prefixed with the level name.
 * logToFile appends tab-separated records to a file in external storage, limited by the shared
 * tagFilter.
 */
package com.valtenor.sdk;

import android.os.Environment;
import android.util.Log;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

class BCLog {
    /**
     * Empty means no filtering: every tag is written by logToFile.
     */
    static String[] tagFilter = new String[0];

    public static class Log {
        private static boolean isLogLevelEnabled(String tag, int logLevel) {
            int tagType = BCLogManager.getInstance().getTypeForTag(tag);     //获取Tag对应的类型
            // Example: tag "BCBeaconRanger" maps to the ranger type; with that type set to MEDIUM
            // (2), less (1) and medium (2) pass and more (3) is dropped. At NONE (0) every level
            // is dropped.
            return BCLogManager.getInstance().getLevelForType(tagType) >= logLevel;     //判断该类型的日志级别是否不低于logLevel
        }

        public static void d(String tag, String format, Object... args) {
        }

        public static void i(String tag, String format, Object... args) {
        }

        public static void e(String tag, String format, Object... args) {
        }

        public static void less(String tag, String format, Object... args) {
            if(isLogLevelEnabled(tag, BCLogManager.BC_LOG_LEVEL_LESS)) {
                // Formatting happens only after the level check, so disabled calls pay no
                // formatting cost.
                String logStr = String.format(format, args);
                // Each level goes to a different logcat priority: less to warn, medium to debug,
                // more to info.
                android.util.Log.w("ValteNorLess_" + tag, logStr);
            }
        }

        public static void medium(String tag, String format, Object... args) {
            if(isLogLevelEnabled(tag, BCLogManager.BC_LOG_LEVEL_MEDIUM)) {
                String logStr = String.format(format, args);
                android.util.Log.d("ValteNorMedium_" + tag, logStr);
            }
        }

        public static void more(String tag, String format, Object... args) {
            if(isLogLevelEnabled(tag, BCLogManager.BC_LOG_LEVEL_MORE)) {
                String logStr = String.format(format, args);
                android.util.Log.i("ValteNorMore_" + tag, logStr);
            }
        }

        private static void logToFile(String prefix, String tag, String msg) {
            if(BCLog.tagFilter.length > 0){
                if(!Arrays.asList(BCLog.tagFilter).contains(tag)) {
                    return;
                }
            }

            // Falls back to bc_log.txt when no application context is available; otherwise the
            // package name keeps apps' files apart.
            String logFileName = String.format("bc_log.txt");

            if(ValteNorSDK.getApplicationContext() != null) {
                logFileName = String.format("bc_log_%s.txt", ValteNorSDK.getApplicationContext().getPackageName());
            }

            //Locale.US, 用于需要一致的结果，而不管正在运行的应用程序的语言环境。
            String timeStamp = String.format(Locale.US, "%02d-%02d %02d:%02d:%02d.%03d", (Calendar.getInstance().get(Calendar.MONTH) + 1), //MONTH返回值为0-11的数字
                    Calendar.getInstance().get(Calendar.DAY_OF_MONTH), Calendar.getInstance().get(Calendar.HOUR_OF_DAY),      //DAY_OF_MONTH返回值为1-31的数字
                    Calendar.getInstance().get(Calendar.MINUTE), Calendar.getInstance().get(Calendar.SECOND),
                    Calendar.getInstance().get(Calendar.MILLISECOND));   //个位数前面会补0

            File file = new File(Environment.getExternalStorageDirectory(), logFileName);    //获取外部存储器的文件目录

            try {
                //创建一个FileWriter对象，该对象将使用默认字符编码写入一个文件（File中）
                //参数1：要写入的文件，文件不存在则自动创建 ；参数2：指明是否以追加方式写入文件
                FileWriter out = new FileWriter(file, true);
                // Record layout is "[pid-tid-uid]", then prefix, timestamp, tag and message,
                // tab-separated with a trailing newline.
                out.write(String.format("[%d-%d-%d]\t%s\t%s\t%s\t%s\n", android.os.Process.myPid(), android.os.Process.myTid(), android.os.Process.myUid(), prefix, timeStamp, tag, msg));
                out.close();
            } catch (IOException e) {
                // Write failures are reported to logcat under the caller's tag and not rethrown.
                android.util.Log.e(tag, e.toString());
            }
        }
    }
}
