/*
 * Creates an annotated Git tag for one application variant, named from its flavor, version code
 * and version name.
 */
package io.dranotro.gradle.tasks

import com.android.build.gradle.api.ApplicationVariant
import io.dranotro.gradle.TagConfig
import io.dranotro.gradle.execute
import javax.inject.Inject
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class Tag @Inject constructor(
        private val variant: ApplicationVariant,
        private val config: TagConfig
) : DefaultTask() {

    init {
        description = "Add a new Git Tag for flavor '${variant.flavorName}'."
        group = "dranotro"
    }

    @TaskAction
    fun tag() {
        // For flavor free, versionCode 12 and versionName 1.2, this gives free/12_1.2.
        val tag = "${variant.flavorName}/${variant.versionCode}_${variant.versionName}"

        // The -c options set the tagger name and email for this one git command only, without
        // changing the repository configuration.
        execute(
                project,
                "git",
                "-c",
                "user.name='${config.name}'",
                "-c",
                "user.email='${config.email}'",
                "tag",
                "-a",
                "-m",
                "VersionCode ${variant.versionCode} (${variant.flavorName.capitalize()})",
                tag
        )

        logger.error("Git Tag added: $tag")
    }
}
