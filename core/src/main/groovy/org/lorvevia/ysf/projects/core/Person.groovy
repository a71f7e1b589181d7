/*
 * Holds the identifier, name and e-mail of one individual; Groovy's @ToString and
 * @EqualsAndHashCode derive the text form, equality and hash code from these fields.
 */
package org.lorvevia.ysf.projects.core

import groovy.transform.EqualsAndHashCode
import groovy.transform.ToString

/** Represents an individual.
 *
 * <p>
 *     This is used for storing information about an individual i.e. a maintainer, developer, contributor etc.
 * </p>
 */
@ToString
@EqualsAndHashCode
class Person {

    /** An identifier for an individual on some review site or maintainer site.
     *
     */
    String id

    /** The name of this person.
     *
     */
    String name

    /** An e-mail address that can be used to contact this person.
     *
     */
    String email

    /**
     * All parameters default to null, so Person(), Person(id) and Person(id, name) are valid
     * calls.
     */
    Person(
        String id = null,
        String name = null,
        String email = null
    ) {
        this.id = id
        this.name = name
        this.email = email
    }
}
