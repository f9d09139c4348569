/*
 * Generates images through either a Stable Diffusion WebUI API or a ComfyUI workflow file from the
 * app's files folder, and saves them as PNG files. generate picks the backend; both backends
 * return raw image bytes, which generate writes out before returning their absolute paths. All
 * HTTP goes through httpCall, which POSTs JSON when given a body, otherwise sends a GET, and turns
 * any non-2xx status into an IOException. The ComfyUI path edits the loaded workflow in memory,
 * queues it, then polls its history once a second until outputs appear.
 */
package com.dradedex.app.data.remote

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.dradedex.app.viewmodel.ImageApiConfig
import com.dradedex.app.viewmodel.ImageGenerationUiState
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** The folder of the ComfyUI workflow files (API format) the user chose; the image tab names one. */
fun comfyWorkflowDir(context: Context): File = File(context.filesDir, "comfy_workflows").apply { mkdirs() }

/** One HTTP exchange: POST of the JSON body when there is one, else GET. Failures throw with the server's text. */
internal fun httpCall(url: String, headers: Map<String, String>, body: String? = null, timeoutSeconds: Int = 300): ByteArray {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        // Connecting may take at most 30 seconds whatever timeoutSeconds is; only reading the
        // answer uses timeoutSeconds, e.g. the default 300 gives 300000 ms.
        connection.connectTimeout = 30_000
        connection.readTimeout = timeoutSeconds * 1000
        headers.forEach { (k, v) -> connection.setRequestProperty(k, v) }
        // A body makes this a POST. Without one the method stays the default GET, which the
        // ComfyUI history and view calls rely on.
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = connection.responseCode
        if (code !in 200..299) {
            // When errorStream is null, the message holds only the status, e.g. "HTTP 500: ".
            throw IOException("HTTP $code: ${connection.errorStream?.use { it.readBytes().decodeToString() }.orEmpty()}")
        }
        return connection.inputStream.use { it.readBytes() }
    } finally {
        // Runs both on success and on a throw, so the connection is released either way.
        connection.disconnect()
    }
}

/** The image generation client: Stable Diffusion WebUI's API or a ComfyUI workflow. */
class ImageClient(private val context: Context) {
    /**
     * This is a getter, so the folder is created again on each access if it is missing.
     */
    private val imageDir: File get() = File(context.filesDir, "generated_images").apply { mkdirs() }

    /** Sends the screen's parameters to the API that state.selectedApi names; the paths of the image files. */
    suspend fun generate(config: ImageApiConfig, state: ImageGenerationUiState, prompt: String, seed: Long): List<String> =
        withContext(Dispatchers.IO) {
            val baseUrl = config.baseUrl.trimEnd('/')
            // Without a key, no Authorization header is sent at all.
            val headers = if (config.apiKey.isBlank()) emptyMap() else mapOf("Authorization" to "Bearer ${config.apiKey}")
            val images = if (state.selectedApi == "comfyui") {
                comfy(baseUrl, headers, config, state, prompt, seed)
            } else {
                sdapi(baseUrl, headers, config, state, prompt, seed)
            }
            val stamp = System.currentTimeMillis()
            // All images of one call share the millisecond stamp and the seed, so the index keeps
            // the names apart: seed 42 with two images gives <stamp>_42_0.png and
            // <stamp>_42_1.png.
            images.mapIndexed { i, bytes -> File(imageDir, "${stamp}_${seed}_$i.png").apply { writeBytes(bytes) }.absolutePath }
        }

    /** txt2img, or img2img with the reference images as init images; the answer holds base64 images. */
    private fun sdapi(baseUrl: String, headers: Map<String, String>, config: ImageApiConfig, state: ImageGenerationUiState, prompt: String, seed: Long): List<ByteArray> {
        // cfgScale is sent as a Double. n_iter is the number of batches and batch_size the images
        // per batch, e.g. 2 and 4 ask for 8 images.
        val body = JSONObject()
            .put("prompt", prompt).put("negative_prompt", state.negativePrompt)
            .put("width", state.width).put("height", state.height)
            .put("steps", state.samplingSteps).put("cfg_scale", state.cfgScale.toDouble())
            .put("sampler_name", state.samplerName)
            .put("n_iter", state.nSamples).put("batch_size", state.batchSize).put("seed", seed)
        // The checkpoint is overridden only when a model name is set.
        if (config.modelName.isNotBlank()) body.put("override_settings", JSONObject().put("sd_model_checkpoint", config.modelName))
        val references = state.gallerySources.map { Base64.encodeToString(readSource(it), Base64.NO_WRAP) }
        if (references.isNotEmpty()) body.put("init_images", JSONArray(references))
        // Any reference image turns the call into img2img, with every reference sent as an init
        // image.
        val endpoint = if (references.isEmpty()) "txt2img" else "img2img"
        val images = JSONObject(httpCall("$baseUrl/sdapi/v1/$endpoint", headers, body.toString()).decodeToString()).getJSONArray("images")
        // substringAfter returns the whole string when "base64," is absent, so both bare base64
        // and data-URL strings decode.
        return (0 until images.length()).map { Base64.decode(images.getString(it).substringAfter("base64,"), Base64.DEFAULT) }
    }

