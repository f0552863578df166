package io.dranotro.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.tasks.TaskAction

open class ReadPrompt : DefaultTask() {

    @TaskAction
    fun readPrompt() {
        val userInputHandler = services.get(UserInputHandler::class.java)
        var success: Boolean
        // Asks again until the answer is yes; without a console there is no answer, and the task
        // fails rather than asking forever.
        do {
            success = userInputHandler.askYesNoQuestion("Are you sure you execute the proper tasks?")
                    ?: throw GradleException("No answer without a console")
        } while (!success)
    }
}
