package storage;

/**
 * What a converted request becomes.
 */
public interface RequestResult {
}
