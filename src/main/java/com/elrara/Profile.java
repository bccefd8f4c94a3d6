package com.elrara;

import android.support.v7.app.AppCompatActivity;

/**
 * Perfil público de un usuario.
 */
public class Profile extends AppCompatActivity {
}