    /**
     * A source starting with http is downloaded directly. Anything else is read as a content URI,
     * and a provider that yields no stream fails with an IOException.
     */
    private fun readSource(source: String): ByteArray =
        if (source.startsWith("http")) URL(source).readBytes()
        else context.contentResolver.openInputStream(Uri.parse(source))?.use { it.readBytes() } ?: throw IOException("无法读取参考图：$source")

    /**
     * Puts the prompt, negative prompt, seed, steps and CFG into the nodes the workflow's KSampler
     * uses, and size and count into its EmptyLatentImage; queues it, waits for its history, and
     * fetches each output image through /view.
     */
    private suspend fun comfy(baseUrl: String, headers: Map<String, String>, config: ImageApiConfig, state: ImageGenerationUiState, prompt: String, seed: Long): List<ByteArray> {
        // Without a chosen workflow file there is nothing to run, so this throws before any
        // request is made.
        if (state.selectedComfyWorkflowFileName.isBlank()) throw IOException("请先选择 ComfyUI 工作流文件")
        val workflow = JSONObject(File(comfyWorkflowDir(context), state.selectedComfyWorkflowFileName).readText())
        // A linked input is a JSON array whose first element is the source node's id. This returns
        // that node's inputs object, or null when the link or the node is absent.
        fun textNode(link: JSONArray?) = link?.let { workflow.optJSONObject(it.getString(0))?.optJSONObject("inputs") }
        // The edits go into the nested objects of workflow itself, so the later POST sends the
        // changed workflow.
        workflow.keys().forEach { id ->
            val node = workflow.getJSONObject(id)
            val inputs = node.optJSONObject("inputs") ?: return@forEach
            val type = node.optString("class_type")
            when {
                // Matching by prefix also catches class types that extend this name, and every
                // such sampler gets the same seed, steps and CFG.
                type.startsWith("KSampler") -> {
                    inputs.put("seed", seed).put("steps", state.samplingSteps).put("cfg", state.cfgScale.toDouble())
                    textNode(inputs.optJSONArray("positive"))?.put("text", prompt)
                    textNode(inputs.optJSONArray("negative"))?.put("text", state.negativePrompt)
                }
                type == "EmptyLatentImage" ->
                    inputs.put("width", state.width).put("height", state.height).put("batch_size", state.nSamples * state.batchSize)
                // The checkpoint is replaced only when a model name is set; otherwise the workflow
                // keeps its own.
                type == "CheckpointLoaderSimple" && config.modelName.isNotBlank() -> inputs.put("ckpt_name", config.modelName)
            }
        }
        // The workflow is sent under a prompt key, and the reply's prompt_id is the key used for
        // polling.
        val queued = JSONObject(httpCall("$baseUrl/prompt", headers, JSONObject().put("prompt", workflow).toString()).decodeToString())
        val promptId = queued.getString("prompt_id")
        // Polls up to 600 times, one second apart, so about ten minutes plus request time pass
        // before giving up.
        repeat(600) {
            val history = JSONObject(httpCall("$baseUrl/history/$promptId", headers).decodeToString())
            // Until the history holds this prompt id with outputs, the loop waits and asks again.
            val outputs = history.optJSONObject(promptId)?.optJSONObject("outputs")
            if (outputs != null) {
                // Returning here leaves both the loop and comfy. Output nodes without an images
                // array add nothing, so a finished run with no images returns an empty list.
                return outputs.keys().asSequence().flatMap { node ->
                    val images = outputs.getJSONObject(node).optJSONArray("images") ?: JSONArray()
                    (0 until images.length()).map { images.getJSONObject(it) }
                }.map { image ->
                    val query = listOf("filename", "subfolder", "type")
                        .joinToString("&") { "$it=" + URLEncoder.encode(image.optString(it), "UTF-8") }
                    // Each image is fetched by its URL-encoded filename, subfolder and type; a
                    // missing field becomes an empty value.
                    httpCall("$baseUrl/view?$query", headers)
                }.toList()
            }
            delay(1000)
        }
        // Reached only after every poll found no outputs.
        throw IOException("ComfyUI 没有返回结果")
    }
}
