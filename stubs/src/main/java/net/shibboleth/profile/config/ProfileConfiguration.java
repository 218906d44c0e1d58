/*
 * Stand-in for the profile library's ProfileConfiguration, which no registry here serves.
 */
package net.shibboleth.profile.config;

/** The configuration of one profile for a relying party. */
public interface ProfileConfiguration {

}
