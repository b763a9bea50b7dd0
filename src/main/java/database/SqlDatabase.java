/*
 * A one-method view of a database, so migration steps need only raw SQL execution.
 */
package database;

/**
 * The database a migration step runs its SQL on.
 */
public interface SqlDatabase {
    void execSQL(String sql);
}
