// Stand-in for the shaded slf4j LoggerFactory that the full program bundles; it hands on to org.slf4j.
package io.confluent.shaded.org.slf4j;

/**
 * Gives a Logger that hands each call on to the real org.slf4j logger of the class.
 */
public final class LoggerFactory {

    private LoggerFactory() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
