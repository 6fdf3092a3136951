/*
 * How a channel's stream is carried, kept by name in the database.
 */
package com.calvivo.domain.model

enum class StreamProtocol { HTTP, MPEG_TS }
