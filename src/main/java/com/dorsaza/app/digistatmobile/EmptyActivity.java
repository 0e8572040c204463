/*
 * An activity subclass with no behavior beyond AppCompatActivity's defaults.
 */
package com.dorsaza.app.digistatmobile;

import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {


}
