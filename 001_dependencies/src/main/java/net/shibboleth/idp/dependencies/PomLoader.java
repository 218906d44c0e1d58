package net.shibboleth.idp.dependencies;

import java.nio.file.Path;

/**
 * Loads POMs so they can be parsed.
 * 
 */
public interface PomLoader {

    /**
     * Download the specified POM.
     * 
     * @param artifact the POM to download
     * @return the local copy of the POM
     * @throws Exception if something goes wrong
     */
    Path downloadPom(ParsedPom.PomArtifact artifact) throws Exception;

}
