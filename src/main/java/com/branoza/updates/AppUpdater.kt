package com.branoza.updates

// Maps each known app package to its update channel on the update server.
internal fun updateBase(packageName: String): String {
    // Unknown packages throw IllegalStateException instead of falling back to a default channel.
    val slug = when (packageName) {
        "com.branoza.phonebreak" -> "fangxia"
        "com.branoza.coincall" -> "bilian"
        "com.branoza.speakforme" -> "kaikou"
        else -> error("未配置此应用的更新地址")
    }
    return "https://updates.example/updates/$slug"
}
