package net.shibboleth.idp.dependencies;

import javax.annotation.Nonnull;

/**
 * A POM as the {@link PomLoader} sees it.
 */
public final class ParsedPom {

    /** Constructor. */
    private ParsedPom() {
    }

    /**
     * The coordinates of one POM.
     *
     * @param groupId the group ID
     * @param artifactId the artifact ID
     * @param version the version
     */
    public record PomArtifact(@Nonnull String groupId, @Nonnull String artifactId,
            @Nonnull String version) {
    }

}
