/*
 * Mutable carrier of the same five fields as WorkSpec, filled in before conversion.
 */
package storage;

import java.util.Set;

/**
 * The fields of a request as it is handed to RewardAdLoader.convertRequest.
 */
public final class AdRequestData {
    public String id;
    public String workerClassName;
    public String input;
    public Set<String> tags;
    public int runAttemptCount;
}
