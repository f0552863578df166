package io.dranotro.gradle.tasks

import org.gradle.api.DefaultTask
import org.gradle.api.internal.tasks.userinput.UserInputHandler
import org.gradle.api.tasks.TaskAction

open class ReadPrompt : DefaultTask() {

    @TaskAction
    fun readPrompt() {
        val userInputHandler = services.get(UserInputHandler::class.java)
        var success: Boolean
        // Asks again until the answer is yes; since the default is false, an empty answer repeats
        // the question.
        do {
            success = userInputHandler.askYesNoQuestion("Are you sure you execute the proper tasks?", false)
        } while (!success)
    }
}
