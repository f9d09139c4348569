/*
 * Answers WebUI and ComfyUI image calls with gradient PNGs derived from the prompt, seed and
 * index, computed at once rather than generated.
 */
package com.dradedex.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * The image server: Stable Diffusion WebUI's txt2img/img2img (base64 PNGs in the answer) and
 * ComfyUI's queue (POST /prompt, GET /history/{id}, GET /view). Every image is a PNG of the
 * requested size whose pixels come from the prompt, the seed and its index.
 */
class ImageRoutes(private val server: StandInServer) : StandInRoute {
    /** ComfyUI's finished prompts: prompt id to its images by file name. */
    private val comfyOutputs = ConcurrentHashMap<String, Map<String, ByteArray>>()

    override fun handle(request: RecordedRequest, exchange: HttpExchange): StandInResponse? {
        val path = request.path
        val known = path.startsWith("/sdapi/v1/") || path == "/prompt" || path.startsWith("/history/") || path == "/view"
        if (!known) return null
        if (!server.authorized(request)) return StandInResponse.error(401, "Invalid API key")
        return when {
            path == "/sdapi/v1/txt2img" || path == "/sdapi/v1/img2img" -> sdapi(JSONObject(request.body))
            path == "/prompt" -> queue(JSONObject(request.body).getJSONObject("prompt"))
            path.startsWith("/history/") -> history(path.removePrefix("/history/"))
            else -> {
                val name = request.query.split('&').map { it.split('=', limit = 2) }
                    .firstOrNull { it[0] == "filename" }?.getOrNull(1).orEmpty()
                val image = comfyOutputs.values.firstNotNullOfOrNull { it[name] }
                    ?: return StandInResponse.error(404, "No image $name")
                StandInResponse(200, "image/png", image)
            }
        }
    }

    private fun sdapi(body: JSONObject): StandInResponse {
        val prompt = body.getString("prompt")
        if (prompt.isBlank()) return StandInResponse.error(422, "prompt is empty")
        // A seed of -1 is echoed as -1 and gives repeatable images, whereas the WebUI picks a
        // random seed and reports that seed.
        val seed = body.optLong("seed", -1)
        val count = body.optInt("n_iter", 1) * body.optInt("batch_size", 1)
        val images = (0 until count).map {
            Base64.getEncoder().encodeToString(png(body.optInt("width", 512), body.optInt("height", 512), "$prompt|$seed|$it"))
        }
        val info = JSONObject().put("seed", seed).put("prompt", prompt).put("negative_prompt", body.optString("negative_prompt"))
        return StandInResponse.json(JSONObject().put("images", JSONArray(images)).put("info", info.toString()).toString())
    }

    /** Reads the prompt from the CLIPTextEncode node the KSampler's positive input names. */
    private fun queue(workflow: JSONObject): StandInResponse {
        val nodes = workflow.keys().asSequence().map { workflow.getJSONObject(it) }.toList()
        val sampler = nodes.firstOrNull { it.optString("class_type").startsWith("KSampler") }?.getJSONObject("inputs")
            ?: return StandInResponse.error(400, "workflow has no KSampler")
        val prompt = workflow.getJSONObject(sampler.getJSONArray("positive").getString(0)).getJSONObject("inputs").getString("text")
        val latent = nodes.firstOrNull { it.optString("class_type") == "EmptyLatentImage" }?.getJSONObject("inputs") ?: JSONObject()
        val id = UUID.randomUUID().toString()
        // The results exist as soon as the prompt is queued, so history has them immediately;
        // ComfyUI answers {} until the prompt has run.
        comfyOutputs[id] = (0 until latent.optInt("batch_size", 1)).associate {
            "ComfyUI_${id}_$it.png" to png(latent.optInt("width", 512), latent.optInt("height", 512), "$prompt|${sampler.optLong("seed")}|$it")
        }
        return StandInResponse.json(JSONObject().put("prompt_id", id).put("number", comfyOutputs.size).toString())
    }

    private fun history(id: String): StandInResponse {
        val images = comfyOutputs[id] ?: return StandInResponse.json("{}")
        val files = JSONArray(images.keys.sorted().map { JSONObject().put("filename", it).put("subfolder", "").put("type", "output") })
        // Outputs always sit under node 9, whatever the workflow's save node is; ComfyUI keys them
        // by that node's id.
        val outputs = JSONObject().put("9", JSONObject().put("images", files))
        return StandInResponse.json(JSONObject().put(id, JSONObject().put("outputs", outputs)).toString())
    }

    companion object {
        /** An RGB PNG written by hand: a gradient whose colours and stripes follow the hash of key. */
        fun png(width: Int, height: Int, key: String): ByteArray {
            val hash = key.hashCode()
            val raw = ByteArrayOutputStream()
            DeflaterOutputStream(raw).use { out ->
                val row = ByteArray(1 + width * 3)
                for (y in 0 until height) {
                    for (x in 0 until width) {
                        row[1 + x * 3] = ((hash shr 16) + x * 255 / width).toByte()
                        row[2 + x * 3] = ((hash shr 8) + y * 255 / height).toByte()
                        row[3 + x * 3] = (hash + ((x + y) / (4 + (hash and 15))) * 40).toByte()
                    }
                    out.write(row)
                }
            }
            val bytes = ByteArrayOutputStream()
            val data = DataOutputStream(bytes)
            data.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
            fun chunk(type: String, body: ByteArray) {
                data.writeInt(body.size)
                val typed = type.toByteArray() + body
                data.write(typed)
                data.writeInt(CRC32().apply { update(typed) }.value.toInt())
            }
            val header = ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(width); writeInt(height) } }.toByteArray()
            chunk("IHDR", header + byteArrayOf(8, 2, 0, 0, 0))
            chunk("IDAT", raw.toByteArray())
            chunk("IEND", ByteArray(0))
            return bytes.toByteArray()
        }
    }
}
