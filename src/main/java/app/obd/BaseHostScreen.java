/*
 * Abstract screen base with no members of its own; subclasses get BaseActivity's behaviour
 * unchanged.
 */
package app.obd;

import ui.BaseActivity;

public abstract class BaseHostScreen extends BaseActivity {
}
