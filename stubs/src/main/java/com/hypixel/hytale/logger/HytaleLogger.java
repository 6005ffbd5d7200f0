// Stand-in for the Hytale server API (not the real server): written from the plugin's calls only.
package com.hypixel.hytale.logger;

import java.util.function.Consumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Prints printf-style log lines at INFO and above. */
public final class HytaleLogger {
    private static volatile Consumer<String> output = System.out::println;
    private final String name;

    public HytaleLogger(@Nonnull String name) {
        this.name = name;
    }

    public static HytaleLogger forEnclosingClass() {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        return new HytaleLogger(caller.getSimpleName());
    }

    public static void setOutput(@Nonnull Consumer<String> lines) {
        output = lines;
    }

    public Api atInfo() {
        return at(Level.INFO);
    }

    public Api atWarning() {
        return at(Level.WARNING);
    }

    public Api atSevere() {
        return at(Level.SEVERE);
    }

    public Api at(@Nonnull Level level) {
        return new Api(level, null);
    }

    public final class Api {
        private final Level level;
        private final Throwable cause;

        private Api(@Nonnull Level level, @Nullable Throwable cause) {
            this.level = level;
            this.cause = cause;
        }

        public Api withCause(@Nullable Throwable throwable) {
            return new Api(level, throwable);
        }

        public void log(@Nonnull String format, Object... args) {
            if (level.intValue() < Level.INFO.intValue()) {
                return;
            }
            String text = args == null || args.length == 0 ? format : String.format(format, args);
            output.accept("[" + level.getName() + "] [" + name + "] " + text
                    + (cause == null ? "" : " (" + cause + ")"));
        }
    }
}
