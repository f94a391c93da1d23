// Stand-in for the shaded slf4j Logger that the full program bundles; it hands on to org.slf4j.
package io.confluent.shaded.org.slf4j;

/**
 * Hands each call on to a real org.slf4j logger; a trailing exception is logged as one.
 */
public class Logger {

    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String format, Object... arguments) {
        delegate.debug(format, arguments);
    }

    public void info(String format, Object... arguments) {
        delegate.info(format, arguments);
    }

    public void warn(String format, Object... arguments) {
        delegate.warn(format, arguments);
    }

    public void error(String format, Object... arguments) {
        delegate.error(format, arguments);
    }
}
