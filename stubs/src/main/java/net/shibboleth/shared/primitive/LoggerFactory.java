/*
 * Stand-in for the shared library's LoggerFactory, which no registry here serves.
 */
package net.shibboleth.shared.primitive;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/** Hands out SLF4J loggers. */
public final class LoggerFactory {

    /** Constructor. */
    private LoggerFactory() {
    }

    /**
     * Get the logger for a class.
     *
     * @param clazz the class that logs
     * @return the logger named after the class
     */
    @Nonnull public static Logger getLogger(@Nonnull final Class<?> clazz) {
        return org.slf4j.LoggerFactory.getLogger(clazz);
    }

}
