package app.data;

/**
 * Marks a record that is kept in step with the server.
 */
public interface Syncable {
}
