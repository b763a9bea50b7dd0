/*
 * Keeps a solver goal as a list of variables, each carrying nine goal values that are read as
 * priorities from index 8, the highest, down to 0. updateFromRow substitutes a defining row into
 * the goal, adding, adjusting or dropping variables as their values change. pickPivot then chooses
 * the variable whose values come lowest in that order among those whose leading non-zero value is
 * negative.
 */
package solver;

import helpers.CustomTabsHelper;
import ui.MainViewHolder;

import java.util.Arrays;

public final class PriorityGoalRow extends SolverRow {
    public SolverVariable[] variables;
    public SolverVariable[] sortBuffer;
    public int size;
    public MainViewHolder holder;

    @Override
    public final SolverVariable pickPivot(boolean[] excludeGoals) {
        // pivot stays -1 until a candidate qualifies, so a size of 0, or every rank being
        // excluded, returns null.
        int pivot = -1;
        for(int i = 0; i < this.size; ++i) {
            SolverVariable candidate = this.variables[i];
            // excludeGoals is indexed by rank, so every listed variable needs a rank inside that
            // array.
            if (!excludeGoals[candidate.rank]) {
                this.holder.variable = candidate;
                boolean better = false;
                int j;
                if (pivot == -1) {
                    // The first candidate qualifies when its highest non-zero goal value is negative.
                    for(j = 8; j >= 0; --j) {
                        float value = ((SolverVariable) this.holder.variable).goalValues[j];
                        if (value > 0.0F) {
                            break;
                        }

                        if (value < 0.0F) {
                            better = true;
                            break;
                        }
                    }
                } else {
                    // Later candidates replace the pivot when they are smaller at the highest differing goal value.
                    SolverVariable current = this.variables[pivot];
                    for(j = 8; j >= 0; --j) {
                        float value1 = current.goalValues[j];
                        float value2 = ((SolverVariable) this.holder.variable).goalValues[j];
                        if (value2 != value1) {
                            better = value2 < value1;
                            break;
                        }
                    }
                }

                // Any replacement compares lower than a pivot whose leading value is negative, so
                // the chosen pivot always keeps a negative leading value. For example, [8]=-1
                // followed by [8]=-2 picks the second.
                if (better) {
                    pivot = i;
                }
            }
        }

        if (pivot == -1) {
            return null;
        } else {
            return this.variables[pivot];
        }
    }

    @Override
    public final boolean isEmpty() {
        return this.size == 0;
    }

    @Override
    public final void updateFromRow(RewardAdCallback system, SolverRow definition, boolean removeFromDefinition) {
        // A definition row with no variable leaves the goal unchanged.
        SolverVariable definitionVariable = definition.variable;
        if (definitionVariable != null) {
            RowTerms array = definition.terms;
            int rightVarsSize = array.getSize();

            for(int i = 0; i < rightVarsSize; ++i) {
                SolverVariable variable = array.getVariable(i);
                float value = array.getValue(i);
                this.holder.variable = variable;
                boolean done;
                int j;
                // A variable already in the goal has the definition's scaled values added to its
                // own. For example, goal [8]=1, definition [8]=2 and coefficient -0.5 give 1 +
                // 2*(-0.5) = 0.
                if (variable.inGoal) {
                    done = true;

                    for(j = 0; j < 9; ++j) {
                        float[] goalValues = ((SolverVariable) this.holder.variable).goalValues;
                        goalValues[j] += definitionVariable.goalValues[j] * value;
                        float currentValue = goalValues[j];
                        // Magnitudes below 1e-4 are treated as zero, so rounding residue does not
                        // keep an entry alive.
                        if (Math.abs(currentValue) < 1.0E-4F) {
                            ((SolverVariable) this.holder.variable).goalValues[j] = 0.0F;
                        } else {
                            done = false;
                        }
                    }

                    // When all nine entries end at zero, the variable is taken out of the goal.
                    if (done) {
                        ((PriorityGoalRow) this.holder.row).removeVariable((SolverVariable) this.holder.variable);
                    }
                } else {
                    // A new variable's goal values are overwritten with the scaled definition
                    // values, not added to, before it joins the goal.
                    for(j = 0; j < 9; ++j) {
                        if (definitionVariable.goalValues[j] != 0.0F) {
                            float _value = definitionVariable.goalValues[j] * value;
                            if (Math.abs(_value) < 1.0E-4F){
                                _value = 0.0F;
                            }

                            ((SolverVariable) this.holder.variable).goalValues[j] = _value;
                        } else {
                            ((SolverVariable) this.holder.variable).goalValues[j] = 0.0F;
                        }
                    }

                    this.addVariable(variable);
                }

                this.constantValue += definition.constantValue * value;
            }

            // The defined variable has been replaced by its terms, so it is removed from the goal
            // last.
            this.removeVariable(definitionVariable);
        }
    }

    public final void addVariable(SolverVariable solverVariable) {
        // A full array doubles its capacity before the new variable is appended.
        if (this.size + 1 > this.variables.length) {
            this.variables = Arrays.copyOf(this.variables, this.variables.length * 2);
            this.sortBuffer = Arrays.copyOf(this.variables, this.variables.length * 2);
        }

        this.variables[this.size] = solverVariable;
        if (++this.size > 1 && this.variables[this.size - 1].rank > solverVariable.rank) {
            for(int idx = 0; idx < this.size; ++idx) {
                this.sortBuffer[idx] = this.variables[idx];
            }

            Arrays.sort(this.sortBuffer, 0, this.size, new VariableComparator());

            for(int idx = 0; idx < this.size; ++idx) {
                this.variables[idx] = this.sortBuffer[idx];
            }
        }

        // Marking inGoal and registering this row on the variable links the two; addRow ignores a
        // row that is already registered.
        solverVariable.inGoal = true;
        solverVariable.addRow(this);
    }

    public final void removeVariable(SolverVariable solverVariable) {
        for(int idx = 0; idx < this.size; ++idx) {
            if (this.variables[idx] == solverVariable) {
                // Later entries shift left by one place, keeping their order; the variable's own
                // row list is not touched.
                while(idx < this.size - 1) {
                    this.variables[idx] = this.variables[idx + 1];
                    ++idx;
                }

                // A variable that is not in the list is ignored, and its inGoal flag stays
                // unchanged.
                --this.size;
                solverVariable.inGoal = false;
                return;
            }
        }

    }

    @Override
    public final String toString() {
        String representation = " goal -> (" + this.constantValue + ") : ";

        for(int i = 0; i < this.size; ++i) {
            SolverVariable variable = this.variables[i];
            this.holder.variable = variable;
            representation = representation + String.valueOf(this.holder) + " ";
        }

        return representation;
    }

    public PriorityGoalRow(CustomTabsHelper cacheProvider) {
        super(cacheProvider);
    }
}
