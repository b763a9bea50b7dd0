/*
 * A single migration hook that runs its SQL on the given database.
 */
package migration;

import database.SqlDatabase;

/**
 * A database migration step that resets the work enqueue times.
 */
public interface ResetCallback {
    void resetEnqueueTimes(SqlDatabase database);
}
