/*
 * Maps each documentation kind to two fixed strings, read back through the getters: a content
 * family name and a link type.
 */
package org.lorvevia.ysf.projects.core.documentation;

public enum DocumentationType {
    /**
     * Two of the three constants share the link type "link"; only ASCIIDOC uses "xref".
     */
    BUILT_API_DOCS_HTML("attachments", "link"),
    RAW_GROOVY_SOURCE("source", "link"),
    ASCIIDOC("pages", "xref");

    private final String antoraType;
    private final String antoraLinkType;

    DocumentationType(final String antoraType,final String antoraLinkType) {
        this.antoraType = antoraType;
        this.antoraLinkType = antoraLinkType;
    }

    public final String getAntoraType() {
        return antoraType;
    }

    public final String getAntoraLinkType() {
        return antoraLinkType;
    }
}
