/*
 * Activity without a title bar that offers mute, block and delete actions for one conversation,
 * whose id arrives in the intent extra idconversation. It loads the Notification from TdgDB once
 * in onCreate and relabels the mute and block rows when those flags are already 1. Each action
 * writes to the database, broadcasts com.elrara.INBOX_UPDATE_CONVERSATION so the inbox can reload,
 * and then finishes. If the id is missing, zero or not found, mute and block do nothing, and
 * delete still shows its confirmation but stops when confirmed.
 */
package com.zallatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrara.R;

public class OpcionesConversacion extends Activity {

    private Context mcontext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView; calling it afterwards throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.opciones_conversaciones);

        mcontext=this;
        Notification notificacion=null;

        Bundle b = getIntent().getExtras();

        // One database helper per activity, declared final so that all three click listeners can
        // capture it.
        final TdgDB wendodb = new TdgDB(mcontext);

        if(b!=null){

            // A missing extra defaults to 0, and only positive ids are looked up.
            long idconversacion = b.getLong("idconversation",0);

            if(idconversacion>0){
                notificacion = wendodb.CHAT_recuperaNotificacionByID(idconversacion);
            }
        }

        // A final copy is needed for capture by the anonymous listeners, which therefore see the
        // object loaded once here, not later database changes.
        final Notification conversacion = notificacion;

        if(notificacion!=null){

            // The label switches to the unmute text only when the flag is exactly 1; otherwise the
            // layout's default text stays.
            if(notificacion.getSilenciado()==1){
                TextView texto_silenciar_conversacion = (TextView) findViewById(R.id.texto_silenciar_conversacion);
                texto_silenciar_conversacion.setText(R.string.chat_action_dessilenciar_usuario);
            }

            if(notificacion.getBloqueado()==1){
                TextView texto_bloqueart_conversacion = (TextView) findViewById(R.id.texto_bloquear_conversacion);
                texto_bloqueart_conversacion.setText(R.string.chat_action_desbloquear_usuario);
            }



        }

        LinearLayout silenciar_conversacion = (LinearLayout) findViewById(R.id.silenciar_conversacion);

        silenciar_conversacion.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if(conversacion!=null){

                    // Toggles the flag: 1 becomes 0, and any other value (0, or 2 for example)
                    // becomes 1.
                    int proximovalor=0;

                    if(conversacion.getSilenciado()==1){
                        proximovalor=0;
                    }
                    else{
                        proximovalor=1;
                    }

                    // Only the database is updated; the in-memory conversacion keeps its old flag,
                    // which is harmless because the activity finishes right after.
                    wendodb.CHAT_setSILENCIAR_CONVERSACION(conversacion.getID(),proximovalor);

                    try{
                        // Implicit broadcast that lets registered receivers, such as the inbox,
                        // reload their list after the change.
                        Intent intent_update_inbox = new Intent("com.elrara.INBOX_UPDATE_CONVERSATION");
                        mcontext.sendBroadcast(intent_update_inbox);
                    }catch(Exception e){   }

                    OpcionesConversacion.this.finish();

                }

            }
        });

        LinearLayout bloquear_conversacion = (LinearLayout) findViewById(R.id.bloquear_conversacion);

        bloquear_conversacion.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if(conversacion!=null){

                    // Same toggle as mute: 1 becomes 0 and any other value becomes 1.
                    int proximovalor=0;

                    if(conversacion.getBloqueado()==1){
                        proximovalor=0;
                    }
                    else{
                        proximovalor=1;
                    }

                    wendodb.CHAT_setBLOQUEAR_CONVERSACION(conversacion.getID(),proximovalor);

                    try{
                        Intent intent_update_inbox = new Intent("com.elrara.INBOX_UPDATE_CONVERSATION");
                        mcontext.sendBroadcast(intent_update_inbox);
                    }catch(Exception e){   }

                    OpcionesConversacion.this.finish();

                }

            }
        });



        LinearLayout eliminar_conversacion = (LinearLayout) findViewById(R.id.eliminar_conversacion);

        eliminar_conversacion.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                try{
                    AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
                    // Not cancelable, so back and outside taps leave it open, and only the two
                    // buttons close it.
                    builder.setMessage(R.string.chat_opciones_eliminar_conversacion_confirmacion)
                            .setCancelable(false)
                            .setPositiveButton(R.string.chat_opciones_eliminar_conversacion_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    if(conversacion==null){
                                        return;
                                    }

                                    // Deletion returns a count. Only when it is above 0 is the
                                    // inbox notified and the screen closed; otherwise the dialog
                                    // closes and the activity stays open.
                                    long procesados = wendodb.CHAT_borrarCONVERSACION(mcontext, conversacion.getID());

                                    if(procesados>0){

                                        Intent intent_update_inbox = new Intent("com.elrara.INBOX_UPDATE_CONVERSATION");

                                        mcontext.sendBroadcast(intent_update_inbox);

                                        OpcionesConversacion.this.finish();
                                    }

                                }
                            })
                            .setNegativeButton(R.string.chat_opciones_eliminar_conversacion_nok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // cancel only dismisses the dialog and leaves the conversation
                                    // and this screen as they were.
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alert = builder.create();

                    alert.show();


                }catch(Exception e){
                }



            }
        });




    }


}
