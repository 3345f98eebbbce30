package config

/**
 * Defaults for the deployment's secrets (backend URLs, private route key). The values belong to the
 * deployment and are not in the source tree, so each answers no value: the app takes its URLs from its
 * settings (`secretApiUrl`, `secretAuditUrl` through setSettings).
 */
object SecretDefaults {
    fun apiUrl(): String? = null

    fun auditUrl(): String? = null

    fun privateRouteKey(): String? = null
}
