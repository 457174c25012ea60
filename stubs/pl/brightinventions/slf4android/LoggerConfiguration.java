// Stand-in for the slf4android logging library (not served by any registry here): a file handler for
// java.util.logging in the app's files folder.
package pl.brightinventions.slf4android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerConfiguration {
    private static final LoggerConfiguration INSTANCE = new LoggerConfiguration();

    public static LoggerConfiguration configuration() {
        return INSTANCE;
    }

    /**
     * Writes to <files>/<package>.log, appending.
     */
    public static Handler fileLogHandler(Context context) throws IOException {
        FileHandler h = new FileHandler(new File(context.getFilesDir(), context.getPackageName() + ".log").getPath(), true);
        h.setFormatter(new SimpleFormatter());
        return h;
    }

    /**
     * Adds the handler to the named logger ("" is the root), replacing file handlers added before.
     */
    public void addHandlerToLogger(String loggerName, Handler handler) {
        Logger logger = Logger.getLogger(loggerName);
        for (Handler old : logger.getHandlers())
            if (old instanceof FileHandler) {
                logger.removeHandler(old);
                old.close();
            }
        logger.addHandler(handler);
    }
}
