/*
 * Stand-in for the shared library's NonnullAfterInit annotation, which no registry here serves.
 */
package net.shibboleth.shared.annotation.constraint;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a field that is null until its component is initialized. Documentation only. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD, ElementType.METHOD, ElementType.PARAMETER})
public @interface NonnullAfterInit {

}
