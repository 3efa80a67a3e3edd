package ui;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * The activities' common base, with the short names the screens call.
 */
public class BaseActivity extends AppCompatActivity {
    public FragmentManager I0() {
        return getSupportFragmentManager();
    }

    public FragmentManager fragmentManager() {
        return getSupportFragmentManager();
    }

    public ActionBar M0() {
        return getSupportActionBar();
    }

    public ActionBar getToolbarHolder() {
        return getSupportActionBar();
    }
}
