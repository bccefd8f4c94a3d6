/*
 * Holds the app's shared constants and its local persistence. Static fields keep process-wide
 * flags and counters, and paired static get/set methods read and write one private
 * SharedPreferences file, "tdgsetting", with one key per value. Searches and the current user are
 * stored field by field and rebuilt into SearchVo and UserVo objects, while favourites, contacted
 * items and spam marks are kept as strings of hyphen-wrapped ids. Several flags use keys suffixed
 * with the installed versionCode, so after an update they start again from their defaults. Most
 * getters swallow failures and return a default, but several setters let exceptions reach the
 * caller.
 */
package com.elrara;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.os.Build;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every member is static, so callers use the class directly and no method here needs an instance.
 */
public class IConstants {

	
	
	/**
	 * Propiedades para la caché (persistencia local)
	 */
	public static final String PATH_APP_DB = "tdg/data";
	
	/**
	 * Kept only in memory, so it is false again every time the process starts.
	 */
	public static boolean FLAG_IS_APP_ACTIVE = false;
	
	/**
	 * Sent as the "appversion" parameter by getParametersOfAppToSend; it is separate from the
	 * package versionCode that suffixes several preference keys below.
	 */
	public static int APP_VERSION = 2;
	
	public static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
	
	/**
	 * Fallback that getTimeUpdateBackground returns when TIME_UPDATE_BACKGROUND was never stored
	 * or the read fails.
	 */
	public static int FLAG_TIME_UPDATE_BACKGROUND = 24;
	
	public static int MAX_TIMEOUT_CONNECTION = 60000; 
	
	/**
	 * One list instance shared by the whole process, so anything added or removed through it is
	 * seen by every other reader until the process ends.
	 */
	public static List<ProductoVo> listado_items_disponibles = new ArrayList<ProductoVo>();
	
	/**
	 * In-memory counter only; the persisted value with a similar name lives under the
	 * FLAG_ENTRE_BANNERS_INTERSTICIAL key handled further down.
	 */
	public static int FLAG_ENTRE_BANNERS_INTERSTICIAL_COUNTER = 0;
	
	/**
	 * Copied from Search.VALOR_PREDETERMINADO_DISTANCIA when the class initialises. It is the
	 * default distance for search and user reads, and the value written when setCurrentSearch or
	 * setCurrentUser gets null; it is not final, so reassigning it changes all later defaults.
	 */
	public static int DEFAULT_DISTANCIA_SEARCH = Search.VALOR_PREDETERMINADO_DISTANCIA;
	public static boolean FLAG_MOSTRAR_VENTANA_VALORAR_APP_MARKET = false;
	/* Siempre es menor que 0 para que cuando se controle, se tenga que recuperar de la persistencia*/
	static int FLAG_VALORAR_APP_MARKET = -2;
	/**
	 * Threshold that getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET falls back to; with 2, the rating
	 * prompt check passes once the counter has reached 2.
	 */
	public static int FLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET_DEFAULT = 2;
	
	
    /**
     * Read from the string resources on every call, with no caching here.
     */
    public static String getSENDER_ID(Context context){
    	return 	context.getResources().getString(R.string.SENDER_ID);
    }
    
    public static String getAPI_MAPS_KEY_DE_SERVIDOR(Context context){
    	return 	context.getResources().getString(R.string.API_MAPS_KEY_DE_SERVIDOR);
    }
	
	
	/*****************************************************************************************
	 * PERSISTANCIA 
	 *****************************************************************************************/
	
	public static final double DEFAULT_LATITUD = 0;
	public static final double DEFAULT_LONGITUD = -40;
	
	
	
	/**
	 * Returns 0 both when the key was never written and when the read throws, so callers cannot
	 * tell those two cases apart.
	 */
	public static long getMAX_IDITEM_SEARCH(Context context){
		
		long returned = 0;
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			returned = settings.getLong("FLAG_MAX_IDITEM_SEARCH", 0);
		} catch (Exception e) {
			
		} 
		
