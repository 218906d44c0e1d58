/*
 * Stand-in for the shared library's AbstractIdentifiableInitializableComponent, which no registry
 * here serves.
 */
package net.shibboleth.shared.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A component with an identifier that is configured through its setters, then initialized once, and
 * only then used.
 */
public abstract class AbstractIdentifiableInitializableComponent {

    /** The component's identifier. */
    @Nullable private String id;

    /** Whether the component has been initialized. */
    private boolean initialized;

    /**
     * Set the component's identifier.
     *
     * @param componentId the identifier
     */
    public void setId(@Nonnull final String componentId) {
        checkSetterPreconditions();
        id = componentId;
    }

    /**
     * Initialize the component; does nothing if it already is.
     *
     * @throws ComponentInitializationException if the component is not fully configured
     */
    public final synchronized void initialize() throws ComponentInitializationException {
        if (!initialized) {
            doInitialize();
            initialized = true;
        }
    }

    /**
     * Check the component's configuration. Subclasses call this first.
     *
     * @throws ComponentInitializationException if the component is not fully configured
     */
    protected void doInitialize() throws ComponentInitializationException {
        if (id == null || id.isBlank()) {
            throw new ComponentInitializationException("Component identifier cannot be null or empty");
        }
    }

    /** Refuse a setter once the component is initialized. */
    protected void checkSetterPreconditions() {
        if (initialized) {
            throw new IllegalStateException("Component has already been initialized and can no longer be changed");
        }
    }

    /** Refuse use of the component before it is initialized. */
    protected void checkComponentActive() {
        if (!initialized) {
            throw new IllegalStateException("Component has not been initialized");
        }
    }

}
