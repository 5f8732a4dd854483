/*
 * Declares an activity with no members; all behaviour comes from AppCompatActivity.
 */
package ca.sydano.epollver4.android;

import androidx.appcompat.app.AppCompatActivity;

public class MapActivity extends AppCompatActivity {
}
