package unnamed

/**
 * The backend environment that the app talks to.
 */
enum class Profile {
    PRODUCTION,
    DEVELOPMENT
}
