/*
 * Immutable record of one stored work item, usable wherever a RequestResult is expected.
 */
package database;

import java.util.Set;

import storage.RequestResult;

/**
 * A stored unit of background work: id, worker class, input, tags and attempts so far.
 */
public final class WorkSpec implements RequestResult {
    public final String id;
    public final String workerClassName;
    public final String input;
    public final Set<String> tags;
    public final int runAttemptCount;

    public WorkSpec(String id, String workerClassName, String input, Set<String> tags, int runAttemptCount) {
        this.id = id;
        this.workerClassName = workerClassName;
        this.input = input;
        // The fields are final, but the tag set is kept as passed in, not copied, so later changes
        // to the caller's set show here.
        this.tags = tags;
        this.runAttemptCount = runAttemptCount;
    }
}
