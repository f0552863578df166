/*
 * Blocks a release unless the local checkout is on an allowed branch, has no uncommitted changes
 * to tracked files, and matches origin after a fetch. The checks run in that order, and the first
 * failure throws a GradleException.
 */
package io.dranotro.gradle.tasks

import io.dranotro.gradle.execute
import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

open class ValidateGitRepository : DefaultTask() {

    init {
        description = "Validates your local Git repository."
        group = "dranotro"
    }

    @TaskAction
    fun validateGitRepository() {
        // Check if the current branch is correct
        val currentBranch = execute(project, "git", "rev-parse", "--abbrev-ref", "HEAD").trim()
        if (currentBranch !in VALID_BRANCHES) {
            throw GradleException("Your current branch '$currentBranch' is not valid\nAllowed branches: ${VALID_BRANCHES.joinToString()}")
        }

        // Check if other local changes exist
        try {
            // --quiet makes git exit non-zero when tracked files differ from HEAD; the catch
            // relies on execute failing then. Untracked files pass.
            execute(project, "git", "diff-index", "--quiet", "HEAD")
        } catch (e: Exception) {
            throw GradleException("You have uncommited changes")
        }

        // Check if your local changes are pushed
        execute(project, "git", "fetch", "origin")
        try {
            execute(project, "git", "diff", "--quiet", "origin/$currentBranch")
        } catch (e: Exception) {
            throw GradleException("Your current branch '$currentBranch' is not identical with 'origin/$currentBranch'")
        }
    }

    companion object {
        private val VALID_BRANCHES = arrayOf("dev", "master")
    }
}