		return returned;
	}
	
	
	/**
	 * commit writes synchronously and its boolean result is ignored; any exception is swallowed,
	 * so a failed save just leaves the previous value in place.
	 */
	public static void setMAX_IDITEM_SEARCH(Context context, long value) {
		
		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putLong("FLAG_MAX_IDITEM_SEARCH", value);
			edit.commit();
		} catch(Exception e) {
			
		}
		
	}
	
	
	
	/** SEARCH ENTERING ITEM **/
	public static final int ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM_VIEW_MAP = 14;
	public static final int ZOOM_LEVEL_SEARCH_LOCATION_INIT_ITEM = 10;
	public static final int ZOOM_LEVEL_SEARCH_LOCATION = 15;
    public static final int DEFAULT_ZOOM = 0;
	
	/**
	 * Rebuilds the saved search from seven separate keys. Each key is read in its own try block,
	 * so one failing read leaves only that field at its default while the others still load.
	 */
	public static SearchVo getCurrentSearch(Context context){
		
		SearchVo returned = null;
		
		SharedPreferences settings = null;
		
		double current_latitud = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Coordinates are stored as floats and widened back to double here, so the result
			// carries only float precision.
			current_latitud = settings.getFloat("CURRENT_SEARCH_LATITUD", 0);
		} catch (Exception e) {
			
		} 
		
		double current_longitud = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_longitud = settings.getFloat("CURRENT_SEARCH_LONGITUD", 0);
		} catch (Exception e) {
			
		} 
		
		int current_distancia = DEFAULT_DISTANCIA_SEARCH;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_distancia = settings.getInt("CURRENT_SEARCH_DISTANCIA", DEFAULT_DISTANCIA_SEARCH);
		} catch (Exception e) {
			
		} 
		
		String current_address = "";
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_address = settings.getString("CURRENT_SEARCH_ADDRESS", "");
		} catch (Exception e) {
			
		} 
		
		
		String current_text = "";
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_text = settings.getString("CURRENT_SEARCH_TEXT", "");
		} catch (Exception e) {
			
		} 
		
		int current_categoria = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_categoria = settings.getInt("CURRENT_SEARCH_CATEGORIA", 0);
		} catch (Exception e) {
			
		} 
		
		
		int currentorder = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			currentorder = settings.getInt("CURRENT_SEARCH_ORDER", 0);
		} catch (Exception e) {
			
		} 
		
		// Returns a search only when a location, a text or a category was saved. Distance, address
		// and order alone do not count: with lat=0, lon=0, text "" and categoria 0 the result is
		// null even if an address or an order is stored.
		if(current_latitud!=0 || current_longitud!=0 || !"".equalsIgnoreCase(current_text) || current_categoria != 0){
			
			returned = new SearchVo();
			
			returned.setLatitud(current_latitud);
			returned.setLongitud(current_longitud);
			returned.setDistancia(current_distancia);
			returned.setAddress(current_address);
			returned.setText(current_text);
			returned.setCategoria(current_categoria);
			returned.setOrder(currentorder);
		}
		
		
		return returned;
		
		
		
	}
	
	
	/**
	 * Same reads as getCurrentSearch; the only difference is the final test, where a non-zero
	 * order on its own is also enough to build a SearchVo.
	 */
	public static SearchVo getCurrentSearch_Or_Order(Context context){
		
		SearchVo returned = null;
		
		SharedPreferences settings = null;
		
		double current_latitud = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_latitud = settings.getFloat("CURRENT_SEARCH_LATITUD", 0);
		} catch (Exception e) {
			
		} 
		
		double current_longitud = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_longitud = settings.getFloat("CURRENT_SEARCH_LONGITUD", 0);
		} catch (Exception e) {
			
		} 
		
		int current_distancia = DEFAULT_DISTANCIA_SEARCH;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_distancia = settings.getInt("CURRENT_SEARCH_DISTANCIA", DEFAULT_DISTANCIA_SEARCH);
		} catch (Exception e) {
			
		} 
		
		String current_address = "";
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_address = settings.getString("CURRENT_SEARCH_ADDRESS", "");
		} catch (Exception e) {
			
		} 
		
		
		String current_text = "";
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_text = settings.getString("CURRENT_SEARCH_TEXT", "");
		} catch (Exception e) {
			
		} 
		
		int current_categoria = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_categoria = settings.getInt("CURRENT_SEARCH_CATEGORIA", 0);
		} catch (Exception e) {
			
		} 
		
		
		int currentorder = 0;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			currentorder = settings.getInt("CURRENT_SEARCH_ORDER", 0);
		} catch (Exception e) {
			
		} 
		
		// Example: every field at its default except order=2 gives null from getCurrentSearch but
		// a SearchVo with order 2 from this method.
		if(current_latitud!=0 || current_longitud!=0 || !"".equalsIgnoreCase(current_text) || current_categoria != 0 || currentorder != 0){
			
			returned = new SearchVo();
			
			returned.setLatitud(current_latitud);
			returned.setLongitud(current_longitud);
			returned.setDistancia(current_distancia);
			returned.setAddress(current_address);
			returned.setText(current_text);
			returned.setCategoria(current_categoria);
			returned.setOrder(currentorder);
		}
		
		
		return returned;
		
		
		
	}
	
	
	/**
	 * A null search resets every key to its default, which makes getCurrentSearch return null
	 * afterwards. Each field is committed separately and in this order, so if one write throws,
	 * the fields before it are already saved and the rest still get their own attempt.
	 */
	public static void setCurrentSearch(Context context, SearchVo search) {
		
		double current_latitud = 0;
		double current_longitud = 0;
		int current_distancia = DEFAULT_DISTANCIA_SEARCH;
		String current_address = "";
		String current_text = "";
		int current_categoria = 0;
		int current_order = 0;
		
		if(search!=null){
			current_latitud = search.getLatitud();
			current_longitud = search.getLongitud();
			current_distancia = search.getDistancia();
			current_address = search.getAddress();
			current_text = search.getText();
			current_categoria = search.getCategoria();
			current_order = search.getOrder();
		}
		
		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			// Narrowed to float, which keeps about seven significant digits; a latitude of
			// 40.4167754 reads back as roughly 40.416775.
			edit.putFloat("CURRENT_SEARCH_LATITUD", (float)current_latitud);
			edit.commit();
		} catch(Exception e) {
			
		}
		
		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putFloat("CURRENT_SEARCH_LONGITUD", (float)current_longitud);
			edit.commit();
		} catch(Exception e) {
			
		}
		
		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putInt("CURRENT_SEARCH_DISTANCIA", current_distancia);
			edit.commit();
		} catch(Exception e) {
			
		}
		

		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putString("CURRENT_SEARCH_ADDRESS", current_address);
			edit.commit();
		} catch(Exception e) {
			
		}
		
		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putString("CURRENT_SEARCH_TEXT", current_text);
			edit.commit();
		} catch(Exception e) {
			
		} 
		

		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putInt("CURRENT_SEARCH_CATEGORIA", current_categoria);
			edit.commit();
		} catch(Exception e) {
			
		} 
		
		try{
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			edit.putInt("CURRENT_SEARCH_ORDER", current_order);
			edit.commit();
		} catch(Exception e) {
			
		}
		
	}
	
	
	
	
	
	
	
	/*************************************************************************/
	public static int getTimeUpdateBackground(Context context){
		
		// Defaults to FLAG_TIME_UPDATE_BACKGROUND when the key is absent or the read fails.
		int time_update = FLAG_TIME_UPDATE_BACKGROUND;
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			time_update = settings.getInt("TIME_UPDATE_BACKGROUND", FLAG_TIME_UPDATE_BACKGROUND);
		} catch (Exception e) {
			
		} 
		
		return time_update;
	}
	
	
	/**
	 * Unlike most setters here there is no try block, so a failure in getSharedPreferences or edit
	 * reaches the caller.
	 */
	public static void setTimeUpdateBackground(Context context, int newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		edit.putInt("TIME_UPDATE_BACKGROUND", newvalue);
		edit.commit();
		
	}
	
	
	/*************************************************************************/
	public static boolean getIfIsFavorito(Context context, long iditem){
		
		// Ids are wrapped in hyphens on both sides so that only whole ids match: in "-7--123-", id
		// 12 looks for "-12-" and is not found, while 123 matches "-123-".
		boolean returned = false;
		
		// Reads the string from storage on each call; there is no in-memory copy to go stale.
		String favoritos_actuales = getFavoritos(context);
		if(favoritos_actuales.contains("-" + iditem + "-")){
			returned = true;
		}  
			
		return returned;
	}
	
	
	/** Marca el item como favorito **/
	public static void setItemAsFavorito(Context context, long iditem ) {
				
		String favoritos_actuales = getFavoritos(context);
		// Adding an id that is already present is skipped, so through this method each id appears
		// at most once in the string.
		if(!favoritos_actuales.contains("-" + iditem + "-")){
			// En caso de no tenerlo en favoritos lo agregamos
			favoritos_actuales += "-" + iditem + "-";
			// The whole updated string replaces the stored one; two callers that read and append
			// at the same time can overwrite each other's addition.
			setFavoritos(context, favoritos_actuales);
		} 
		
	}
	

	public static void removeItemAsFavorito(Context context, long iditem){
		
		String favoritos_actuales = getFavoritos(context);
		if (favoritos_actuales.contains("-" + iditem + "-")) {
			// replaceAll takes a regular expression, but the pattern holds only digits and
			// hyphens, which match literally. Example: removing 12 from "-12--40-" leaves "-40-".
			favoritos_actuales = favoritos_actuales.replaceAll("-" + iditem
					+ "-", "");
			setFavoritos(context, favoritos_actuales);
		} 
	}
	
	
	/**
	 * Returns "" when nothing is stored, so contains() checks on the result never see null.
	 */
	public static String getFavoritos(Context context){
		
		String favoritos = "";
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			favoritos = settings.getString("FLAG_FAVORITOS", "");
		} catch (Exception e) {
			
		} 
		
		return favoritos;
	}
	
	
	/**
	 * Overwrites the whole list, so a caller passing its own string must keep the "-id-" format
	 * for the lookups above to keep working.
	 */
	public static void setFavoritos(Context context, String newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		edit.putString("FLAG_FAVORITOS", newvalue);
		edit.commit();
		
	}
	
	
	/** COMPROBADOR DE LOS ELEMENTOS MARCADOS COMO FAVORITOS EN EL SERVER **/
	public static boolean getIfIsFavoritoServer(Context context, long iditem){
		
		boolean returned = false;
		
		// Uses FLAG_FAVORITOS_SERVER, a key separate from the local favourites, so an id can be in
		// one list and not the other.
		String favoritos_actuales = getFavoritosServer(context);
		if(favoritos_actuales.contains("-" + iditem + "-")){
			returned = true;
		}  
			
		return returned;
	}
	
	/** SUBMARCADOR DE LOS ELEMENTOS MARCADOS COMO FAVORITOS EN EL SERVER **/
	public static void setItemAsFavoritoServer(Context context, long iditem ) {
				
		String favoritos_actuales = getFavoritosServer(context);
		// Same append-once rule as the local favourites: an id already present is not added again.
		if(!favoritos_actuales.contains("-" + iditem + "-")){
			// En caso de no tenerlo en favoritos lo agregamos
			favoritos_actuales += "-" + iditem + "-";
			setFavoritosServer(context, favoritos_actuales);
		} 
		
	}
	
	/** CONTENEDOR DE LOS ELEMENTOS MARCADOS COMO FAVORITOS EN EL SERVER **/
	public static String getFavoritosServer(Context context){
		
		String favoritos = "";
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Returns "" when the key is missing or the read fails.
			favoritos = settings.getString("FLAG_FAVORITOS_SERVER", "");
		} catch (Exception e) {
			
		} 
		
		return favoritos;
	}
	
	/** SUBCONTENEDOR DE LOS ELEMENTOS MARCADOS COMO FAVORITOS EN EL SERVER **/
	public static void setFavoritosServer(Context context, String newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		// No try block, so exceptions from the preferences reach the caller.
		edit.putString("FLAG_FAVORITOS_SERVER", newvalue);
		edit.commit();
		
	}
	
	
	
	/** COMPROBADOR DE LOS ELEMENTOS MARCADOS COMO SPAM EN EL SERVER **/
	public static boolean getIfIsSpamServer(Context context, long iditem){
		
		boolean returned = false;
		
		String spam_actuales = getSpamServer(context);
		// Whole-token match on "-id-", so id 5 does not match inside "-15-".
		if(spam_actuales.contains("-" + iditem + "-")){
			returned = true;
		}  
			
		return returned;
	}
	
	
	/** SUBMARCADOR DE LOS ELEMENTOS MARCADOS COMO SPAM EN EL SERVER **/
	public static void setItemAsSpamServer(Context context, long iditem ) {
				
		String spam_actuales = getSpamServer(context);
		// The list only grows through this method; duplicates are skipped.
		if(!spam_actuales.contains("-" + iditem + "-")){
			// En caso de no tenerlo en la lista lo agregamos
			spam_actuales += "-" + iditem + "-";
			setSpamServer(context, spam_actuales);
		} 
		
	}
	
	
	/** CONTENEDOR DE LOS ELEMENTOS MARCADOS COMO SPAM EN EL SERVER **/
	public static String getSpamServer(Context context){
		
		String spam = "";
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Stored under its own key, apart from the favourite and user-spam lists.
			spam = settings.getString("FLAG_SPAM_SERVER", "");
		} catch (Exception e) {
			
		} 
		
		return spam;
	}
	
	
	/** SUBCONTENEDOR DE LOS ELEMENTOS MARCADOS COMO SPAM EN EL SERVER **/
	public static void setSpamServer(Context context, String newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		// Replaces the whole stored string; exceptions are not caught here.
		edit.putString("FLAG_SPAM_SERVER", newvalue);
		edit.commit();
		
	}
	
	
	/** COMPROBADOR DE LOS USUARIOS MARCADOS COMO SPAM EN EL SERVER **/
	public static boolean getIfUserIsSpamServer(Context context, long iduser){
		
		boolean returned = false;
		
		String spam_actuales = getUserSpamServer(context);
		// This list holds user ids, not item ids, under FLAG_USER_SPAM_SERVER, so the same number
		// can mean different things in the item and user lists.
		if(spam_actuales.contains("-" + iduser + "-")){
			returned = true;
		}  
			
		return returned;
	}
	
	
	/** SUBMARCADOR DE LOS USUARIOS MARCADOS COMO SPAM EN EL SERVER **/
	public static void setUserAsSpamServer(Context context, long iduser ) {
				
		String spam_actuales = getUserSpamServer(context);
		// An id already listed is left alone, so each user id is stored at most once through this
		// method.
		if(!spam_actuales.contains("-" + iduser + "-")){
			// En caso de no tenerlo en la lista lo agregamos
			spam_actuales += "-" + iduser + "-";
			setUserSpamServer(context, spam_actuales);
		} 
		
	}
	
	
	/** CONTENEDOR DE LOS USUARIOS MARCADOS COMO SPAM EN EL SERVER **/
	public static String getUserSpamServer(Context context){
		
		String spam = "";
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Returns "" when nothing was stored or the read throws.
			spam = settings.getString("FLAG_USER_SPAM_SERVER", "");
		} catch (Exception e) {
			
		} 
		
		return spam;
	}
	
	
	/** SUBCONTENEDOR DE LOS USUARIOS MARCADOS COMO SPAM EN EL SERVER **/
	public static void setUserSpamServer(Context context, String newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		// No try block, so a failure surfaces to the caller.
		edit.putString("FLAG_USER_SPAM_SERVER", newvalue);
		edit.commit();
		
	}
	

	/*************************************************************************/
	/*************************************************************************/
	public static boolean getIfContactado(Context context, long iditem){
		
		boolean returned = false;
		
		String contactados_actuales = getContactados(context);
		// Same "-id-" token test as the favourites, on the separate FLAG_CONTACTADOS key.
		if(contactados_actuales.contains("-" + iditem + "-")){
			returned = true;
		}  
			
		return returned;
	}
	
	
	/** Marca el item como contactado **/
	public static void setItemAsContactado(Context context, long iditem ) {
				
		String contactados_actuales = getContactados(context);
		// Adds the id only when absent, keeping one token per item.
		if(!contactados_actuales.contains("-" + iditem + "-")){
			// En caso de no tenerlo en contactados lo agregamos
			contactados_actuales += "-" + iditem + "-";
			setContactados(context, contactados_actuales);
		} 
		
	}
	

	public static void removeItemAsContactados(Context context, long iditem){
		
		String contactados_actuales = getContactados(context);
		if (contactados_actuales.contains("-" + iditem + "-")) {
			// Literal removal of the single "-id-" token; for example removing 40 from "-12--40-"
			// leaves "-12-".
			contactados_actuales = contactados_actuales.replaceAll("-" + iditem
					+ "-", "");
			setContactados(context, contactados_actuales);
		} 
	}
	
	
	public static String getContactados(Context context){
		
		String contactados = "";
		
		SharedPreferences settings = null;
		try{
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Returns "" when the key is missing or reading fails.
			contactados = settings.getString("FLAG_CONTACTADOS", "");
		} catch (Exception e) {
			
		} 
		
		return contactados;
	}
	
	
	public static void setContactados(Context context, String newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		// Overwrites the full list; any exception reaches the caller.
		edit.putString("FLAG_CONTACTADOS", newvalue);
		edit.commit();
		
	}
	

	
	
	/*************************************************************************/
		public static String getTOPIC_MESSAGE(Context context){
			
			String mensaje = "";
			
			SharedPreferences settings = null;
			try{
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				// Empty string is both the default and the value returned on a failed read.
				mensaje = settings.getString("TOPIC_MSG", "");
			} catch (Exception e) {
				
			} 
			
			// Guarantees callers never receive null from this getter.
			if(mensaje==null){
				mensaje="";
			}
			
			return mensaje;
		}
		
		
		public static void setTOPIC_MESSAGE(Context context, String newvalue ) {
			
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = settings.edit(); 
			// Not wrapped in a try block, so storage errors propagate.
			edit.putString("TOPIC_MSG", newvalue);
			edit.commit();
			
		}

	
		
	public static final String TDG_URL = "appconnectiontwin";
	public static final String TDG_HOST_AVATARS = "http://www.service.example/tdg/imagenes/avatars/";
	public static final String TDG_HOST_IMAGES = "http://www.service.example/tdg/imagenes/productos/";
	
	
	
	
	
	
	public static final String TDG_HOST_SERVICE = "http://www.service.example/tdg/servlet/";
	
	
	public static final String TDG_CMD_GET_USER = "getuser";
	public static final String TDG_CMD_LOGIN = "login";
	public static final String TDG_CMD_REGISTER = "register";
	public static final String TDG_CMD_RECORDARPASS = "recordarpass";
	public static final String TDG_CMD_UPDATE_USER = "updateuser";
	public static final String TDG_CMD_UPDATE_USER_SIN_ADDRESS = "updateusernoaddress";
	
	/* Para comprobar si hay mensajes nuevos */
	public static final String CHAT_CMD_COMPRUEBA_NUEVOS = "compruebanuevos";
	
	/* Para enviar los mensajes */
	public static final String CHAT_CMD_SENDCHAT = "sendchat";
	public static final String CHAT_CMD_ACUSE_RECIBO = "acuserecibo";
	
	/* Para el control de permisos */
	public static final String CHAT_CMD_PERMISO_SENDCHAT = "permisosendchat";
	public static final String TDG_CMD_SET_ITEM_SPAM = "itemspam";
	public static final String TDG_CMD_SET_USER_SPAM = "userspam";
	public static final String TDG_CMD_ADMIN_SEND_MESSAGE_TO_USER = "adminsendmessage";
	
	
	
	public static final String TDG_CMD_NEW_ITEM = "newitem";
	public static final String TDG_CMD_UPDLOAD_IMAGE = "uploadimage";
	public static final String TDG_CMD_UPDLOAD_AVATAR = "uploadavatar";
	public static final String TDG_CMD_GET_ITEM = "getitem";
	public static final String TDG_CMD_DELETE_ITEM = "deleteitem";
	public static final String TDG_CMD_DELETE_ITEM_NO_MINIMOS = "deleteitemnominimos";
	public static final String TDG_CMD_ACTIVAR_ITEM = "activaritem";	
	public static final String TDG_CMD_BAJA_ITEM = "bajaitem";
	
	
	
	
	public static final String TDG_CMD_GET_USER_CURRENTUSER = "getuser_currentuser";
	public static final String TDG_CMD_SEARCH_ITEMS = "searchitemsv3";
	public static final String TDG_CMD_GET_RELATED = "related";
	
	public static final String TDG_CMD_GET_FAVORITES = "favorites";
	
	
	// Para obtener el permiso de un usuario para contactar otro
	public static final String TDG_CMD_GETPERMISSIONCHAT = "getpermissionchat";
	
	// Para obtener el permiso de contactar un item
	public static final String TDG_CMD_COMPROBAR_PERMISO_CONTACTAR = "contactitempermission";

	// Para proceder a contactar con un item
	public static final String TDG_CMD_CONTACT_ITEM = "contactitem";
		
	// Para BLOQUEAR UN USUARIO
	public static final String TDG_CMD_BLOQUEAR_USUARIO = "bloquearusuario";
	
	public static final String TDG_CMD_SET_ITEM_FAVORITE = "itemfavorite";
	
	/*****************************************************************************************
	 * GOOGLE PLACES
	 *****************************************************************************************/
	
	public static final String TYPE_AUTOCOMPLETE = "/autocomplete";
	/**
	 * Each segment begins with a slash, so the base and the segments join by plain concatenation
	 * with no separator added.
	 */
	public static final String OUT_JSON = "/json";
	public static final String PLACES_API_BASE = "https://maps.googleapis.com/maps/api/place";
	public static final String TYPE_DETAIL = "/details";
		
	
	/**
	 * Returns 0 unless a stored user exists, reports itself logged in and has a positive id; any
	 * exception while building the user also yields 0.
	 */
	public static long getCURRENT_USER_ID(Context context){

		long returned = 0;

		try {
			
			UserVo currentuser = getCurrentUser(context);
			// getCurrentUser returns a UserVo with id 0 when nothing is stored, so the id>0 test
			// keeps that empty user from being treated as a real one.
			if(currentuser!= null && currentuser.getIsLogged() && currentuser.getIduser()>0){
				returned = currentuser.getIduser();
			}
		   
		} catch (Exception e) {

		}

		return returned;
	}

	
	
	
	/*****************************************************************************************
	 * PERSISTANCIA LOCAL
	 *****************************************************************************************/
	
	// PARA LA VERIFICACION DEL TIEMPO ENTRE NOTIFICACIONES AUTOMATICAS
	public static String getTIME_NOTIFICACION_AUTOMATICA(Context context) {

		String returned = "";

		try {

			SharedPreferences shard = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Returns "" when no automatic notification time was ever recorded.
			returned = shard
					.getString("FLAG_TIME_NOTIFICACION_AUTOMATICA", "");

		} catch (Exception e) {

		}

		return returned;
	}

	public static void setTIME_NOTIFICACION_AUTOMATICA(Context context) {

		try {

			// Stored as the decimal string of milliseconds since the epoch, so a reader must parse
			// it back to a long to compare times.
			String value = Long.valueOf(System.currentTimeMillis())
					.toString();
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("FLAG_TIME_NOTIFICACION_AUTOMATICA", value);
			edit.commit();

		} catch (Exception e) {

		}
	}

	public static String getAPP_KEY(Context context) {

		String app_key = "";

		SharedPreferences settings = null;
		try {
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Returns "" when no key was saved or the read failed.
			app_key = settings.getString("APP_KEY", "");
		} catch (Exception e) {

		}

		return app_key;
	}

	public static void setAPP_KEY(Context context, String newvalue) {

		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		Editor edit = settings.edit();
		// No try block; errors from the preferences reach the caller.
		edit.putString("APP_KEY", newvalue);
		edit.commit();

	}

	/**
	 * Builds the parameter fragment appended to requests. It starts with '&' so it can follow an
	 * existing query, and it reads the stored user, app key, notification time and two
	 * version-keyed flags on every call.
	 */
	public static String getParametersOfAppToSend(Context context) {

		long iduser = 0;
		String password = "";

		UserVo current_user = getCurrentUser(context);

		// When no user can be built, iduser stays 0 and password stays "", so the fragment is
		// still well-formed.
		if (current_user != null) {
			iduser = current_user.getIduser();
			try {
				// encoded like the password typed at login, so the server reads the same one
				password = URLEncoder.encode(current_user.getPassword(), "iso-8859-1");
			} catch (Exception e) {}
		}

		// The Android release string is inserted as it is.
		String v_android = Build.VERSION.RELEASE;
		String applang = "";
		try {
			applang = Locale.getDefault().getLanguage();
		} catch (Exception e) {

		}

		// Produces text shaped like
		// "&appversion=2&vandroid=<release>&appkey=<key>&applang=<lang>&iduser=<id>&password=<pw>&timenoti=<ms>",
		// followed by the search type, the active-only flag and the fixed iswendoo value.
		String returned = "&appversion=" + APP_VERSION + "&vandroid="
				+ v_android + "&appkey=" + getAPP_KEY(context) + "&applang="
				+ applang + "&iduser=" + iduser + "&password=" + password + "&timenoti=" + getTIME_NOTIFICACION_AUTOMATICA(context);

		returned += "&typesearch=" + getTipoProductosMostrar(context);
		returned += "&activos=" + getMostrarSoloProductosActivos(context);
		
		// Always sends 0; nothing in this method changes it.
		String wendoo = "&iswendoo=0";
		
		returned += wendoo;
		
		return returned;

	}

	/**
	 * True only when a user object exists and getIsLogged reports true; the stored id is not
	 * checked here.
	 */
	public static boolean getIfUserIsLogged(Context context) {

		boolean returned = false;

		UserVo current_user = getCurrentUser(context);

		if (current_user != null && current_user.getIsLogged()) {
			returned = true;
		}

		return returned;
	}

	/**
	 * Rebuilds the user from separate keys, each read in its own try block so one bad key leaves
	 * only that field at its default. With nothing stored, the result is a UserVo with id 0 and
	 * empty fields, not null.
	 */
	public static UserVo getCurrentUser(Context context) {

		UserVo user = new UserVo();

		SharedPreferences settings = null;

		long current_iduser = 0;
		try {
			settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			current_iduser = settings.getLong("CURRENT_USER_ID", 0);
		} catch (Exception e) {

		}

		try {

			user.setIduser(current_iduser);

			String current_nombre = "";
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_nombre = settings
						.getString("CURRENT_USER_NOMBRE", "");
			} catch (Exception e) {

			}
			user.setNombre(current_nombre);

			String current_apellido = "";
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_apellido = settings.getString("CURRENT_USER_APELLIDO",
						"");
			} catch (Exception e) {

			}
			user.setApellido(current_apellido);

			String current_telefono = "";
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_telefono = settings.getString(
						"CURRENT_USER_TELEFONO", "");
			} catch (Exception e) {

			}
			user.setTelefono(current_telefono);
			
			
			String current_imagen = "";
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_imagen = settings.getString(
						"CURRENT_USER_IMAGEN", "");
			} catch (Exception e) {

			}
			user.setImagen(current_imagen);
			
			
			int current_sexo = 0;
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_sexo = settings.getInt("CURRENT_USER_SEXO", 0);
			} catch (Exception e) {
			}
			user.setSexo(current_sexo);
			
			
			String current_mail = "";
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_mail = settings.getString("CURRENT_USER_MAIL",
						"");
			} catch (Exception e) {

			}
			user.setMail(current_mail);

			String current_password = "";
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_password = settings.getString(
						"CURRENT_USER_PASSWORD", "");
			} catch (Exception e) {

			}
			user.setPassword(current_password);


			int current_statusmail = 0;
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_statusmail = settings.getInt("CURRENT_USER_STATUSMAIL", 0);
			} catch (Exception e) {

			}
			user.setStatusmail(current_statusmail);
			
			
			int current_stuser = 0;
			try {
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_stuser = settings.getInt("CURRENT_USER_STUSER", 0);
			} catch (Exception e) {

			}
			user.setStuser(current_stuser);
			
			
			/* Ubicacion */
			double current_latitud = 0;
			try{
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				// Location is read back from floats, so it carries only the precision kept when it
				// was saved.
				current_latitud = settings.getFloat("CURRENT_USER_LATITUD", 0);
			} catch (Exception e) {
				
			} 
			user.setLatitud(current_latitud);
			
			
			double current_longitud = 0;
			try{
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_longitud = settings.getFloat("CURRENT_USER_LONGITUD", 0);
			} catch (Exception e) {
				
			} 
			user.setLongitud(current_longitud);
			
			
			int current_distancia = DEFAULT_DISTANCIA_SEARCH;
			try{
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				// Falls back to DEFAULT_DISTANCIA_SEARCH when no distance was stored for the user.
				current_distancia = settings.getInt("CURRENT_USER_DISTANCIA", DEFAULT_DISTANCIA_SEARCH);
			} catch (Exception e) {
				
			} 
			user.setDistancia(current_distancia);
			
			String current_address = "";
			try{
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				current_address = settings.getString("CURRENT_USER_ADDRESS", "");
			} catch (Exception e) {
				
			} 
			user.setAddress(current_address);
			
			
			
			

		} catch (Exception e) {
			// Only an exception outside the inner try blocks reaches here; in that case the caller
			// gets null instead of a partly filled user.
			user = null;
		}

		return user;
	}

	
	/**
	 * A null user writes every default, which acts as a logout: afterwards getCurrentUser returns
	 * id 0 and getCURRENT_USER_ID returns 0. Each field is committed on its own, in this order.
	 */
	public static void setCurrentUser(Context context, UserVo user) {

		long current_iduser = 0;
		String current_nombre = "";
		String current_apellido = "";
		String current_telefono = "";
		String current_imagen = "";
		int current_sexo = 0;
		String current_mail = "";
		String current_password = "";
		int current_statusmail = 0;
		int current_stuser = 0;
		double current_latitud = 0;
		double current_longitud = 0;
		int current_distancia = DEFAULT_DISTANCIA_SEARCH;
		String current_address = "";
		
		if (user != null) {
			
			current_iduser = user.getIduser();
			current_nombre = user.getNombre();
			current_apellido = user.getApellido();
			current_telefono = user.getTelefono();
			current_imagen = user.getImagen();
			current_sexo = user.getSexo();
			current_mail = user.getMail();
			current_password = user.getPassword();
			current_statusmail = user.getStatusmail();
			current_stuser = user.getStuser();
			current_latitud = user.getLatitud();
			current_longitud = user.getLongitud();
			current_distancia = user.getDistancia();
			current_address = user.getAddress();
			
		} 
			
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			// The id goes first, so if a later write throws, the new id is already saved next to
			// the older values of the remaining fields.
			edit.putLong("CURRENT_USER_ID", current_iduser);
			edit.commit();
		} catch (Exception e) {

		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("CURRENT_USER_NOMBRE", current_nombre);
			edit.commit();
		} catch (Exception e) {

		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("CURRENT_USER_APELLIDO", current_apellido);
			edit.commit();
		} catch (Exception e) {

		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("CURRENT_USER_TELEFONO", current_telefono);
			edit.commit();
		} catch (Exception e) {
			
		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("CURRENT_USER_IMAGEN", current_imagen);
			edit.commit();
		} catch (Exception e) {
			
		}
		

		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("CURRENT_USER_SEXO", current_sexo);
			edit.commit();
		} catch (Exception e) {
			
		}
		
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("CURRENT_USER_MAIL", current_mail);
			edit.commit();
		} catch (Exception e) {
			
		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putString("CURRENT_USER_PASSWORD", current_password);
			edit.commit();
		} catch (Exception e) {
			
		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("CURRENT_USER_STATUSMAIL", current_statusmail);
			edit.commit();
		} catch (Exception e) {
			
		}
		
		try {
			SharedPreferences settings = context.getSharedPreferences(
					"tdgsetting", Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("CURRENT_USER_STUSER", current_stuser);
			edit.commit();
		} catch (Exception e) {
			
		}
		
		
		// Location keys are skipped only when both latitude and longitude are -1. For example (-1,
		// -1) keeps the previously stored location, distance and address, while (-1, 3.7) or a
		// null user (0, 0) overwrites all four.
		if(current_latitud!=-1 || current_longitud!=-1 ){
			
			/** Ubicacion **/
			try{
				SharedPreferences settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit(); 
				edit.putFloat("CURRENT_USER_LATITUD", (float)current_latitud);
				edit.commit();
			} catch(Exception e) {
				
			}
			
			try{
				SharedPreferences settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit(); 
				edit.putFloat("CURRENT_USER_LONGITUD", (float)current_longitud);
				edit.commit();
			} catch(Exception e) {
				
			}
			
			try{
				SharedPreferences settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit(); 
				edit.putInt("CURRENT_USER_DISTANCIA", current_distancia);
				edit.commit();
			} catch(Exception e) {
				
			}
			
			
			try{
				SharedPreferences settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = settings.edit(); 
				edit.putString("CURRENT_USER_ADDRESS", current_address);
				edit.commit();
			} catch(Exception e) {
				
			}
			
				
		}

	}
	
	
	/*
	 *  Tipo de productos a mostrar en la búsqueda; la clave se guarda
	 *  ligada al versionCode de la app
	 */
	public static int getTipoProductosMostrar(Context context){
		
		// Default of 1 when no value is stored for the current version.
		int returned = 1;
		
		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			// Example: versionCode 57 gives the key "FLAG_TIPO_PRODUCTOS57". If the package lookup
			// fails, the suffix stays "" and the plain key "FLAG_TIPO_PRODUCTOS" is used.
			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}
		
		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// After an app update the key changes, so the value saved under the old version is no
			// longer read and the default comes back.
			returned = settings.getInt("FLAG_TIPO_PRODUCTOS"+s_versionCode, returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	
	/**
	 * Must build the suffix the same way as the getter; otherwise the saved value would sit under
	 * a key the getter never reads.
	 */
	public static void setTipoProductosMostrar(Context context, int value) {

		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}
		
		
		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_TIPO_PRODUCTOS"+s_versionCode, value);
			edit.commit();

		} catch (Exception e) {

		}
	}
	
	
	
	
	// Mostrar solo productos activos
	public static int getMostrarSoloProductosActivos(Context context){
		
		// Defaults to 0 when nothing is stored for this version.
		int returned = 0;
		
		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// The key carries both the V2 tag and the versionCode, for example
			// "FLAG_PRODUCTOS_ACTIVOS_V257" for versionCode 57.
			returned = settings.getInt("FLAG_PRODUCTOS_ACTIVOS_V2"+s_versionCode, returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	
	public static void setMostrarSoloProductosActivos(Context context, int value) {

		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}
		
		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			// Written with the same key rule as the getter, so the two always meet for the same
			// installed version.
			edit.putInt("FLAG_PRODUCTOS_ACTIVOS_V2"+s_versionCode, value);
			edit.commit();

		} catch (Exception e) {

		}
	}

	
	
	// Mostrar avisos de nuevos productos
	public static int getAvisarNuevosProductos(Context context){
		
		// Defaults to 1, so new-product notices count as on until a value is saved for this
		// version.
		int returned = 1;
		
		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}
		

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Version-suffixed like the other product flags, so it resets to 1 after an update.
			returned = settings.getInt("FLAG_AVISAR_PRODUCTOS"+s_versionCode, returned);

		} catch (Exception e) {

		}

		return returned;
	}

	
	public static void setAvisarNuevosProductos(Context context, int value) {

		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}
		
		
		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_AVISAR_PRODUCTOS"+s_versionCode, value);
			edit.commit();

		} catch (Exception e) {

		}
	}
	
	
	/**
	 * Reads the rating prompt counter. The static FLAG_VALORAR_APP_MARKET works as a cache: -2
	 * means not loaded yet, and any other value is returned without touching storage.
	 */
	public static int getFLAG_VALORAR_APP_MARKET(Context context){
		
		int returned = 0;
		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			int versionCode = pInfo.versionCode;
			s_versionCode = new Integer(versionCode).toString();
		} catch (Exception e) {
			
		}
		
		// Once the cache holds a value it is returned even if the stored key changes through other
		// means, so every write must also go through the setter or aumentaFLAG_VALORAR_APP_MARKET.
		if(FLAG_VALORAR_APP_MARKET!=-2){
			returned = FLAG_VALORAR_APP_MARKET;
		} else {
		
			try {
				SharedPreferences settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				// The key is version-suffixed, so after an update the counter restarts from 0; the
				// loaded value is then cached for the rest of the process.
				returned = settings.getInt("FLAG_VALORAR_APP_MARKET"+s_versionCode, returned);
				FLAG_VALORAR_APP_MARKET = returned;
			} catch (Exception e) {
				
			}
			
		}
		
		return returned;
	}
	
	
	public static void setFLAG_VALORAR_APP_MARKET(Context context, int value) {

		String s_versionCode = "";
		try {

			PackageInfo pInfo = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			int versionCode = pInfo.versionCode;

			s_versionCode = new Integer(versionCode).toString();

		} catch (Exception e) {
		}
		
		
		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_VALORAR_APP_MARKET"+s_versionCode, value);
			edit.commit();
			// The cache is updated only after commit returns without throwing, so a failed save
			// leaves cache and storage in step.
			FLAG_VALORAR_APP_MARKET = value;
		} catch (Exception e) {

		}
		
	}
	
	public static int getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET(Context context){
		
		// Stays 0 only if the read throws; a missing key yields
		// FLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET_DEFAULT instead.
		int returned = 0;
		
		
		try {
			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// This key has no version suffix, so the threshold survives app updates while the
			// counter it is compared with does not.
			returned = settings.getInt("FLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET", FLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET_DEFAULT);
		} catch (Exception e) {
			
		}
		
		return returned;
	}
	
	
	public static void setNUMBER_VECES_MOSTRAR_VALORAR_MARKET(Context context, int value) {
		
		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET", value);
			edit.commit();

		} catch (Exception e) {

		}
		
	}
	
	
	/**
	 * True when the counter has reached the threshold. Example: with the default threshold 2,
	 * counts 0 and 1 give false, 2 and above give true, and -1 stays false.
	 */
	public static boolean getIF_MOSTRAR_VENTANA_VOTACION(Context context){
		
		boolean returned = false;
		
		try {
			
			int votadas = getFLAG_VALORAR_APP_MARKET(context);
			int match = getFLAG_NUMBER_VECES_MOSTRAR_VALORAR_MARKET(context);
					
			if(votadas>=match){
				returned = true;
			}

		} catch (Exception e) {

		}

		return returned;
	}
	
	
	/**
	 * Returns false only when the counter is -1, which marks counting as stopped; any other value,
	 * including the first load from 0, allows counting.
	 */
	public static boolean getIF_SUMAR_PARA_VALORAR_APP_MARKET(Context context){
		
		boolean returned = true;
		
		try {
			
			int value = getFLAG_VALORAR_APP_MARKET(context);
			if(value==-1){
				returned = false;
			}
		
		} catch (Exception e) {

		}

		return returned;
	}
	
	
	/**
	 * Adds one to the cached or stored counter and writes it back under the version-suffixed key.
	 * Example: a counter at 1 becomes 2, which makes getIF_MOSTRAR_VENTANA_VOTACION pass with the
	 * default threshold.
	 */
	public static void aumentaFLAG_VALORAR_APP_MARKET(Context context){
		try {
			
			int valor_a_sumar = 1;
			int valor_actual = getFLAG_VALORAR_APP_MARKET(context);
			
			valor_actual += valor_a_sumar;
			
			String s_versionCode = "";
			try {

				PackageInfo pInfo = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);

				int versionCode = pInfo.versionCode;

				s_versionCode = new Integer(versionCode).toString();

			} catch (Exception e) {	}

			// If the package lookup failed, the suffix is "" and the write goes to the unsuffixed
			// key, matching what the getter would read in the same case.
			SharedPreferences settings = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE);

			Editor edit = settings.edit();
			
			edit.putInt("FLAG_VALORAR_APP_MARKET"+s_versionCode, valor_actual);
			edit.commit();			
			// Keeps the static cache equal to what was just committed, so the next getter call
			// skips storage.
			FLAG_VALORAR_APP_MARKET = valor_actual;
			
		} catch (Exception e) {

		}
	}

	
	
	public static int getMOSTRAR_PUBLI(Context context){
		
		int returned = 0;

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Defaults to 0 when the key is absent; this key has no version suffix, so it survives
			// updates.
			returned = settings.getInt("FLAG_MOSTRAR_PUBLI", returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	public static void setMOSTRAR_PUBLI(Context context, int value) {

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_MOSTRAR_PUBLI", value);
			edit.commit();

		} catch (Exception e) {

		}
	}
	
	
	
	public static int getFLAG_SILENCIAR_CONVERSACIONES(Context context){
		
		int returned = 0;

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Defaults to 0, the value used until the flag is saved.
			returned = settings.getInt("FLAG_SILENCIAR_CONVERSACIONES", returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	
	public static void setFLAG_SILENCIAR_CONVERSACIONES(Context context, int value) {

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_SILENCIAR_CONVERSACIONES", value);
			edit.commit();

		} catch (Exception e) {

		}
	}
	
	
	public static int getFLAG_MOSTRAR_MENU_MENSAJES(Context context){
		
		int returned = 0;

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Defaults to 0 when never written or when the read fails.
			returned = settings.getInt("FLAG_MOSTRAR_MENU_MENSAJES", returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	
	public static void setFLAG_MOSTRAR_MENU_MENSAJES(Context context, int value) {

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_MOSTRAR_MENU_MENSAJES", value);
			edit.commit();

		} catch (Exception e) {

		}
	}
	
	
	// Controlar la última fecha en que se reinició la búsqueda
		public static int SEARCH_RESET_TIME_BEFORE_UPDATE = 10080; // 7 dias
		/**
		 * Cached copy of the last search reset time; "" means not loaded yet, so the next
		 * getLastTimeSearch reads storage.
		 */
		public static String SEARCH_RESET_LAST_DATE = "";
		
		/**
		 * Returns the last reset time as "yyyy/MM/dd HH:mm:ss". It uses the static cache when
		 * filled, otherwise storage, and if neither holds a value it records the current time and
		 * returns that.
		 */
		public static String getLastTimeSearch(Context context){
			
			String current_date = "";
			
			if(SEARCH_RESET_LAST_DATE!=null && !"".equalsIgnoreCase(SEARCH_RESET_LAST_DATE)){
				current_date = SEARCH_RESET_LAST_DATE;
			} else {
				// No try block here, so a failure opening the preferences reaches the caller.
				SEARCH_RESET_LAST_DATE = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE)
			    		.getString("SEARCH_RESET_LAST_DATE", "");
				current_date = SEARCH_RESET_LAST_DATE;
		    } 
			
			if(current_date==null){
				current_date = "";
			}
			
			// On the very first call nothing is stored, so the current time is saved and returned;
			// a search therefore counts as just reset from then on.
			if("".equalsIgnoreCase(current_date)){
				setLastTimeSearch(context);
				current_date = SEARCH_RESET_LAST_DATE;
			}
			
			return current_date;
			
		}
		
		
		/**
		 * Formats the current time with the device's default locale and time zone, saves it
		 * trimmed and updates the cache. The pattern has no leading or trailing spaces, so the
		 * cached and stored strings are the same.
		 */
		public static void setLastTimeSearch(Context context) {
			
			DateFormat mydateFormatIn = new SimpleDateFormat(
					"yyyy/MM/dd HH:mm:ss");
			String dtvalue = mydateFormatIn.format(new Date());
			
			SharedPreferences settings = context.getSharedPreferences("tdgsetting", Context.MODE_PRIVATE);
			
			Editor edit = settings.edit();
			edit.putString("SEARCH_RESET_LAST_DATE", dtvalue.trim());
			edit.commit();
			SEARCH_RESET_LAST_DATE = dtvalue;	
			
	}
	
		
		/**
		 * True when more than SEARCH_RESET_TIME_BEFORE_UPDATE minutes have passed since the last
		 * recorded reset. A parse failure or any other exception yields false.
		 */
		public static boolean searchHasToBeReseted(Context context){
			
			boolean returned = false;
			
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		    
			try {
				
				Date ahora = new Date();
				// This call can record the current time when nothing was stored, in which case the
				// difference is 0 and the result is false.
				String fecha_ultima_actualizacion = getLastTimeSearch(context);
				Date ultima_actualizacion = df.parse(fecha_ultima_actualizacion);
			    
			    long fechaInicialMs = ultima_actualizacion.getTime(); 
			    long fechaFinalMs = ahora.getTime(); 
			    
			    // Integer division rounds down to whole minutes. Example: 8 days since the last
			    // reset gives 11520 minutes, more than 10080, so the search must be reset; exactly
			    // 10080 minutes still gives false.
			    long diferencia_en_minutos = (fechaFinalMs-fechaInicialMs)/60000;    
			    
			    if(diferencia_en_minutos > SEARCH_RESET_TIME_BEFORE_UPDATE){
			    	returned = true;
			    }
			    
			} catch (Exception e) {
				
			}
			
			return returned;
		}
	
	
	
	
	// Informacion del referrer
	public static String getREFERRER_MARKET(Context context){
		
			String referrer = "";
			
			SharedPreferences settings = null;
			try{
				settings = context.getSharedPreferences("tdgsetting",
						Context.MODE_PRIVATE);
				// Returns "" when no referrer was stored.
				referrer = settings.getString("FLAG_REFERRER", "");
			} catch (Exception e) {
				
			} 
			
			return referrer;
	}
	
	/**
	 * No try block, so failures reach the caller.
	 */
	public static void setREFERRER_MARKET(Context context, String newvalue ) {
		
		SharedPreferences settings = context.getSharedPreferences("tdgsetting",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = settings.edit(); 
		edit.putString("FLAG_REFERRER", newvalue);
		edit.commit();
		
	}
	

	/** OTROS **/
	public static int getFLAG_YA_MOSTRADA_USER_INFO_SUPERIOR(Context context){
		
		int returned = 0;

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// The key is FLAG_MOSTRAR_USER_INFO_SUPERIOR, without the YA_MOSTRADA part of the
			// method name; the getter and setter agree on it.
			returned = settings.getInt("FLAG_MOSTRAR_USER_INFO_SUPERIOR", returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	
	public static void setFLAG_YA_MOSTRADA_USER_INFO_SUPERIOR(Context context, int value) {

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_MOSTRAR_USER_INFO_SUPERIOR", value);
			edit.commit();

		} catch (Exception e) {

		}
	}
	
	
	public static int getFLAG_ENTRE_BANNERS_INTERSTICIAL(Context context){
		
		int returned = 0;

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			// Persisted value, independent of the in-memory
			// FLAG_ENTRE_BANNERS_INTERSTICIAL_COUNTER field.
			returned = settings.getInt("FLAG_ENTRE_BANNERS_INTERSTICIAL", returned);

		} catch (Exception e) {

		}

		return returned;
	}
	
	public static void setFLAG_ENTRE_BANNERS_INTERSTICIAL(Context context, int value) {

		try {

			SharedPreferences settings = context.getSharedPreferences("tdgsetting",
					Context.MODE_PRIVATE);
			Editor edit = settings.edit();
			edit.putInt("FLAG_ENTRE_BANNERS_INTERSTICIAL", value);
			edit.commit();

		} catch (Exception e) {

		}
	}

	
	
	
	
	
	
	/**
	 * Delegates to getCurrentSearch, so it applies the same rule that a saved order alone returns
	 * null.
	 */
	public static SearchVo getUserSearch(Context context){
		return getCurrentSearch(context);
	}
	
	
	
	public static void setUserSearch(Context context, SearchVo search) {
		// Delegates to setCurrentSearch, including its reset-to-defaults behaviour for null.
		setCurrentSearch(context, search);
	}
	
	
	/**
	 * Maps a distance index to display text. A null search uses
	 * Search.VALOR_PREDETERMINADO_DISTANCIA, and any index outside 0 to 10 returns "".
	 */
	public static  String getDISTANCIA_BUSQUEDA_TEXTO(SearchVo search, Context context){
		
		String returned = "";
		
		int valor = Search.VALOR_PREDETERMINADO_DISTANCIA;
		if(search!=null){
			valor = search.getDistancia();
		}
		
		// Fixed labels for indices 0 to 8; for example index 4 gives "50Km". The tests are
		// separate ifs, but at most one of them matches a given value.
		if(valor==0){
			returned= "1Km";
		}
		if(valor==1){
			returned= "5Km";
		}
		if(valor==2){
			returned= "10Km";
		}
		if(valor==3){
			returned= "20Km";
		}
		if(valor==4){
			returned= "50Km";
		}
		if(valor==5){
			returned= "100Km";
		}
		if(valor==6){
			returned= "200Km";
		}
		if(valor==7){
			returned= "500Km";
		}
		if(valor==8){
			returned= "1000Km";
		}
		// Indices 9 and 10 are the only ones read from string resources, so their text follows the
		// device language while the kilometre labels do not.
		if(valor==9){
			returned= context.getResources().getString(R.string.search_place_distancia_todo_pais);
		}
		if(valor==10){
			returned= context.getResources().getString(R.string.search_place_distancia_todo_mundo);
		}
		
		return returned;
	}
	
}
