package com.melnevio.diagnostics

/** 진단 업로드 HTTP 클라이언트 계약. */
interface DiagnosticsClient {
    suspend fun requestUploadUrl(req: UploadRequest): TicketResult
    /** 바이트 업로드 → HTTP 상태 코드. */
    suspend fun upload(ticket: UploadTicket, body: ByteArray): Int

    sealed class TicketResult {
        data class Ok(val ticket: UploadTicket) : TicketResult()
        data class Error(val httpCode: Int) : TicketResult()
    }
}
