/*
 * One conversion step from mutable request data to a RequestResult.
 */
package storage;

/**
 * Converts a request into its stored form.
 */
public interface RewardAdLoader {
    RequestResult convertRequest(AdRequestData adRequestData);
}
