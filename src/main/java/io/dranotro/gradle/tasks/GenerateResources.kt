/*
 * Writes a map of generated strings into an Android values resource file under the output
 * directory. The map comes from the entries function, called once per run, so it reflects values
 * at execution time. The input string is a declared task input, so Gradle reruns the task when it
 * changes.
 */
package io.dranotro.gradle.tasks

import java.io.File
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

open class GenerateResources @Inject constructor(
        @get:Input val input: String,
        @get:OutputDirectory val outputDir: File,
        private val entries: () -> Map<String, String>
) : DefaultTask() {

    @TaskAction
    fun generateResources() {
        // The whole directory is removed, so entries dropped from the map and any other files
        // placed there do not survive a run; mkdirs then recreates values/.
        if (outputDir.exists()) {
            outputDir.deleteRecursively()
        }

        val outputFile = File(outputDir, "values/generated.xml")
        outputFile.parentFile.mkdirs()

        val resources = entries()

        project.logger.error("Writing generated resources: ${outputFile.path} $resources")

        outputFile.writeText(
                buildString {
                    // Build XML header
                    append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                    append("<resources>\n")
                    // Build resource fields
                    for ((name, value) in resources) {
                        // translatable="false" keeps these generated strings out of Android's
                        // missing-translation checks.
                        // Values may hold & or <, which would break the XML.
                        val text = value.replace("&", "&amp;").replace("<", "&lt;")
                        // & is replaced before <, or the produced &lt; would become &amp;lt;; for
                        // example ("app_name", "A & B") is written as <string name="app_name"
                        // translatable="false">A &amp; B</string>.
                        append("<string name=\"$name\" translatable=\"false\">$text</string>\n")
                    }
                    // Build the rest
                    append("</resources>\n")
                }
        )
    }
}
