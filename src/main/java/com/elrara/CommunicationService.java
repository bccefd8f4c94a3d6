/*
 * Fetches XML text from a server over HTTP GET, turns it into product and user value objects or
 * app settings, and posts status-bar notifications. ObtainResponseFromURL returns the raw body, or
 * an empty string on any failure. Callers hand that body to searchItems, obtainProductoDetails or
 * obtainInfoUser, which walk the DOM by element name and read each field's text through
 * getTagValue. searchItems returns nothing: it appends to IConstants.listado_items_disponibles,
 * stores settings through IConstants setters, and tracks the highest item id in
 * MAX_ID_ITEM_BUSQUEDA. Errors are caught per field, so one bad value leaves only that field
 * unset.
 */
package com.elrara;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.Html;

import com.welvolix.NotificationUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Every member is static, so the class keeps no per-instance state; the only shared state here is
 * the MAX_ID_ITEM_BUSQUEDA counter.
 */
public class CommunicationService {


    /**
     * Highest iditem seen in the first page of the current search, meaning calls with
     * fromitemcount 0. Such a call resets it to 0 before parsing, and later pages never change it.
     * It is public and mutable, so any caller may read or overwrite it.
     */
    public static long MAX_ID_ITEM_BUSQUEDA = 0;


    /**
     * Blocking GET that returns the response body as one string. It returns "" when the URL cannot
     * be built, when the connection or read fails, or when the status is not 200. Body lines are
     * joined with their line breaks removed, so a body of "<a>\n<b/>\n</a>" comes back as
     * "<a><b/></a>".
     */
    public static String ObtainResponseFromURL(Context context, String urlText, boolean isbackground)
    {
        // Starts as "" and is only replaced after a full successful read, so every failure path
        // returns an empty string, never null.
        String returned = "";

        URL url = null;

        try {
            // The app's parameter string from IConstants is concatenated straight after urlText;
            // no separator is added here.
            String PARAMETERS_OF_APP = IConstants.getParametersOfAppToSend(context);
            String IS_BACKGROUND = "";
            if(isbackground)
            {
                // The leading "&" places this flag after the app parameters, never as the first
                // query parameter.
                IS_BACKGROUND = "&bkg=1";
            }
            // If the combined text is malformed, new URL throws and the catch leaves url null,
            // which skips the request entirely.
            url = new URL(urlText + PARAMETERS_OF_APP + IS_BACKGROUND);

        }catch (Exception e){}

        HttpURLConnection urlConnection = null;
        BufferedReader buff = null;

        // Skipped when URL construction failed, leaving returned as "".
        if(url!=null) {
            try {
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                // The same IConstants timeout bounds both connecting and each read; a timeout ends
                // in the outer catch.
                urlConnection.setConnectTimeout(IConstants.MAX_TIMEOUT_CONNECTION);
                urlConnection.setReadTimeout(IConstants.MAX_TIMEOUT_CONNECTION);

                // A failure here is ignored. getResponseCode below connects again by itself and
                // throws if the server is still unreachable, which the outer catch then handles.
                try {
                    urlConnection.setDoInput(true);
                    urlConnection.connect();
                }catch (Exception libEX){}

                // Any status other than 200 yields "" and the body is never read.
                if (urlConnection.getResponseCode() == 200) {

                    returned = "";

                    // The body is always decoded as ISO-8859-1, whatever charset the server
                    // declares. A UTF-8 character that takes two bytes therefore arrives as two
                    // Latin-1 characters.
                    buff = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "ISO-8859-1"));

                    StringBuffer strBuff = new StringBuffer();
                    String inputLine = "" ;

                    while ((inputLine = buff.readLine()) != null){
                        strBuff.append(inputLine);
                    }

                    // Assigned only after the whole body is read, so a failure partway through
                    // returns "" rather than a partial body.
                    returned += strBuff.toString();

                }
            } catch (Exception e) {

            } finally {
                // Runs on success and on failure. Closing the reader also closes the response
                // stream, and close errors are ignored so that disconnect still runs.
                if (buff != null) {
                    try {
                        buff.close();
                    } catch (Exception de) {
                    }
                }

                if (urlConnection != null)
                    urlConnection.disconnect();
            }

        }


        return returned;
    }


    /**
     * Parses a search-results document with root <items>. Each <item> is appended as a ProductoVo
     * to IConstants.listado_items_disponibles, and settings found in <user> children are applied.
     * fromitemcount 0 marks a fresh search; other values mark a later page. The shared list is
     * only appended to here, never cleared. An unparsable response leaves the list and settings
     * unchanged.
     */
    public static void searchItems(String response, Context context, int fromitemcount)
    {
        try {

            // The reset happens before parsing, so a fresh search whose response fails to parse
            // still leaves the counter at 0.
            if(fromitemcount==0)
            {
                MAX_ID_ITEM_BUSQUEDA = 0;//cuando es un nuevo refresh
            }

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references stay as their own nodes instead of being replaced by their text;
            // the other two parsers use the same setting.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(response));

            Document doc = db.parse(is);

            // Only top-level elements are checked. A root element named anything other than items,
            // with case ignored, produces no items and no settings.
            NodeList hijos = doc.getChildNodes();
            for (int i=0; i < hijos.getLength(); i++) {
                Node subnodo = hijos.item(i);

                if(subnodo instanceof Element) {

                    if( "items".equalsIgnoreCase(subnodo.getNodeName()) ){

                        // The children include whitespace text nodes; the instanceof Element check
                        // below skips them before any name is compared.
                        NodeList elementos = subnodo.getChildNodes();
                        for (int lc=0; lc < elementos.getLength(); lc++) {
                            Node elemento = elementos.item(lc);

                            if(elemento instanceof Element) {

                                if( "item".equalsIgnoreCase(elemento.getNodeName()) ){

                                    ProductoVo nuevo_item = new ProductoVo();

                                    // Fields are matched by child-element name with case ignored.
                                    // Text nodes are named "#text" and match no test, so the cast
                                    // to Element is only reached for matching elements. If a field
                                    // appears twice, the later one wins.
                                    NodeList campos = elemento.getChildNodes();

                                    for (int j=0; j < campos.getLength(); j++) {
                                        // Each field has its own try. A non-numeric iditem,
                                        // caducado or distancia skips only that setter, while the
                                        // other fields and the item itself are kept. An empty
                                        // element reads as "" and fails parsing in the same way.
                                        try {

                                            Node campo = campos.item(j);
                                            if ("iditem".equalsIgnoreCase(campo.getNodeName())) {
                                                nuevo_item.setIdItem(Long.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                            }

                                            if ("rfitem".equalsIgnoreCase(campo.getNodeName())) {
                                                nuevo_item.setRfItem(getTagValue(campo.getNodeName(), (Element) campo));
                                            }

                                            if ("ptimagen".equalsIgnoreCase(campo.getNodeName())) {
                                                nuevo_item.setPtimagen(getTagValue(campo.getNodeName(), (Element) campo));
                                            }

                                            if ("caducado".equalsIgnoreCase(campo.getNodeName())) {
                                                nuevo_item.setCaducado(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                            }

                                            if ("distancia".equalsIgnoreCase(campo.getNodeName())) {
                                                nuevo_item.setDistancia(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                            }

                                        }catch (Exception itemer){
                                        }
                                    }

                                    //Para el siguiente refresco, obtengo el maximo numero de ITEM que lleva la muestra
                                    if(fromitemcount==0 && nuevo_item.getIdItem()>MAX_ID_ITEM_BUSQUEDA)
                                    {
                                        // Example: a fresh search with items 42, 17 and 58 leaves
                                        // the counter at 58. A later page (fromitemcount 20)
                                        // containing item 90 leaves it at 58.
                                        MAX_ID_ITEM_BUSQUEDA = nuevo_item.getIdItem();
                                    }

                                    // Every item element is added, even one whose fields all
                                    // failed to parse, and duplicates of earlier results are not
                                    // filtered out.
                                    IConstants.listado_items_disponibles.add(nuevo_item);
                                }


                                // Settings in a <user> element are written through IConstants
                                // setters. Each field is handled independently, so one bad value
                                // does not block the others.
                                if( "user".equalsIgnoreCase(elemento.getNodeName()) ){

                                    NodeList campos = elemento.getChildNodes();

                                    for (int j=0; j < campos.getLength(); j++) {
                                        try {

                                            Node campo = campos.item(j);
                                            if ("timeupdate".equalsIgnoreCase(campo.getNodeName())) {

                                                int timeupdate = Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo));
                                                // Zero, negative or unparsable intervals are
                                                // ignored, and the stored interval is kept.
                                                if(timeupdate>0)
                                                {
                                                    IConstants.setTimeUpdateBackground(context,timeupdate);
                                                }

                                            }

                                            if ("showadsnew".equalsIgnoreCase(campo.getNodeName())) {
                                                try {
                                                    int showads = Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo));

                                                    // Written only when the value differs from the
                                                    // stored one, so an unchanged value causes no write.
                                                    if(showads!=IConstants.getMOSTRAR_PUBLI(context)){
                                                        IConstants.setMOSTRAR_PUBLI(context,showads);
                                                    }

                                                }catch (Exception codderr1){
                                                }

                                            }

                                            if ("countintersticial".equalsIgnoreCase(campo.getNodeName())) {
                                                try {
                                                    int counterinterstitial = Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo));

                                                    // Stored on every occurrence with no range check,
                                                    // unlike timeupdate.
                                                    IConstants.setFLAG_ENTRE_BANNERS_INTERSTICIAL(context,counterinterstitial);

                                                }catch (Exception codderr1){
                                                }

                                            }

                                        }catch (Exception er){
                                        }
                                    }

                                }

                            }
                        }
                    }
                }
            }

        }catch (Exception e){
        }
    }



    /**
     * Parses a product-detail document with root <items> into one ProductoVo carrying the full
     * field set: images, owner data, location and counters. It returns null for a null or empty
     * response, a parse failure, or a document with no <item>. If several items are present, the
     * last one is returned. Unlike searchItems, it touches no shared state.
     */
    public static ProductoVo obtainProductoDetails(String response)
    {
        ProductoVo producto = null;
        try {

            // A null or "" response returns null without parsing. A whitespace-only response
            // reaches the parser, fails there, and also returns null.
            if(response!=null && !"".equalsIgnoreCase(response)) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(response));

                Document doc = db.parse(is);

                NodeList hijos = doc.getChildNodes();
                for (int i = 0; i < hijos.getLength(); i++) {
                    Node subnodo = hijos.item(i);

                    if(subnodo instanceof Element) {

                        if( "items".equalsIgnoreCase(subnodo.getNodeName()) ){

                            NodeList elementos = subnodo.getChildNodes();
                            for (int lc = 0; lc < elementos.getLength(); lc++) {
                                Node elemento = elementos.item(lc);

                                if(elemento instanceof Element) {

                                    if( "item".equalsIgnoreCase(elemento.getNodeName()) ){

                                        ProductoVo nuevo_item = new ProductoVo();

                                        NodeList campos = elemento.getChildNodes();


                                        // Same per-field pattern as searchItems. A bad number
                                        // skips only that field. An empty element reads as "",
                                        // which fails Integer, Long or Double parsing but is
                                        // stored as-is for text fields.
                                        for (int j = 0; j < campos.getLength(); j++) {
                                            try {
                                                Node campo = campos.item(j);
                                                if ("iditem".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setIdItem(Long.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("rfitem".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setRfItem(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("descripcion".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setDsItem(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("otrosdatos".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setOtrosdatos(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("idcategoria".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setCategoria(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("imagen1".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setImagen1(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("imagen2".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setImagen2(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("imagen3".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setImagen3(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("imagen4".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setImagen4(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("imagen5".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setImagen5(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("iduser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setIduser(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("nmuser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setNmuser(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("imagenuser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setPtimagenuser(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("numactivosuser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setNumproductosactivos(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                // The numcaducadosuser value is stored through
                                                // setNumproductosentregados.
                                                if ("numcaducadosuser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setNumproductosentregados(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                // Double.valueOf accepts "40.41" but not a comma
                                                // decimal such as "40,41"; such a value is skipped
                                                // and the coordinate stays unset.
                                                if ("latitud".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setLatitud(Double.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("longitud".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setLongitud(Double.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("address".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setAddress(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("nbvistas".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setNbvistas(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("nblike".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setNblike(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("caducado".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setCaducado(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("permisoopinar".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setPermisoopinar(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                            } catch (Exception itemer) {
                                            }
                                        }

                                        // Overwritten by each item element, so the last <item> in
                                        // document order is the one returned.
                                        producto = nuevo_item;

                                    }
                                }
                            }
                        }
                    }
                }
            }

        }catch (Exception e){


        }

        return producto;
    }


    /**
     * Parses a document with root <infouser> into a UserVo holding profile fields, the user's
     * items and an error message. Any infotoshow text is stored through
     * IConstants.setTOPIC_MESSAGE. It returns null for a null or empty response, a parse failure,
     * or a root with no user, no item and no error inside mensajes. A response holding only an
     * error still yields a non-null UserVo with its error message set, so a null result and an
     * error result are distinct.
     */
    public static UserVo obtainInfoUser(String response, Context context)
    {
        UserVo user = null;
        try {

            if(response!=null && !"".equalsIgnoreCase(response)) {

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(response));

                Document doc = db.parse(is);

                NodeList hijos = doc.getChildNodes();
                for (int i = 0; i < hijos.getLength(); i++) {
                    Node subnodo = hijos.item(i);

                    if(subnodo instanceof Element) {

                        if( "infouser".equalsIgnoreCase(subnodo.getNodeName()) ){

                            NodeList elementos = subnodo.getChildNodes();
                            for (int lc=0; lc < elementos.getLength(); lc++) {
                                Node elemento = elementos.item(lc);

                                if(elemento instanceof Element) {

                                    // Each <user> element builds a fresh UserVo that replaces
                                    // whatever was built so far. Items or an error placed before
                                    // it in the document are therefore kept only when user comes
                                    // first.
                                    if( "user".equalsIgnoreCase(elemento.getNodeName()) ){

                                        UserVo nuevo_user = new UserVo();

                                        NodeList campos = elemento.getChildNodes();


                                        for (int j = 0; j < campos.getLength(); j++) {
                                            try {
                                                Node campo = campos.item(j);
                                                if ("iduser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setIduser(Long.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("nombre".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setNombre(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("apellido".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setApellido(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("mail".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setMail(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("password".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setPassword(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("latitud".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setLatitud(Double.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("longitud".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setLongitud(Double.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("address".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setAddress(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("statusmail".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setStatusmail(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("stuser".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_user.setStuser(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                            } catch (Exception iter) {
                                                // Unlike searchItems, a field failure is printed to
                                                // standard output with the exception message, and
                                                // parsing continues with the next field.
                                                System.out.println("CommunicationService Exception=" + iter.getMessage());
                                            }
                                        }

                                        user = nuevo_user;

                                    }

                                    // Item summaries carry only id, reference, image and expiry
                                    // flag. A UserVo is created on demand, so items may arrive
                                    // before or without a user element.
                                    if( "item".equalsIgnoreCase(elemento.getNodeName()) ){

                                        ProductoVo nuevo_item = new ProductoVo();

                                        NodeList campos = elemento.getChildNodes();

                                        for (int j=0; j < campos.getLength(); j++) {
                                            try {

                                                Node campo = campos.item(j);
                                                if ("iditem".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setIdItem(Long.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                                if ("rfitem".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setRfItem(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("ptimagen".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setPtimagen(getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                                if ("caducado".equalsIgnoreCase(campo.getNodeName())) {
                                                    nuevo_item.setCaducado(Integer.valueOf(getTagValue(campo.getNodeName(), (Element) campo)));
                                                }

                                            }catch (Exception ie){
                                                System.out.println("CommunicationService Exception="+ie.getMessage());
                                            }
                                        }

                                        if(user==null){
                                            user = new UserVo();
                                        }

                                        // Items are appended in document order.
                                        user.getItems().add(nuevo_item);

                                    }

                                    // Inside mensajes, error is attached to the result, while
                                    // infotoshow goes to IConstants whether or not any user was
                                    // parsed.
                                    if( "mensajes".equalsIgnoreCase(elemento.getNodeName()) ){

                                        NodeList campos = elemento.getChildNodes();

                                        for (int j=0; j < campos.getLength(); j++) {
                                            try {

                                                Node campo = campos.item(j);

                                                if ("error".equalsIgnoreCase(campo.getNodeName())) {

                                                    if(user==null){
                                                        user = new UserVo();
                                                    }

                                                    try {
                                                        user.setErrorMessage(getTagValue(campo.getNodeName(), (Element) campo));
                                                    }catch (Exception er){
                                                        System.out.println("CommunicationService Exception="+er.getMessage());
                                                    }

                                                }

                                                if ("infotoshow".equalsIgnoreCase(campo.getNodeName())) {
                                                    // Stored even when the response also carries an
                                                    // error; an empty element stores "".
                                                    IConstants.setTOPIC_MESSAGE(context,getTagValue(campo.getNodeName(), (Element) campo));
                                                }

                                            }catch (Exception e){
                                                System.out.println("CommunicationService Exception="+e.getMessage());
                                            }
                                        }

                                    }

                                }
                            }
                        }
                    }
                }
            }

        }catch (Exception e){


        }

        // Null unless a user element, an item element or an error inside mensajes was found.
        return user;
    }



    /**
     * Returns the node value of the element's first child, normally its text. sTag is not
     * consulted because callers have already matched the element by name. An element with no
     * children makes item(0) null, and the resulting exception yields "". Only the first child is
     * read, so <rfitem>ab<!--x-->cd</rfitem> gives "ab". Whitespace is not trimmed, so <iditem> 42
     * </iditem> fails Long.valueOf and leaves the id unset.
     */
    private static String getTagValue(String sTag, Element eElement) {

        String returned = "";
        try {
            returned = eElement.getChildNodes().item(0).getNodeValue();

        }catch (Exception e){}
        return returned;
    }


    /**
     * Posts or replaces the app's single status-bar notification, which opens MainActivity when
     * tapped; the title and body may contain HTML. Sound is suppressed outside 08:00 to 22:59
     * local time, whatever the caller asks. On API 26 and above NotificationUtils builds the
     * notification through a channel; older versions use NotificationCompat.
     * IConstants.setTIME_NOTIFICACION_AUTOMATICA is called afterwards, and its failures are
     * ignored.
     */
    public static void ShowNotification(Context mContext, String titulonotificacion, String bodymessaje, boolean avisar_con_sonidos)
    {
        // The fixed id 1 is passed to notify on both paths, so each new notification replaces the
        // previous one instead of stacking.
        long ID_STATUSBAR_NOTIFICACION = 1L;
        int icono_notificacion = R.drawable.tdg_notification;

        Intent notificationIntent = new Intent(mContext, MainActivity.class);

        // Always true with the fixed id, so the "idstatusbar" extra is always set to "1".
        if(ID_STATUSBAR_NOTIFICACION>0){
            notificationIntent.putExtra("idstatusbar", Long.valueOf(ID_STATUSBAR_NOTIFICACION).toString());
        }

        // Using the intent's own URI as its data, plus a timestamp action, makes each intent
        // differ under Intent.filterEquals. PendingIntent.getActivity with request code 0 then
        // yields a new PendingIntent each time rather than updating an earlier one.
        notificationIntent.setData(Uri.parse(notificationIntent.toUri(Intent.URI_INTENT_SCHEME)));
        notificationIntent.setAction(System.currentTimeMillis() + "");
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

        // This accent colour is applied only by the pre-O builder below.
        int color = mContext.getResources().getColor(R.color.colorPrimary);

        //solo lanzar la notificacion con sonido entre las 8 y las 23
        Calendar horas_sistema = Calendar.getInstance();
        // Example: at 07:59 the hour is 7, and at 23:00 it is 23; both are silenced. From 08:00
        // through 22:59 the caller's choice is kept. A caller's false is never turned into true.
        int hora_del_dia = horas_sistema.get(Calendar.HOUR_OF_DAY);

        if(hora_del_dia<8 || hora_del_dia>=23){
            avisar_con_sonidos = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils mNotificationUtils = new NotificationUtils(mContext, avisar_con_sonidos);

            // Title and body are converted from HTML and flattened to plain strings, so markup
            // such as bold is lost on this path. The older path keeps the styled text. The sound
            // choice reaches the channel through the NotificationUtils constructor.
            Notification.Builder nb = mNotificationUtils.getAndroidChannelNotification(Html.fromHtml(titulonotificacion).toString(), Html.fromHtml(bodymessaje).toString(),icono_notificacion,null, contentIntent);
            mNotificationUtils.getManager().notify((int) ID_STATUSBAR_NOTIFICACION, nb.build());


        }else {
            // Built without a channel id; this path runs only below API 26.
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                            .setSmallIcon(icono_notificacion)
                            .setContentTitle(Html.fromHtml(titulonotificacion))
                            .setContentText(Html.fromHtml(bodymessaje))
                            .setContentIntent(contentIntent)
                            .setColor(color);

                    // With sound, all defaults (sound, vibration, lights) plus the default
                    // notification ringtone are used; without sound, only lights are used.
                    if (avisar_con_sonidos) {
                        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
                        mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    } else {
                        mBuilder.setDefaults(NotificationCompat.DEFAULT_LIGHTS);
                    }

            NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify((int) ID_STATUSBAR_NOTIFICACION, mBuilder.build());
        }

        try{

            // Reached after either path has posted; an exception here does not undo the
            // notification.
            IConstants.setTIME_NOTIFICACION_AUTOMATICA(mContext);

        }catch(Exception eee){}

    }


    /**
     * Returns false when this app's package is in a process of foreground importance (API 21 and
     * above). On older versions it returns false when IConstants.FLAG_IS_APP_ACTIVE is set.
     * Otherwise it returns true.
     */
    public static boolean isAppIsInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // SDK_INT > 20 means API 21 and above.
        if(Build.VERSION.SDK_INT>20){
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                // Only IMPORTANCE_FOREGROUND counts. A process that is merely visible, or one
                // running a foreground service, is treated as background.
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    // pkgList holds every package running in that process; a match on this app's
                    // package name is enough to return false.
                    for (String activeProcess : processInfo.pkgList) {
                        if (activeProcess.equals(context.getPackageName())) {
                            //If your app is the process in foreground, then it's not in running in background
                            return false;
                        }
                    }
                }
            }
        }else{
            // Below API 21 the answer rests on this flag alone.
            if( IConstants.FLAG_IS_APP_ACTIVE){
                return false;
            }
        }

        return true;
    }


}
