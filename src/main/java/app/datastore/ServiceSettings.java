package app.datastore;

/**
 * Service settings of the repository; no members are used.
 */
public final class ServiceSettings {
}
