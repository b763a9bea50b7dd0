/*
 * Holds one solver variable: its rank, its constant value, nine goal values used by
 * PriorityGoalRow, and the rows that currently reference it. Rows are registered through addRow.
 * setConstant and updateAllRows drop all rows at once, after each row has been told about the
 * change. reset returns the variable to a blank state.
 */
package solver;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public int type;
    public int rank = -1;
    public int goalIndex = -1;
    public int usageCount = 0;
    public boolean isConstant = false;
    public float constant;
    public final float[] vector = new float[9];
    public final float[] goalValues = new float[9];
    public SolverRow[] rows = new SolverRow[16];
    public int rowCount = 0;
    public int lastUsage = 0;
    public boolean inGoal;

    public SolverVariable(int type) {
        this.type = type;
    }

    @Override
    public final int compareTo(Object other) {
        // Variables are ordered by rank; for example, ranks 3 and 5 give -2.
        return this.rank - ((SolverVariable)other).rank;
    }

    public final void addRow(SolverRow row) {
        int i;
        // A row that is already registered is not added twice.
        for(i = 0; i < this.rowCount; ++i) {
            if (this.rows[i] == row) {
                return;
            }
        }

        // The array starts with 16 slots and doubles when full, from 16 to 32 and so on.
        if (this.rowCount >= this.rows.length) {
            this.rows = Arrays.copyOf(this.rows, this.rows.length * 2);
        }

        this.rows[this.rowCount] = row;
        ++this.rowCount;
    }

    public final void removeRow(SolverRow row) {
        int rows = this.rowCount;

        for(int i = 0; i < rows; ++i) {
            if (this.rows[i] == row) {
                while(i < rows - 1) {
                    this.rows[i] = this.rows[i + 1];
                    ++i;
                }

                --this.rowCount;
                break;
            }
        }

    }

    public final void reset() {
        this.type = 5;
        this.usageCount = 0;
        this.rank = -1;
        this.goalIndex = -1;
        this.constant = 0.0F;
        this.isConstant = false;

        // The slots are set to null so the array no longer refers to the old rows.
        for(int i = 0; i < this.rowCount; ++i) {
            this.rows[i] = null;
        }

        this.rowCount = 0;
        this.lastUsage = 0;
        this.inGoal = false;
        Arrays.fill(this.goalValues, 0.0F);
    }

    public final void setConstant(RewardAdCallback system, float value) {
        this.constant = value;
        this.isConstant = true;
        int rowsSize = this.rowCount;
        this.goalIndex = -1;

        // rowCount is read once, so a row registered during the loop is not visited. The count
        // then drops to 0, leaving no row registered.
        for(int i = 0; i < rowsSize; ++i) {
            this.rows[i].updateFromConstant(system, this, false);
        }

        this.rowCount = 0;
    }

    public final void updateAllRows(RewardAdCallback system, SolverRow row) {
        int rowsSize = this.rowCount;

        for(int i = 0; i < rowsSize; ++i) {
            this.rows[i].updateFromRow(system, row, false);
        }

        this.rowCount = 0;
    }

    @Override
    public final String toString() {
        return "" + this.rank;
    }
}
