/*
 * Builds a throwaway Android application in a temporary directory, applies this plugin, and
 * evaluates it so the afterEvaluate and variant callbacks register every task. Each test then runs
 * task actions directly and checks their effects. The git tests use a real repository with a bare
 * origin beside the project directory. The upload test needs a blob storage emulator listening on
 * local port 10000 and uses a MockWebServer as the update server.
 */
package io.dranotro.gradle

import com.android.build.gradle.AppExtension
import com.microsoft.azure.storage.blob.ContainerURL
import com.microsoft.azure.storage.blob.SharedKeyCredentials
import com.microsoft.azure.storage.blob.StorageURL
import com.microsoft.azure.storage.blob.models.PublicAccessType
import java.io.File
import java.net.URL
import java.time.Duration
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DranotroPluginTest {

    @TempDir
    lateinit var dir: File

    // An Android application with flavor demo, set up as a build script would.
    private val project: Project by lazy {
        // Gives the Android plugin an SDK location, which it reads from local.properties.
        File(dir, "local.properties").writeText("sdk.dir=${dir.path}")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        project.pluginManager.apply("com.android.application")
        project.pluginManager.apply("io.dranotro.gradle")
        project.extensions.getByType(AppExtension::class.java).apply {
            namespace = "io.dranotro.demo"
            compileSdkVersion(33)
            defaultConfig.versionCode = 42
            defaultConfig.versionName = "1.2"
            flavorDimensions("tier")
            productFlavors.create("demo")
        }
        project.extensions.getByType(DranotroExtension::class.java).apply {
            tag.name = "Jane Doe"
            tag.email = "jane@example.com"
            resources = mapOf("app_name" to "Demo & <Co>")
        }
        (project as ProjectInternal).evaluate()
        project
    }

    private fun run(name: String) {
        val task = project.tasks.getByName(name)
        // Runs only the task's own actions, with no dependencies or up-to-date checks, so
        // uploadDemo never triggers assemble.
        task.actions.forEach { it.execute(task) }
    }

    /**
     * Arguments are split on single spaces, so none may contain a space; the -c identity lets
     * commits succeed without any global git configuration.
     */
    private fun git(arguments: String) =
            execute(project, "git", "-c", "user.name=Test", "-c", "user.email=test@example.com",
                    *arguments.split(" ").toTypedArray())

    // A committed dev branch, pushed to a bare origin.
    private fun repository() {
        // The bare origin is a sibling path (project directory plus ".git"), so it stays outside
        // the working tree being checked.
        val origin = "${dir.path}.git"
        git("init -b dev")
        File(dir, "README").writeText("demo")
        git("add README")
        git("commit -m init")
        git("init --bare $origin")
        git("remote add origin $origin")
        git("push origin dev")
    }

    private fun dependencies(name: String) =
            project.tasks.getByName(name).taskDependencies.getDependencies(null).map { it.name }

    @Test
    fun `registers its tasks and hands the generated resources to the app`() {
        for (name in listOf("validateGitRepository", "readPrompt", "generateResources", "tagDemo")) {
            // Compares the package rather than the class, since Gradle may instantiate a generated
            // subclass of the task type.
            assertEquals("io.dranotro.gradle.tasks", project.tasks.getByName(name).javaClass.`package`.name)
        }
        assertTrue("assembleDemoRelease" in dependencies("uploadDemo"))
        assertTrue("generateResources" in dependencies("mergeDemoReleaseResources"))
    }

    @Test
    fun `validateGitRepository passes a pushed dev branch only`() {
        repository()
        run("validateGitRepository")

        git("checkout -b feature")
        // The checks fire in order: branch name, then uncommitted changes, then agreement with
        // origin.
        assertEquals("Your current branch 'feature' is not valid\nAllowed branches: dev, master",
                assertThrows(GradleException::class.java) { run("validateGitRepository") }.message)

        git("checkout dev")
        File(dir, "README").writeText("changed")
        assertEquals("You have uncommited changes",
                assertThrows(GradleException::class.java) { run("validateGitRepository") }.message)

        // After this commit local dev is one commit ahead of origin/dev, so only the last check
        // fails.
        git("commit -a -m change")
        assertEquals("Your current branch 'dev' is not identical with 'origin/dev'",
                assertThrows(GradleException::class.java) { run("validateGitRepository") }.message)
    }

    @Test
    fun `generateResources writes the configured strings`() {
        run("generateResources")
        // Only & and < must be escaped in XML text, so "Demo & <Co>" becomes "Demo &amp; &lt;Co>".
        assertTrue(File(dir, "build/generated/res/dranotro/values/generated.xml").readText()
                .contains("<string name=\"app_name\" translatable=\"false\">Demo &amp; &lt;Co></string>"))
    }

    @Test
    fun `readPrompt fails without a console`() {
        // The preemptive timeout fails the test instead of letting a task that waits for input
        // hang the build.
        assertTimeoutPreemptively(Duration.ofSeconds(30)) {
            assertThrows(GradleException::class.java) { run("readPrompt") }
        }
    }

    @Test
    fun `tagDemo adds an annotated tag by the configured tagger`() {
        repository()
        run("tagDemo")
        // The tag ref is built from flavor demo, versionCode 42 and versionName 1.2, and its
        // subject is "VersionCode 42 (Demo)".
        assertEquals("Jane Doe,<jane@example.com>,VersionCode 42 (Demo)\n", git(
                "for-each-ref --format=%(taggername),%(taggeremail),%(contents:subject) refs/tags/demo/42_1.2"))
    }

    @Test
    fun `uploadDemo puts the APK in the container and tells the update server its rewritten URL`() {
        // Azurite's documented development account.
        val account = "devstoreaccount1"
        val key = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw=="
        // The nanoTime suffix gives every run a fresh container name.
        val container = "http://127.0.0.1:10000/$account/apks${System.nanoTime()}"
        ContainerURL(URL(container), StorageURL.createPipeline(SharedKeyCredentials(account, key)))
                .create(null, PublicAccessType.BLOB, null).blockingGet()
        val apk = project.extensions.getByType(AppExtension::class.java).applicationVariants
                .first { it.name == "demoRelease" }.outputs.first().outputFile
        apk.parentFile.mkdirs()
        apk.writeText("apk")
        val server = MockWebServer()
        // The first upload gets a success response and the second gets 500.
        server.enqueue(MockResponse())
        server.enqueue(MockResponse().setResponseCode(500))
        project.extensions.getByType(DranotroExtension::class.java).upload.apply {
            azureAccountName = account
            azureAccountKey = key
            azureContainerName = container
            urlReplacements = listOf(listOf("127.0.0.1:10000", "staging"), listOf("staging", "cdn.example"))
            baseUrl = server.url("/update").toString()
            authorization = "secret"
        }

        run("uploadDemo")

        val blob = OkHttpClient().newCall(Request.Builder().url("$container/${apk.name}").build()).execute()
        assertEquals("apk", blob.body!!.string())
        assertEquals("application/vnd.android.package-archive", blob.header("Content-Type"))
        val request = server.takeRequest()
        assertEquals(container.replace("127.0.0.1:10000", "cdn.example") + "/" + apk.name,
                request.requestUrl!!.queryParameter("updateUrl"))
        assertEquals("secret", request.getHeader("Authorization"))

        // An error from the update server is only logged.
        run("uploadDemo")
        // The second run reached the server and did not throw on the 500.
        assertEquals(2, server.requestCount)
    }
}
