// Stand-in for the host platform's log factory: every log prints to standard error.
package kd.bos.logging;

import java.util.Arrays;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        String name = owner.getName();
        return new Log() {
            private void print(String level, String message, Throwable error) {
                System.err.println(level + " " + name + ": " + message);
                if (error != null) {
                    error.printStackTrace();
                }
            }

            @Override
            public void info(String message) {
                print("INFO", message, null);
            }

            @Override
            public void info(String format, Object... args) {
                // The arguments are printed as a list after the format, not filled into its {}
                // placeholders as the host's logger does; the same holds for the warn and error
                // overloads that take a format.
                print("INFO", format + " " + Arrays.toString(args), null);
            }

            @Override
            public void warn(String message, Throwable error) {
                print("WARN", message, error);
            }

            @Override
            public void warn(String format, Object... args) {
                print("WARN", format + " " + Arrays.toString(args), null);
            }

            @Override
            public void error(String message) {
                print("ERROR", message, null);
            }

            @Override
            public void error(Throwable error) {
                print("ERROR", String.valueOf(error), error);
            }

            @Override
            public void error(String format, Object... args) {
                print("ERROR", format + " " + Arrays.toString(args), null);
            }
        };
    }
}
