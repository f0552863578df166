/*
 * Uploads a variant's output files to an Azure Storage blob container and reports each blob
 * address to an HTTP endpoint. One shared-key pipeline serves the whole run. Files are handled one
 * at a time: each is stored as a block blob named after the file, its URL is rewritten with the
 * configured replacements, and publishAppUpdate sends it on. A failed upload throws and stops the
 * task, while a failed report only yields a logged message.
 */
package io.dranotro.gradle.tasks

import com.android.build.gradle.api.ApplicationVariant
import com.microsoft.azure.storage.blob.ContainerURL
import com.microsoft.azure.storage.blob.SharedKeyCredentials
import com.microsoft.azure.storage.blob.StorageURL
import com.microsoft.azure.storage.blob.TransferManager
import com.microsoft.azure.storage.blob.TransferManagerUploadToBlockBlobOptions
import com.microsoft.azure.storage.blob.models.BlobHTTPHeaders
import io.dranotro.gradle.UploadConfig
import java.net.URL
import java.nio.channels.AsynchronousFileChannel
import javax.inject.Inject
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

open class Upload @Inject constructor(
        private val variant: ApplicationVariant,
        private val config: UploadConfig
) : DefaultTask() {

    init {
        description = "Uploads the release build for flavor '${variant.flavorName}'."
        group = "dranotro"
    }

    @TaskAction
    fun upload() {
        // Create the blob pipeline and container URL
        val pipeline = StorageURL.createPipeline(
                SharedKeyCredentials(
                        config.azureAccountName,
                        config.azureAccountKey
                )
        )
        // azureContainerName is parsed as a full URL, so a value without a protocol throws
        // MalformedURLException here.
        val containerUrl = ContainerURL(URL(config.azureContainerName), pipeline)

        // Upload files to the blob
        variant.outputs.map {
            it.outputFile
        }.forEach {
            // Create the blob URL for the artifact
            val blobUrl = containerUrl.createBlockBlobURL(it.name)

            // Upload the APK file
            AsynchronousFileChannel.open(it.toPath()).use { channel ->
                TransferManager.uploadFileToBlockBlob(
                        channel,
                        blobUrl,
                        BUFFER_SIZE,
                        BLOCK_BLOB_OPTIONS
                )
                        .blockingGet()
            }

            // Replacements apply in list order, each to the previous result; with the pairs (a, b)
            // then (b, c), every a ends up as c.
            val updateUrl = config.urlReplacements.fold(blobUrl.toString()) { url, (old, new) ->
                url.replace(old, new)
            }

            logger.error(updateUrl)

            val response = publishAppUpdate(updateUrl)

            logger.error(response)
        }
    }

    private fun publishAppUpdate(updateString: String): String {
        // Create the HTTP client, URL and request
        val client = OkHttpClient()
        // An invalid baseUrl makes toHttpUrl throw outside the try below, so it fails the task
        // instead of being reported as a message.
        val url = config.baseUrl.toHttpUrl()
                .newBuilder()
                .addQueryParameter("updateUrl", updateString)
                .build()
        val request = Request.Builder()
                .url(url)
                .addHeader("Authorization", config.authorization)
                .build()
                .let { client.newCall(it) }

        // Make the HTTP request synchronous & get the status message
        return try {
            // use closes the response; a non-2xx status returns text such as "401 Unauthorized".
            request.execute().use { response ->
                if (response.isSuccessful) "✔"
                else "${response.code} ${response.message}"
            }
        } catch (exception: Exception) {
            // Network and I/O failures become their message, or ✖ when it is null, so one failed
            // report does not stop the remaining uploads.
            exception.message ?: "✖"
        }
    }

    companion object {
        /**
         * Given to uploadFileToBlockBlob as the block length in bytes.
         */
        private const val BUFFER_SIZE = 8192

        private val BLOB_HTTP_HEADERS = BlobHTTPHeaders().withBlobContentType("application/vnd.android.package-archive")

        /**
         * Only the headers argument is set, so every uploaded blob gets the Android package
         * content type; the other options are null.
         */
        private val BLOCK_BLOB_OPTIONS = TransferManagerUploadToBlockBlobOptions(null, BLOB_HTTP_HEADERS, null, null, null)
    }
}
