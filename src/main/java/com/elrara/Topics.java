/*
 * Shows the stored topic message once, as HTML, inside a dialog over a blank activity. Back
 * presses and outside taps cannot dismiss the dialog. Its only button clears the stored message
 * through IConstants and finishes the activity, so after OK the same message is not shown again.
 */
package com.elrara;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Topics extends Activity {
	private Context mycontext;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_layout);
		
		mycontext=getApplicationContext();
				
		showTopicMessage();
	}
	
	public void showTopicMessage() {
		String message=IConstants.getTOPIC_MESSAGE(mycontext);
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
		// A throwaway LinearLayout serves as the parent so the layout's root parameters are read,
		// while false keeps the view unattached for the dialog to own.
		View layout =  inflater.inflate(R.layout.topics, new LinearLayout(this), false);
		
		AlertDialog.Builder builder;
		// The Holo light dialog theme is used from API 11 on, and the older light theme below it.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
		    final ContextThemeWrapper themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		    builder = new AlertDialog.Builder(themedContext);
		    
		} else {
			final ContextThemeWrapper themedContext = new ContextThemeWrapper( this, android.R.style.Theme_Light_NoTitleBar);
		    builder = new AlertDialog.Builder(themedContext);
		   
		}
		builder.setView(layout);
		
		TextView textotopic = (TextView)layout.findViewById(R.id.textotopic);
		textotopic.setText(Html.fromHtml(message));
								
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.topics_boton_ok, new DialogInterface.OnClickListener() {
		    public void onClick( DialogInterface dialogInterface, int i) {
		    	IConstants.setTOPIC_MESSAGE(mycontext,"");
		    	finish();
		    }
		});

		AlertDialog dialog = builder.create();
		dialog.show();
		
	}

}
