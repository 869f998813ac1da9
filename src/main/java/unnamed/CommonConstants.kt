package unnamed

object CommonConstants {
    /**
     * The API base of one environment, for device login and the PPP asset list. The system
     * property vos.baseUrl.<name>, or else vos.baseUrl, replaces the default host; it is read at
     * each use, so runs and tests can point it at a local server.
     */
    class Environment(private val name: String, private val defaultBaseUrl: String) {
        val baseUrl: String
            get() = System.getProperty("vos.baseUrl.$name") ?: System.getProperty("vos.baseUrl") ?: defaultBaseUrl
    }

    val production = Environment("production", "https://api.vos.example")
    val development = Environment("development", "https://api-dev.vos.example")
}
