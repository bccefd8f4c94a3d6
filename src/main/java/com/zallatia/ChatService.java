package com.zallatia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;

import com.elrara.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class with diferents necessary methods for activities Inbox and Chat
 */

public class ChatService{

	public static final DateFormat dateFormatIn = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    public static String[] monthName = null;

	/**
	 * Generate a unique id number
	 *
	 * @return a long with the value
	 */
	public static long getUniqueIdentifier(){
		// Two calls within the same millisecond return the same value, so this is unique only when
		// calls are at least 1 ms apart.
		return System.currentTimeMillis();
	}



	/**
	 * Check the conectivity of the phone
	 *
	 * @param mContext context to run the method
	 * @return true if there are any way to conect, false otherwise
	 */
	public static boolean CheckInternetConnection(Context mContext){
		boolean isConected = false;
		try{
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo ni = cm.getActiveNetworkInfo();
				// A network reported but not yet connected counts as no connection; any exception
				// also leaves the result false.
				if (ni != null && ni.isAvailable() && ni.isConnected()){
					isConected = true;
				}else{
					isConected = false;
				}
			}
		}catch(Exception e){ }
		return isConected;
	}

	/**
	 * Check if the file in 'path' exists
	 *
	 * @param path the path of the file
	 * @return true is the file  exists, false otherwise
	 */
	public static boolean isFile(String path){
		File file = new File(path);
		return file.exists();
	}


	/**
	 * Get the kilobytes of the file in 'path' parameter
	 *
	 * @param path the path of the file
	 * @return a long int with the length in KB of the file. -1 if path don't exists
	 */
	public static long lengthFile(String path){
		File file = new File(path);
		if (file.exists()){
			// Integer division rounds down, so any file smaller than 1024 bytes is reported as 0
			// KB, while a missing file gives -1.
			return file.length() / 1024;
		}else{
			return -1;
		}
	}



	/**
	 * Convert the lengt of the file in a more user friendly string
	 *
	 * @param filesize the length of the file
	 * @return string with the size of the file
	 */
	public static String lengthFileString(long filesize){
		String returned = "";
		if (filesize >= 1024){
			// filesize is in KB, as given by lengthFile; 2500 gives 2Mb plus 2500 - 2048 = 452, so
			// "2Mb 452Kb".
			int megas = (int)filesize / 1024;
			returned = megas + "Mb";
			returned = returned + " " + (filesize - (megas * 1024)) + "Kb";
		}else{
			returned = filesize + "Kb";
		}
		return returned;
	}


	/**
	 * Search in the message the TAG [FILE] and if exists return the name of the file
	 * attach in the message.
	 *
	 * @param mensaje the full text of the message
	 * @return the name of the file in the message
	 */
	public static String getFILE_IN_MESSAGE(String mensaje){
		String file_in_message = null;
		if (mensaje.indexOf("[FILE]") > -1){
			try{
				// The content between the tags is read from the first "[FILE]" to the first
				// "[/FILE]"; an empty value is turned into null, so callers only need to test for
				// null.
				file_in_message = GET_TAG_IN_MESSAGE("[FILE]", "[/FILE]", mensaje);
				if ("".equalsIgnoreCase(file_in_message)){
					file_in_message = null;
				}
			}catch(Exception e){ }
		}
		return file_in_message;
	}



	/**
	 * Search in the message the TAG [PREVIEW] and if exists return the name of the preview file
	 * attach in the message.
	 *
	 * @param mensaje the full text of the message
	 * @return the name of the preview file in the message
	 */
	public static String getPREVIEW_FILE_IN_MESSAGE(String mensaje){
		String preview_in_message = null;
		if (mensaje.indexOf("[PREVIEW]") > -1){
			try{
				preview_in_message = GET_TAG_IN_MESSAGE("[PREVIEW]", "[/PREVIEW]", mensaje);
				if ("".equalsIgnoreCase(preview_in_message)){
					preview_in_message = null;
				}
			}catch(Exception e){ }
		}
		return preview_in_message;
	}




	/**
	 * Search in an string the content beetwen TAG_INICIO and TAG_FINAL
	 *
	 * @param TAG_INICIO string with the start TAG to search
	 * @param TAG_FINAL string with the end TAG to search
	 * @param mensaje string fanme to search the data
	 * @return the content between TAG_INICIO and TAG_FINAL in mensaje
	 */
	public static String GET_TAG_IN_MESSAGE(String TAG_INICIO, String TAG_FINAL, String mensaje){
		String returned = "";
		try{
			int pos1 = mensaje.indexOf(TAG_INICIO);
			int pos2 = mensaje.indexOf(TAG_FINAL);
			if (pos1 > -1 && pos2 > -1){
				// If the end tag comes before the start tag, substring throws and the empty string
				// is returned; only the first pair of tags is read.
				returned = mensaje.substring((pos1+(TAG_INICIO.length())), pos2);
			}
		}catch(Exception e){ }
		return returned;
	}




	/**
	 * Search in an string the content beetwen <tag> and </tag>
	 *
	 * @param mensaje string with the content of the tag
	 * @param tag string with the start tag to search
	 * @return the content between <tag> and </tag> in mensaje
	 */
	public static String GET_TAG_ENVIO(String mensaje, String tag){
		String returned = "";
		try{
            int pos1 = mensaje.indexOf("<" + tag + ">");
			int pos2 = mensaje.indexOf("</" + tag + ">");

			if (pos1 > -1 && pos2 > -1){
                returned = mensaje.substring((pos1+(("<" + tag + ">").length())), pos2);
			}
		}catch(Exception e){ }
		return returned;
	}




	/**
	 * Method that checks if a message contains the twinwall TAG
	 *
	 * @param text text to search the tag
	 * @return true if the text contains the twinwall TAG, false otherwise
	 */
	public static boolean CHECK_IF_TWINWALL_MESSAGE(String text){
		boolean returned = false;
		if (text != null && text.indexOf("[TWINWALL]") > -1){
			returned = true;
		}
		return returned;
	}


	/**
	 * Method that search and remove the twinwall and contacts TAGs of a message
	 *
	 * @param text text to search the tags and filter
	 * @return the text without the twinwall TAG and the contacts content
	 */
	public static String REPLACE_TAGS_TWINWALL(String text){
		String returned = "";
		try{
			returned = text.replace("[TWINWALL]", "");
			// The lookbehind and lookahead keep both tags and remove only their content, which is
			// why the next line removes the now empty tag pair; "." does not match line breaks, so
			// a multi-line contacts block is left in place.
			returned = returned.replaceAll("(?<=\\[CONTACTS\\]).*?(?=\\[/CONTACTS\\])", "");
			returned = returned.replace("[CONTACTS][/CONTACTS]", "");
		}catch(Exception e){ }

		return returned;
	}


	/**
	 * Method that generates a string with the first letter of 'name' character in uppercase, and
	 * the rest of the strings in lower case
	 *
	 * @param nombre the string to make 'formated'
	 * @return a string whit the transformation
	 */
	public static String devuelveNombrePrimeraMayuscula(String nombre){
		String returned = "";
		if (nombre != null && (!"".equalsIgnoreCase(nombre))){
			// A single character name works because substring(1) is then empty; null or empty
			// input gives the empty string.
			returned = nombre.substring(0,1).toUpperCase() + nombre.substring(1).toLowerCase();
		}
		return returned;
	}



	/**
	 * Method that returns the main color used in the application for different pupouse
	 *
	 * @param context the context to run the method
	 * @return the color in integer format
	 */
	public static int getCOLOR_APP(Context context){
		return ContextCompat.getColor(context, R.color.colorPrimary);
	}


	/**
	 * Method that replace all the TAG of a message with ""
	 *
	 * @param texto the content of the message with all TAGs
	 * @return string with the content of the message without the TAGs
	 */
	public static String REPLACE_ALL_TAGS_TWIN_MENSAJE(String texto){
		String returned = texto;
		// Tags are removed only when "[TYPE]" is present, so a message without it is returned as
		// is; null input returns null.
		if (returned != null && returned.indexOf("[TYPE]") > -1){
			returned = returned.replaceAll("(?<=\\[TYPE\\]).*?(?=\\[/TYPE\\])", "");
			returned = returned.replace("[TYPE][/TYPE]", "");

			returned = returned.replaceAll("(?<=\\[NAME\\]).*?(?=\\[/NAME\\])", "");
			returned = returned.replace("[NAME][/NAME]", "");

			returned = returned.replaceAll("(?<=\\[FILE\\]).*?(?=\\[/FILE\\])", "");
			returned = returned.replace("[FILE][/FILE]", "");

			returned = returned.replaceAll("(?<=\\[PREVIEW\\]).*?(?=\\[/PREVIEW\\])", "");
			returned = returned.replace("[PREVIEW][/PREVIEW]", "");

			// COMMENT keeps its content, so only the tags are dropped, unlike the other tags whose
			// content is removed.
			returned = returned.replace("[COMMENT]", "");
			returned = returned.replace("[/COMMENT]", "");

			returned = returned.replaceAll("(?<=\\[LINK\\]).*?(?=\\[/LINK\\])", "");
			returned = returned.replace("[LINK][/LINK]", "");

			returned = returned.replaceAll("(?<=\\[TITLE\\]).*?(?=\\[/TITLE\\])", "");
			returned = returned.replace("[TITLE][/TITLE]", "");

			returned = returned.replaceAll("(?<=\\[TIME\\]).*?(?=\\[/TIME\\])", "");
			returned = returned.replace("[TIME][/TIME]", "");

			returned = returned.replaceAll("(?<=\\[SIZE\\]).*?(?=\\[/SIZE\\])", "");
			returned = returned.replace("[SIZE][/SIZE]", "");

			returned = returned.replaceAll("(?<=\\[GPS\\]).*?(?=\\[/GPS\\])", "");
			returned = returned.replace("[GPS][/GPS]", "");

			returned = returned.replaceAll("(?<=\\[CONTACT\\]).*?(?=\\[/CONTACT\\])", "");
			returned = returned.replace("[CONTACT][/CONTACT]", "");

			returned = returned.replaceAll("(?<=\\[COPIED\\]).*?(?=\\[/COPIED\\])", "");
			returned = returned.replace("[COPIED][/COPIED]", "");

			returned = returned.replaceAll("(?<=\\[IDBLC\\]).*?(?=\\[/IDBLC\\])", "");
			returned = returned.replace("[IDBLC][/IDBLC]", "");
		}
		return returned;
	}




	/**
	 * Method that returns the type of the message. 0 correspond to text message
	 *
	 * @param mensaje text to analize
	 * @return integer with the type of the message
	 */
	public static int getTYPE_OF_MESSAGE(String mensaje){
		int returned = 0;
		// A missing or non-numeric type tag gives 0, which getFILTERED_TEXT_IN_MESSAGE treats as
		// plain text.
		if (mensaje.indexOf("[TYPE]") > -1){
			try{
				returned = Integer.valueOf(GET_TAG_IN_MESSAGE("[TYPE]", "[/TYPE]", mensaje));
			}catch(Exception e){ }
		}
		return returned;
	}


	/**
	 * Method that returns the content of the message without any type of TAG
	 *
	 * @param mensaje string to filter
	 * @param tipo the type of the message; 0 returns the message unchanged
	 * @return returns the message without any TAG
	 */
	public static String getFILTERED_TEXT_IN_MESSAGE(String mensaje, int tipo){
		String returned = "";
		if (tipo == 0) {
			returned = mensaje;
		}else{
			returned = REPLACE_ALL_TAGS_TWIN_MENSAJE(mensaje);
		}
		return returned;
	}



	/**
	 * Method remove "Info app:" string in messages that refer app messages
	 *
	 * @param textoin the content of the text
	 * @param context the context to run the method
	 * @return a String with the content without "Info app:" texts
	 */
	public static String ReplaceINFO_APP(String textoin, Context context){
		String texto_salida = "";
		if (textoin == null) textoin = "";
		// replaceAll takes a regular expression; this pattern has no special characters, so it
		// matches the text literally.
		texto_salida = textoin.replaceAll("Info app:","");
		return texto_salida;
	}



	/**
	 * Method that format a date message in a human readible way
	 *
	 * @param fecha_mensaje the complete date in string form
	 * @param context the context to run the method
	 * @param utilizar_fecha_corta to use a short message to indicate any date
	 * @return a more human readible form of the message date
	 */
	public static String mostrar_fecha_mensaje(String fecha_mensaje, Context context, boolean utilizar_fecha_corta){
		DateFormat df = dateFormatIn;
		String returned = "";
		DateFormat solo_hora_minutos = new SimpleDateFormat("HH:mm");
		DateFormat solo_fecha = new SimpleDateFormat("dd/MM");
		Date fechaInicial;
		Date ahora = new Date();
		try{
			fechaInicial = df.parse(fecha_mensaje);
			long fechaInicialMs = fechaInicial.getTime();
			long diferencia = ahora.getTime() - fechaInicialMs;
			// Integer division happens before Math.floor, so the floor has no effect; 5,400,000 ms
			// (1.5 h) already gives 1.0 here, and this value is not made absolute, so a future
			// date yields a negative count.
			double diferenciahoras = Math.floor(diferencia / (1000 * 60 * 60));
			long diferencia_en_minutos = diferencia / (1000 * 60);
			// A message dated in the future is treated like a past one of the same distance, so
			// clock skew still shows "now" or "N min".
			if (diferencia_en_minutos < 0) diferencia_en_minutos *= (-1);
			if (diferencia_en_minutos < 60){
				if (diferencia_en_minutos == 0 || diferencia_en_minutos == 1){
					returned = context.getResources().getString(R.string.chat_general_title_ahora);
				}else{
					returned = context.getResources().getString(R.string.chat_general_title_hace) + " " + diferencia_en_minutos + " min";
				}
			}else{
				if (diferenciahoras < 24){
					//Ahora, vemos si la fecha del mensaje corresponde a dia de hoy
					if (ahora.getDay() == fechaInicial.getDay()){
						returned = context.getResources().getString(R.string.chat_general_title_hoy) + " " + solo_hora_minutos.format(fechaInicial);
					}else{
						if(utilizar_fecha_corta){
							returned = context.getResources().getString(R.string.chat_general_title_ayer_abreviado) + " " + solo_hora_minutos.format(fechaInicial);
						}else{
							returned = context.getResources().getString(R.string.chat_general_title_ayer) + " " + solo_hora_minutos.format(fechaInicial);
						}
					}
				}else{
					// From exactly 24 hours up to 36 the message is shown as yesterday, when its
					// weekday is the one before today's.
					if (diferenciahoras >= 24 && diferenciahoras < 36 && (ahora.getDay() + 7 - fechaInicial.getDay()) % 7 == 1){
						if(utilizar_fecha_corta){
							returned = context.getResources().getString(R.string.chat_general_title_ayer_abreviado) + " " + solo_hora_minutos.format(fechaInicial);
						}else{
							returned = context.getResources().getString(R.string.chat_general_title_ayer) + " " + solo_hora_minutos.format(fechaInicial);
						}
					}else{
						returned = solo_fecha.format(fechaInicial) + " " + solo_hora_minutos.format(fechaInicial);
					}
				}
			}
		}catch(Exception e){returned = "";}
		return returned;
	}



	/**
	 * Method that quit all teh codes related with paragraph and line breaks
	 *
	 * @param textoin the text to remove paragraph and line codes
	 * @return a text without html code related with paragraph breaks
	 */
	public static String QuitarCodigosEstiloPropioTelefono(String textoin){
		String texto_salida = "";
		if (textoin == null) textoin = "";
		try{
			texto_salida = textoin.replaceAll("<p>","");
			texto_salida = texto_salida.replaceAll("</p>","");
			texto_salida = texto_salida.replaceAll("<p dir=ltr>","");
			texto_salida = texto_salida.replaceAll("<p dir=\"ltr\">","");
			texto_salida = texto_salida.replaceAll("<br>","");
		}catch(Exception e){ }
		return texto_salida;
	}



	/**
	 * Method that remove/replace the codes that make paragraph breaks and underline messages, to
	 * normal text
	 *
	 * @param textoin the text to remove paragraph codes
	 * @return a text without html code related with paragraph breaks
	 */
	public static String FilterQuitarParrafosHTMLTextOUT(String textoin){
		String texto_salida = "";
		if (textoin == null) textoin = "";
		try{
			texto_salida = textoin.replaceAll("<p>","");
			texto_salida = texto_salida.replaceAll("</p>","");
			texto_salida = texto_salida.replaceAll("<p dir=\"ltr\">","");
			texto_salida = texto_salida.replaceAll("<p dir=ltr>","");
			texto_salida = texto_salida.replaceAll("<u>","");
			texto_salida = texto_salida.replaceAll("</u>","");
		}catch(Exception e){ }
		// Emoticon replacement runs even if the tag removal above failed, in which case it gets
		// the empty string.
		texto_salida = ReemplazarEmoticonosTextoPorImagenes(texto_salida);
		return texto_salida;
	}



	/**
	 * Method that run in a different thread the sound of a notification
	 *
	 * @param sFile string with the name of the sound to play
	 * @param mContext context to run the method
	 */
	public static void playSound(String sFile, final Context mContext){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//buscamos el sonido entre los recursos raw
					int resID = mContext.getResources().getIdentifier(sFile, "raw", mContext.getPackageName());
					if (resID > 0){
						MediaPlayer mp = MediaPlayer.create(mContext, resID);
						mp.start();
						try {
								// The thread stays blocked for the length of the sound so the
								// player can be released only after it ends.
								Thread.sleep(mp.getDuration());
						} catch(Exception e) {
							e.printStackTrace();
						}
						mp.release();
					}
				} catch (Exception e){ }
			}
		});

		thread.start();
	}



	/**
	 * Method intended to replace emoticons for images; currently returns the text unchanged
	 *
	 * @param textoin the text to check for posible emoticons
	 * @return the same text
	 */
	public static String ReemplazarEmoticonosTextoPorImagenes(String textoin){
		return textoin;
	}




	/**
	 * Method that return a text for a specific month
	 *
	 * @param mont the number of the month to translate
	 * @param mContext the context to run the method
	 * @return a text with the name of the month according to the system language
	 */
	public static String getNOMBRE_MES(int mont, Context mContext){
		String returned = "";
		try{
			// The month names are loaded once and kept for the life of the process, so a later
			// change of language is not reflected; an index out of range gives the empty string.
			if (monthName == null) {
				monthName = mContext.getResources().getStringArray(R.array.meses_ano);
			}
			returned = monthName[mont];
		}catch(Exception e){ }
		return returned;
	}



	/**
	 * Method that add to the title of the activity an offset. This is done due to there is no
	 * way to decrease the size of the margin of the image in the ActionBar
	 *
	 * @param textin the original text of the title
	 * @return new text (original + offset)
	 */
	public static String addExtraLeftMargintToTitleActivity(String textin){
		// The title must be shown as HTML for these entities to turn into spaces.
		return "&nbsp;&nbsp;&nbsp;" + textin;
	}



}
