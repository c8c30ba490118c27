package ru.zalvitor.requests.data

/**
 * The portal's origin, from which every portal URL in data/ is built. The default is the placeholder
 * host; a run or a test points it at the stand-in (system property portal.baseUrl, or by setting it).
 */
object Portal {
    @Volatile
    var baseUrl: String = System.getProperty("portal.baseUrl") ?: "https://portal.example"
}
