package ui;

import androidx.activity.ComponentActivity;

/**
 * The app's base activity. Screens register their result launchers on it with
 * registerForActivityResult.
 */
public class BaseActivity extends ComponentActivity {
}
