package org.lorvevia.ysf.projects.core.documentation;

import java.util.concurrent.Callable;

import org.gradle.api.provider.Provider;

/**
 * Describes some entity that can be documented in some way.
 */
public interface DocumentationEntity {
    /**
     * The page driving the entity documentation.
     *
     * @param entryPoint Page identifier <b>relative</b> to the root module of Antora.
     */
    void setEntryPoint(final String entryPoint);

    /**
     * The page driving the entity documentation.
     *
     * @param provider Page identifier <b>relative</b> to the root module of Antora.
     */
    void setEntryPoint(final Provider<String> provider);

    /**
     * Sets a provider for a title label for a documented entity.
     */
    void setTitleProvider(final Callable<String> provider);

    /**
     * Sets a provider for a title label for a documented entity.
     */
    void setTitleProvider(final Provider<String> provider);

    /**
     * Sets an entry that will be used to identify a section in the documentation
     * tree menu.
     * <p>
     * The section should exist in the documentation so be sure to declare the entry
     * {@code entities} contains an entry point to one of those sections.
     */
    void setSection(final String section);
}
