/*
 * Screen where the user sends a question about the product held in ViewProducto.producto. onCreate
 * shows the product's reference and image, the user's mail, and either the question form or, if
 * the item was already contacted, a done panel. The action button either closes the screen or
 * calls enviarConsultaServer, which shows a progress dialog and sends the question on a worker
 * thread. The result comes back as a Message to handler, which on the main thread marks the item
 * contacted and finishes, or shows an error.
 */
package com.elrara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.net.URLEncoder;

/**
 * Actividad utilizada para realizar una consulta de un producto a través de la plataforma
 */
public class Contactar extends AppCompatActivity
{

    private Context mycontext;
    private EditText consulta;
    private TextView mail;
    /**
     * Static so the handler can dismiss the dialog shown by enviarConsultaServer; each send
     * replaces it.
     */
    static ProgressDialog barProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactar);

        // Application context, used for Picasso, the IConstants lookups and building the Settings
        // intent.
        mycontext = this.getApplication();

        /* TOOLBAR*/
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        ActionBar ab = getSupportActionBar();
        if(ab != null)
        {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setTitle(getResources().getString(R.string.contactar_title));
        }

        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /* DATOS ACTUALES */
        ImageView imagen1 = (ImageView)findViewById(R.id.imagen);
        TextView referencia = (TextView) findViewById(R.id.referencia);
        LinearLayout capa_enviar_consulta = (LinearLayout) findViewById(R.id.capa_enviar_consulta);
        LinearLayout capa_contactado_ok = (LinearLayout) findViewById(R.id.capa_contactado_ok);


        // Without a product, the reference, image and contacted state stay as laid out.
        if(ViewProducto.producto != null)
        {
            try
            {
                referencia.setText(ViewProducto.producto.getRfItem());
                // An empty image name loads the local placeholder instead; both paths resize to
                // 320x320.
                if(!"".equalsIgnoreCase(ViewProducto.producto.getImagen1()))
                {
                    Picasso.with(mycontext).load("http://www.appserver.example/tdg/imagenes/productos/"+ViewProducto.producto.getImagen1())
                            .transform(new NewProduct.RoundedCornersTransform()).resize(320, 320).noFade().into(imagen1);
                }
                else
                {
                    Picasso.with(mycontext).load(R.drawable.image_not_available_mini).resize(320, 320).noFade().into(imagen1);
                }

            }
            catch(Exception e)
            {

            }

            // An already-contacted item hides the form and turns the button into a close action,
            // matching the check in the click listener.
            boolean IS_YA_CONTACTADO = IConstants.getIfContactado(mycontext, ViewProducto.producto.getIdItem());
            if(IS_YA_CONTACTADO)
            {
                capa_enviar_consulta.setVisibility(View.GONE);
                capa_contactado_ok.setVisibility(View.VISIBLE);

                TextView texto_accion_producto = (TextView)findViewById(R.id.texto_accion_producto);
                texto_accion_producto.setText(getResources().getString(R.string.contactar_cerrar));
            }
        }

        mail = (TextView) findViewById(R.id.mail);
        UserVo current_user = IConstants.getCurrentUser(mycontext);
        if(current_user != null)
        {
            mail.setText(current_user.getMail());
        }
        // Tapping the mail opens Settings.
        mail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Abre la configuración del usuario
                Intent subir_producto = new Intent(mycontext,Settings.class);
                startActivity(subir_producto);
            }
        });

        consulta = (EditText) findViewById(R.id.consulta);

        CardView boton_accion_producto = (CardView)findViewById(R.id.boton_accion_producto);
        boton_accion_producto.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // with no product there is nothing to ask about: the button closes, as once contacted
                boolean IS_YA_CONTACTADO = ViewProducto.producto == null || IConstants.getIfContactado(mycontext,ViewProducto.producto.getIdItem());
                if(IS_YA_CONTACTADO)
                {
                    finish();
                }
                else if("".equalsIgnoreCase(consulta.getText().toString()))
                {
                    // Only exactly empty text is blocked, with a red snackbar on the root view;
                    // text made of spaces passes and is sent.
                    UtilsService.showMessageSnackRed(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), Contactar.this.mycontext.getResources().getString(R.string.contactar_enviar_consulta_info));
                }
                else
                {
                    enviarConsultaServer(consulta.getText().toString(),ViewProducto.producto.getIdItem());
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch
     * dialogs, toasts and views. arg1 1 means the server answered OK; 2 means any other answer.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            try
            {
                if(msg.arg1==1)
                {
                    Contactar.barProgressDialog.dismiss();

                    // Recording the item as contacted makes reopening this screen show the done
                    // panel.
                    IConstants.setItemAsContactado(mycontext, ViewProducto.producto.getIdItem());
                    Toast.makeText(Contactar.this.getApplicationContext(), getResources().getString(R.string.contactar_enviar_consulta_ok), Toast.LENGTH_LONG).show();
                    Contactar.this.finish();
                }

                if(msg.arg1==2)
                {
                    Contactar.barProgressDialog.dismiss();
                    UtilsService.showMessageSnackRed(((ViewGroup)findViewById(android.R.id.content)).getChildAt(0), Contactar.this.getResources().getString(R.string.contactar_enviar_consulta_nok));
                }
            }
            catch(Exception e)
            {}
        }
    };

    /**
     * Must be called on the main thread because it shows a dialog. The network call runs on a new
     * thread and reports back only through handler.
     */
    public void enviarConsultaServer(String consulta, long iditem)
    {
        Contactar.barProgressDialog = ProgressDialog.show(Contactar.this,"",getResources().getString(R.string.contactar_enviando_consulta_info), true);

        final String consultaMandar = consulta;
        final long iditemMandar = iditem;

        Thread accionThread = new Thread(new Runnable()
        {
            public void run()
            {
                String response = "";

                try
                {
                    String s_consulta = consultaMandar;
                    // Uses ISO-8859-1 percent-encoding, the same as the background search does for
                    // its text.
                    s_consulta = URLEncoder.encode(s_consulta, "iso-8859-1");
                    response = CommunicationService.ObtainResponseFromURL(Contactar.this.mycontext,"http://www.appserver.example/tdg/servlet/appconnectiontwin?cmd=contactitem&consulta="+s_consulta+"&iditem="+iditemMandar, false);

                    // Only the reply OK, in any case, counts as success; an empty or any other
                    // reply becomes arg1 2.
                    if("OK".equalsIgnoreCase(response))
                    {
                        Message msg = new Message();
                        msg.arg1 = 1;
                        handler.sendMessage(msg);
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.arg1 = 2;
                        handler.sendMessage(msg);
                    }
                }
                catch(Exception e)
                {
                    // An exception is only printed and sends no message, so handler is not called.
                    System.out.println("Contactar-enviarConsultaServer exception="+e.getMessage());
                }
            }
        }) ;
        accionThread.start();
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar up arrow calls onBackPressed directly, so it does not pass through the
        // unsent-text check in onKeyDown.
        switch (item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // With text typed, back asks before leaving. Returning false without calling super
            // keeps the activity open until the positive button finishes it; the negative button
            // only closes the dialog.
            if(!"".equalsIgnoreCase(consulta.getText().toString()))
            {
                new AlertDialog.Builder(this)
                        .setMessage(getResources().getString(R.string.newproduct_info_abandonar))
                        .setPositiveButton(getResources().getString(R.string.newproduct_info_abandonar_ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                Contactar.this.finish();
                            }})
                        .setNegativeButton(getResources().getString(R.string.newproduct_info_abandonar_nok), null).show();
                return false;
            }
            else
            {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }
}
