/*
 * Adds a "dranotro" extension to a project and registers tasks that read it:
 * validateGitRepository, readPrompt, generateResources, and, per release variant of an Android
 * application, tag and upload tasks. The resources map is read only after the build script has
 * been evaluated. The tag and upload settings are handed to those tasks when each release variant
 * is seen. Every variant gets one shared generated-resources folder, which generateResources
 * builds. The upload task depends on that variant's assemble task. A helper runs external commands
 * for the tasks and tests.
 */
package io.dranotro.gradle

import com.android.build.gradle.AppExtension
import io.dranotro.gradle.tasks.GenerateResources
import io.dranotro.gradle.tasks.ReadPrompt
import io.dranotro.gradle.tasks.Tag
import io.dranotro.gradle.tasks.Upload
import io.dranotro.gradle.tasks.ValidateGitRepository
import java.io.ByteArrayOutputStream
import java.io.File
import org.gradle.api.Action
import org.gradle.api.Plugin
import org.gradle.api.Project

class DranotroPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        val extension = project.extensions.create("dranotro", DranotroExtension::class.java)
        project.tasks.register("validateGitRepository", ValidateGitRepository::class.java)
        project.tasks.register("readPrompt", ReadPrompt::class.java)

        val outputDir = File(project.buildDir, "generated/res/dranotro")
        // The task takes the resources when created, so only after the build script set them.
        project.afterEvaluate {
            // Gradle creates the task lazily, so these arguments must match a GenerateResources
            // constructor; a mismatch only fails when the task is first needed.
            project.tasks.register("generateResources", GenerateResources::class.java,
                    extension.resources.toString(), outputDir, { extension.resources })
        }

        // withId runs this block whenever the Android application plugin is applied, whether
        // before or after this plugin.
        project.plugins.withId("com.android.application") {
            // all runs the action for each variant already present and for any added later.
            project.extensions.getByType(AppExtension::class.java).applicationVariants.all { variant ->
                variant.registerGeneratedResFolders(project.files(outputDir).builtBy("generateResources"))
                if (variant.buildType.name == "release") {
                    // Flavor demo gives tagDemo and uploadDemo; a project without flavors has an
                    // empty flavor name, giving plain tag and upload.
                    val flavor = variant.flavorName.capitalize()
                    project.tasks.register("tag$flavor", Tag::class.java, variant, extension.tag)
                    // Upload sends what assemble built.
                    project.tasks.register("upload$flavor", Upload::class.java, variant, extension.upload)
                            .configure { it.dependsOn(variant.assembleProvider) }
                }
            }
        }
    }
}

/**
 * Build scripts fill the two config objects through tag { } and upload { } blocks, which mutate
 * them in place; only resources is replaced wholesale.
 */
open class DranotroExtension {
    val tag = TagConfig()
    val upload = UploadConfig()
    var resources: Map<String, String> = emptyMap()

    fun tag(action: Action<TagConfig>) = action.execute(tag)

    fun upload(action: Action<UploadConfig>) = action.execute(upload)
}

class TagConfig {
    var name = ""
    var email = ""
}

class UploadConfig {
    var azureAccountName = ""
    var azureAccountKey = ""
    var azureContainerName = ""
    // Each entry is an (old, new) pair, as in [['old', 'new']] in a build script.
    var urlReplacements: List<List<String>> = emptyList()
    var baseUrl = ""
    var authorization = ""
}

// Runs the command without a shell and returns its output; a non-zero exit throws.
fun execute(project: Project, vararg command: String): String {
    val output = ByteArrayOutputStream()
    project.exec {
        it.commandLine(*command)
        it.standardOutput = output
    }
    // Decodes the captured bytes with the platform default charset.
    return output.toString()
}
