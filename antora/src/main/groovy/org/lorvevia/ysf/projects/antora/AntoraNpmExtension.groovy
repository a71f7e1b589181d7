/*
 * Gives Antora a separate npm extension, usable on a project or a task, which looks up its Node.js
 * settings through the name of the Antora Node.js extension.
 */
package org.lorvevia.ysf.projects.antora

import org.gradle.api.Project
import org.gradle.api.Task
import org.lorvevia.gradle.nodejs.NpmExtension

class AntoraNpmExtension extends NpmExtension {

    public static final String ANTORA_NPM_NAME = 'antoraNpm'

    AntoraNpmExtension(Project project) {
        super(project)
    }

    AntoraNpmExtension(Task task) {
        super(task,ANTORA_NPM_NAME)
    }

    @Override
    protected String getNodeJsExtensionName() {
        return AntoraNodeExtension.ANTORA_NODE_NAME
    }
}
