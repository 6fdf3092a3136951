/*
 * Downloads an external XMLTV document with a blocking HTTP call and streams the response body
 * into the parser, which returns only the channel entries.
 */
package com.calvivo.data.repository

import com.calvivo.data.network.parser.XmlTvChannelInfo
import okhttp3.Request

internal class ExternalXmlTvChannelsFetcher(
    private val xmlUrl: String,
    private val repository: IptvRepository
) {
    suspend operator fun invoke(): List<XmlTvChannelInfo> {
        val cleanUrl = xmlUrl.trim()
        // Trimming first means a URL made only of spaces fails here, not inside the request
        // builder.
        if (cleanUrl.isEmpty()) throw IllegalArgumentException("URL XMLTV externe vide.")

        val request = Request.Builder()
            .url(cleanUrl)
            .header("User-Agent", "CalviVo/1.7 (Windows PC)")
            .get()
            .build()

        // use closes the response even when the status check or the parser throws.
        return repository.httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IllegalStateException("HTTP ${response.code} sur XMLTV $cleanUrl")
            }

            val stream = response.body?.byteStream() ?: throw IllegalStateException("Réponse XMLTV vide")
            stream.use { repository.xmlTvParser.parseChannelsStreaming(it) }
        }
    }
}
