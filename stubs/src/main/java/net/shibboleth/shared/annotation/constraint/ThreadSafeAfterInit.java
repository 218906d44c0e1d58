/*
 * Stand-in for the shared library's ThreadSafeAfterInit annotation, which no registry here serves.
 */
package net.shibboleth.shared.annotation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a component that is thread-safe once initialized. Documentation only. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ThreadSafeAfterInit {

}
