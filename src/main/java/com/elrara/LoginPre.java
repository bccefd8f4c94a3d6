/*
 * Works only as a redirect: on creation it opens Login and finishes at once, so it sets no layout
 * and leaves nothing on the back stack.
 */
package com.elrara;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class LoginPre extends AppCompatActivity {

	private static Context mycontext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mycontext = this.getApplication();
		
		// Pasamos directamente al Login
		Intent i = new Intent(mycontext, Login.class);
		startActivity(i);
		finish();
		
	}	
	
}
