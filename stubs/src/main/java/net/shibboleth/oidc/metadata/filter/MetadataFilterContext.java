/*
 * Stand-in for the OIDC metadata library's MetadataFilterContext, which no registry here serves.
 */
package net.shibboleth.oidc.metadata.filter;

/** The context in which metadata is filtered. */
public class MetadataFilterContext {

}
