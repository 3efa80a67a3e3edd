package ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The activities' common base.
 */
public class BaseActivity extends AppCompatActivity {
}
