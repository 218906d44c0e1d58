/*
 * Stand-in for the shared library's Criterion, which no registry here serves.
 */
package net.shibboleth.shared.resolver;

/** A criterion that a resolver is given. */
public interface Criterion {

}
