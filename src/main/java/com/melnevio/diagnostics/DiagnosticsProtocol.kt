/*
 * Builds the JSON body for the upload-url request, turns the server's reply into an UploadTicket
 * and maps HTTP status codes to ReportFailure values, all without network access. parseTicket
 * returns null rather than throwing for any unusable reply.
 */
package com.melnevio.diagnostics

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Чистая логика протокола диагностики (без сети).
 */
object DiagnosticsProtocol {

    const val PATH = "/api/v1/diagnostics/upload-url"

    /** JSON тела запроса к `POST /api/v1/diagnostics/upload-url`. */
    fun requestJson(req: UploadRequest): String = JsonObject(
        mapOf(
            "license_key" to JsonPrimitive(req.licenseKey),
            "device_id" to JsonPrimitive(req.deviceId),
            "app_version" to JsonPrimitive(req.appVersion),
            "os_name" to JsonPrimitive(req.osName),
            "note" to JsonPrimitive(req.note),
        )
    ).toString()

    /** Разбирает ответ сервера. Null — если ответ непригоден (нет upload_url или ошибка разбора). */
    fun parseTicket(body: String): UploadTicket? = runCatching {
        // jsonObject throws when the body is not a JSON object, and runCatching turns that into
        // null.
        val obj = Json.parseToJsonElement(body).jsonObject
        // A missing, JSON null or blank upload_url returns null from parseTicket at once, since
        // runCatching is inline.
        val uploadUrl = obj["upload_url"]?.jsonPrimitive?.contentOrNull
            ?.takeIf { it.isNotBlank() } ?: return null
        // Header entries that are objects, arrays or JSON null are dropped, so
        // {"A":"x","B":null,"C":{}} yields only A=x.
        val headers = (obj["headers"] as? JsonObject)
            ?.mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { k to it } }
            ?.toMap()
            .orEmpty()
        // object_name defaults to an empty string and method to PUT, and a method such as post
        // becomes POST.
        UploadTicket(
            uploadUrl = uploadUrl,
            objectName = obj["object_name"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            method = obj["method"]?.jsonPrimitive?.contentOrNull?.uppercase() ?: "PUT",
            headers = headers,
        )
    }.getOrNull()

    /** Причина неуспеха по HTTP-коду (0 — сетевая ошибка). */
    fun failureFor(httpCode: Int): ReportFailure = when (httpCode) {
        // 0 is the code the client reports for exceptions, not a real HTTP status.
        0 -> ReportFailure.NETWORK
        403 -> ReportFailure.NO_LICENSE
        429 -> ReportFailure.RATE_LIMITED
        413 -> ReportFailure.NOTE_TOO_LONG
        in 500..599 -> ReportFailure.SERVER_UNAVAILABLE
        else -> ReportFailure.FAILED
    }
}
