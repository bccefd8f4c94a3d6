/*
 * Keeps a local SQLite store of chat conversations and their messages for the device's current
 * user, whose id is read through the static context. Rows in conversaciones are per-conversation
 * summaries holding the latest message's text, sender, item and delivery state, plus read, muted,
 * blocked and background settings. Rows in mensajes hold one message each, tied to its
 * conversation by idconversation and unique by idmensaje. CHAT_insert_update_CONVERSACION finds or
 * creates the conversation and adds the message, while the other CHAT_ methods read, flag or
 * delete rows by id, idmensaje or lastmensaje. Each CHAT_ method opens the database itself, closes
 * it at the end of its normal path, and catches every exception, returning 0, null or an empty or
 * partial list. Before the helper is built, a database file found in the external files directory
 * is moved into internal storage.
 */
package com.zallatia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elrara.IConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class TdgDB extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper, which calls onUpgrade when a stored database has a lower
	 * version; onUpgrade here does nothing.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "tdgdb";
	/**
	 * Parses each message's date text when grouping messages by day; strings not in this pattern
	 * fail to parse and get no day flag.
	 */
	private static final DateFormat dateFormatIn= new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	/**
	 * Static, so it is shared by every instance and holds the context of the most recently
	 * constructed one; the methods that need the current user id read it.
	 */
	private static Context mycontext;
	/**
	 * The lastmensaje column stores the idmensaje of the conversation's latest message, which lets
	 * delivery-state updates find the conversation by message id.
	 */
	String sqlCreate_conversaciones = "CREATE TABLE conversaciones (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, iduser INT, iduserfrom, nombrefrom TEXT, ptimagenfrom TEXT, iditem INT, rfitem TEXT, ptimagenitem TEXT, mensaje TEXT, date TEXT, dtcreate date, inout INT, estadoleido INT, estadoentrega INT, lastmensaje INT, silenciado INT, bloqueado INT, fondochat TEXT, aux1 INT, aux2 TEXT)";
	/**
	 * The UNIQUE constraint on idmensaje makes a second insert of the same message fail, which the
	 * update branch of CHAT_insert_update_CONVERSACION relies on to skip duplicates.
	 */
	String sqlCreate_mensajes = "CREATE TABLE mensajes (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, idmensaje INT NOT NULL UNIQUE, idconversation INT, iduser INT, iduserfrom, nombrefrom TEXT, ptimagenfrom TEXT, iditem INT, rfitem TEXT, ptimagenitem TEXT, mensaje TEXT, date TEXT, inout INT, estadoentrega INT, aux1 INT, aux2 TEXT)";
	
	
	public TdgDB(Context context) {
		
		// databaseName runs inside the super call, before the helper opens anything, so a legacy
		// file is already in place when the database is first opened.
		super(context, databaseName(context), null, DATABASE_VERSION);
		
		mycontext = context;
		
	}
	
	
	/**
	 * Static because it is evaluated as a constructor argument before the instance exists; it
	 * always returns the plain name, and moving the file is a side effect.
	 */
	private static String databaseName(Context context) {
		File internal = context.getDatabasePath(DATABASE_NAME);
		File externalDir = context.getExternalFilesDir(null);
		// The move happens only when no internal database exists yet and external storage is
		// available, so an existing internal database is never overwritten.
		if (!internal.exists() && externalDir != null) {
			File legacy = new File(externalDir, IConstants.PATH_APP_DB + "/" + DATABASE_NAME);
			if (legacy.exists()) {
				try {
					File parent = internal.getParentFile();
					if (parent != null) {
						// The internal databases directory may not exist yet on a fresh install,
						// and opening the output stream would fail without it.
						parent.mkdirs();
					}
					InputStream in = new FileInputStream(legacy);
					try {
						OutputStream out = new FileOutputStream(internal);
						try {
							byte[] buffer = new byte[8192];
							int n;
							// read returns -1 at end of stream, ending the loop; each chunk is at
							// most 8192 bytes.
							while ((n = in.read(buffer)) > 0) {
								out.write(buffer, 0, n);
							}
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					// The legacy file is removed only after the copy finished without an
					// IOException, so the data is never left only in a half-written file.
					legacy.delete();
				} catch (IOException e) {
					// Removing the partial copy means the next start sees no internal file and
					// tries the move again, instead of opening a truncated database.
					internal.delete();
				}
			}
		}
		return DATABASE_NAME;
	}
	
	
	/**
	 * Called by SQLiteOpenHelper only when it opens a database file that has no version set,
	 * creating both tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	
		try {
			db.execSQL(sqlCreate_conversaciones);
			db.execSQL(sqlCreate_mensajes);
		} catch (Exception e) {
		}
		

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {

	}
	
	
	
	/**
	 * Returns the conversation id on success, or 0 when there is no logged-in user, any insert or
	 * update fails, or an exception is thrown.
	 */
	public long CHAT_insert_update_CONVERSACION(Notification notification, Message message) {
		
		long returned_idconversation = 0;
		
		try {
			long id_usuario_dispositivo = IConstants.getCURRENT_USER_ID(mycontext);
			
			if (id_usuario_dispositivo > 0) {
				
				
				// A notification with id 0 is matched against an existing conversation for the
				// same current user, other user and item, so a second chat for that pair is not
				// created.
				if (notification.getID()==0) {
					
					//comprobar si existe ya la notificacion (ya existe un chat entre estos dos usuarios)
					Notification existe_ya_notification = CHAT_recuperaNotificacion(id_usuario_dispositivo, notification.getIduser(), notification.getIditem()  );
					if (existe_ya_notification!=null && existe_ya_notification.getID()>0) {
						notification.setID(existe_ya_notification.getID());
					}
					
				}
				

				// CHAT_recuperaNotificacion closed the database, so a fresh writable handle is
				// taken here.
				SQLiteDatabase db = this.getWritableDatabase();

				if (db != null) {
					
					DateFormat dateFormat_for_dtcreate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					Date date = new Date();

					ContentValues valores = new ContentValues();
					
					// An id below 1, meaning no existing conversation was found, selects the
					// insert branch; any positive id selects the update branch.
					if (notification.getID() < 1) {
						
						//AÑADIR
						
						valores.put("iduser", id_usuario_dispositivo);
						valores.put("iduserfrom", message.getIduser() );
						valores.put("nombrefrom", message.getNombre() );
						valores.put("ptimagenfrom", message.getPtimagenuser() );
						valores.put("iditem", message.getIditem() );
						valores.put("rfitem", message.getRfitem() );
						valores.put("ptimagenitem", message.getPtimagenitem() );
						valores.put("mensaje", notification.getMensaje() );
						valores.put("date", message.getDateAndTime() );
						// dtcreate gets the current local time in the same pattern dateFormatIn
						// parses, while date keeps the message's own timestamp.
						valores.put("dtcreate", dateFormat_for_dtcreate.format(date));
						valores.put("inout", message.getInOut() );
						valores.put("estadoleido", notification.getEstadoLeido() );
						valores.put("estadoentrega", notification.getEstadoEntrega() );
						valores.put("lastmensaje", message.getIdmensaje() );
						valores.put("fondochat", notification.getFondochat() );
						
						//insertar la nueva conversacion
						returned_idconversation = db.insert("conversaciones", null, valores);
						
						if (returned_idconversation>0) {
							
							
							//Añadimos el mensaje tambien a esta conversacion
							
							ContentValues valores_mensaje = new ContentValues();
							
							valores_mensaje.put("iduser", id_usuario_dispositivo);
							valores_mensaje.put("idmensaje", message.getIdmensaje() );
							// The freshly created conversation row id links the first message to
							// it.
							valores_mensaje.put("idconversation", returned_idconversation );
							valores_mensaje.put("iduserfrom", message.getIduser() );
							valores_mensaje.put("nombrefrom", message.getNombre() );
							valores_mensaje.put("ptimagenfrom", message.getPtimagenuser() );
							valores_mensaje.put("iditem", message.getIditem() );
							valores_mensaje.put("rfitem", message.getRfitem() );
							valores_mensaje.put("ptimagenitem", message.getPtimagenitem() );
							valores_mensaje.put("mensaje", message.getTexto() );
							valores_mensaje.put("date", message.getDateAndTime() );
							valores_mensaje.put("inout", message.getInOut());
							valores_mensaje.put("estadoentrega", message.getEstadoEntrega());
							valores_mensaje.put("aux2", message.getParametrosEnvio() );
							
							long result_insert_en_tabla_lista_mensajes = db.insert("mensajes", null, valores_mensaje);
							
							// If the message row cannot be stored, the caller gets 0 even though
							// the conversation row was already inserted.
							if (result_insert_en_tabla_lista_mensajes<=0) {
								//ERROR
								returned_idconversation = 0;
							}
							
							
						}
						
						
						
					} else {
						
						//ACTUALIZAR
						
						long result_insert_mensaje = 0;
						
						//Añadimos primero el mensaje a esta conversacion
						
						valores.put("iduser", id_usuario_dispositivo);
						// In this branch valores is reused to build a mensajes row, not a
						// conversation row.
						valores.put("idmensaje", message.getIdmensaje() );
						valores.put("idconversation", notification.getID() );
						valores.put("iduserfrom", message.getIduser() );
						valores.put("nombrefrom", message.getNombre() );
						valores.put("ptimagenfrom", message.getPtimagenuser() );
						valores.put("iditem", message.getIditem() );
						valores.put("rfitem", message.getRfitem() );
						valores.put("ptimagenitem", message.getPtimagenitem() );
						valores.put("mensaje", message.getTexto() );
						valores.put("date", message.getDateAndTime() );
						valores.put("inout", message.getInOut());
						valores.put("estadoentrega", message.getEstadoEntrega());
						valores.put("aux2", message.getParametrosEnvio() );
						
						try {
							// insertOrThrow throws when idmensaje already exists; the catch leaves
							// result_insert_mensaje at 0, so a repeated message does not touch the
							// conversation summary and the method returns 0.
							result_insert_mensaje = db.insertOrThrow("mensajes", null, valores);
							if (result_insert_mensaje<=0) {
								returned_idconversation = 0;
							}
						} catch (Exception e) {
						}
						
						if (result_insert_mensaje>0) {
							
							ContentValues valores_conversacion = new ContentValues();
							
							valores_conversacion.put("iduserfrom", message.getIduser() );
							valores_conversacion.put("nombrefrom", message.getNombre() );
							valores_conversacion.put("ptimagenfrom", message.getPtimagenuser() );
							valores_conversacion.put("iditem", message.getIditem() );
							valores_conversacion.put("rfitem", message.getRfitem() );
							valores_conversacion.put("ptimagenitem", message.getPtimagenitem() );
							// The summary takes its text from the notification, while the message
							// row above stored message.getTexto().
							valores_conversacion.put("mensaje", notification.getMensaje() );
							valores_conversacion.put("date", message.getDateAndTime() );
							valores_conversacion.put("dtcreate", dateFormat_for_dtcreate.format(date));
							valores_conversacion.put("inout", message.getInOut() );
							valores_conversacion.put("estadoleido", notification.getEstadoLeido() );
							valores_conversacion.put("estadoentrega", notification.getEstadoEntrega() );
							valores_conversacion.put("lastmensaje", message.getIdmensaje() );
							valores_conversacion.put("fondochat", notification.getFondochat() );
							
							//actualizar 
							returned_idconversation = db.update("conversaciones", valores_conversacion, "id="+notification.getID(), null);
							
							if (returned_idconversation>0) {
								//return idconversation
								returned_idconversation = notification.getID();
							}
							
						}
						
						
						
					}

					db.close();

				}
				
			
			}

		} catch (Exception e) {
		}
		

		return returned_idconversation;
		
	}
	
	
	
	/**
	 * Rewrites a conversation's summary from a message without adding anything to mensajes; it
	 * leaves estadoleido, fondochat and dtcreate as they are and returns the number of rows
	 * updated.
	 */
	public long CHAT_update_SOLO_CONVERSACION(long idconversaction, Message mensaje) {
		
		long filas_actualizadas = 0;
		
		try {
			
			SQLiteDatabase db = this.getWritableDatabase();

			if (db != null) {
				
				
				ContentValues valores = new ContentValues();
						
				valores.put("iduserfrom", mensaje.getIduser() );
				valores.put("nombrefrom", mensaje.getNombre() );
				valores.put("ptimagenfrom", mensaje.getPtimagenuser() );
				valores.put("iditem", mensaje.getIditem() );
				valores.put("rfitem", mensaje.getRfitem() );
				valores.put("ptimagenitem", mensaje.getPtimagenitem() );
				// Unlike CHAT_insert_update_CONVERSACION, the summary text here comes from the
				// message itself.
				valores.put("mensaje", mensaje.getTexto() );
				valores.put("date", mensaje.getDateAndTime() );
				valores.put("inout", mensaje.getInOut() );
				valores.put("estadoentrega", mensaje.getEstadoEntrega() );
				valores.put("lastmensaje", mensaje.getIdmensaje() );
				
				//actualizar 
				filas_actualizadas = db.update("conversaciones", valores, "id="+idconversaction, null);
				
				db.close();
				
			}
			
			
		} catch (Exception e) {
		}
		
		
		return filas_actualizadas;
		
		
	}
	
	
	
	/**
	 * Looks up the conversation of one owner with one other user about one item, returning null
	 * when none matches or on error.
	 */
	public Notification CHAT_recuperaNotificacion(long idowner, long iduserfrom,long iditem) {
		
		Notification notificacion = null;
		
		
		try {
			
			SQLiteDatabase db = this.getReadableDatabase();
			// The ids are concatenated straight into the WHERE clause; as longs they can only
			// produce numbers there.
			String select_by = "iduser="+idowner
					+" AND iduserfrom="+iduserfrom
					+" AND iditem="+iditem;
			
			
			String valores_recuperar[] = {"id, iduser, iduserfrom, nombrefrom, ptimagenfrom, iditem, rfitem, ptimagenitem, mensaje, date, inout, estadoleido, estadoentrega, fondochat, silenciado, bloqueado"};
			Cursor c = db.query("conversaciones", valores_recuperar, select_by, null, null, null, null, null);
			
			if (c!=null) {
				
				c.moveToFirst();
				
				if (c.getCount()>0) {
					
					
					
					do {
						
						// Each row overwrites the previous object, so if several rows match, the
						// last one read is returned.
						notificacion = new Notification();
						notificacion.setID(c.getLong(0));
						// The iduser column, meaning the device user, maps to idowner, and
						// iduserfrom maps to iduser; the other readers in this class use the same
						// mapping.
						notificacion.setIdowner(c.getLong(1));
						notificacion.setIduser(c.getLong(2));
						notificacion.setNombre(c.getString(3));
						notificacion.setPtimagenuser(c.getString(4));
						notificacion.setIditem(c.getLong(5));
						notificacion.setRfitem(c.getString(6));
						notificacion.setPtimagenitem(c.getString(7));
						notificacion.setMensaje(c.getString(8));
						notificacion.setDateAndTime(c.getString(9));
						notificacion.setInOut(c.getInt(10));
						notificacion.setEstadoLeido(c.getInt(11));
						notificacion.setEstadoEntrega(c.getInt(12));
						notificacion.setFondochat(c.getString(13));
						notificacion.setSilenciado(c.getInt(14));
						notificacion.setBloqueado(c.getInt(15));
						
						
					} while(c.moveToNext());
					
					
				}
				
				c.close();
			}
			
			
			db.close();
			
		} catch (Exception e) {
		}
		
		return notificacion;
	}
	
	
	
	/**
	 * Same mapping as CHAT_recuperaNotificacion, but keyed on the primary key, so at most one row
	 * matches.
	 */
	public Notification CHAT_recuperaNotificacionByID(long idconversacion) {
		
		Notification notificacion = null;
		
		
		try {
			
			SQLiteDatabase db = this.getReadableDatabase();
			String select_by = "id="+idconversacion;
			
			
			String valores_recuperar[] = {"id, iduser, iduserfrom, nombrefrom, ptimagenfrom, iditem, rfitem, ptimagenitem, mensaje, date, inout, estadoleido, estadoentrega, fondochat, silenciado, bloqueado"};
			Cursor c = db.query("conversaciones", valores_recuperar, select_by, null, null, null, null, null);
			
			if (c!=null) {
				
				c.moveToFirst();
				
				if (c.getCount()>0) {
					
					
					
					do {
						
						notificacion = new Notification();
						notificacion.setID(c.getLong(0));
						notificacion.setIdowner(c.getLong(1));
						notificacion.setIduser(c.getLong(2));
						notificacion.setNombre(c.getString(3));
						notificacion.setPtimagenuser(c.getString(4));
						notificacion.setIditem(c.getLong(5));
						notificacion.setRfitem(c.getString(6));
						notificacion.setPtimagenitem(c.getString(7));
						notificacion.setMensaje(c.getString(8));
						notificacion.setDateAndTime(c.getString(9));
						notificacion.setInOut(c.getInt(10));
						notificacion.setEstadoLeido(c.getInt(11));
						notificacion.setEstadoEntrega(c.getInt(12));
						notificacion.setFondochat(c.getString(13));
						notificacion.setSilenciado(c.getInt(14));
						notificacion.setBloqueado(c.getInt(15));
						
						
					} while(c.moveToNext());
					
					
				}
				
				c.close();
			}
			
			
			db.close();
			
		} catch (Exception e) {
		}
		
		return notificacion;
	}
	
	
	
	
	/**
	 * Lists only the current user's conversations; without a logged-in user the list is empty.
	 */
	public ArrayList<Notification> CHAT_recuperaTodasLasConversaciones() {
		
		ArrayList<Notification> lista_conversaciones = new ArrayList<Notification>();
		
		
		try {
			
			long id_usuario_dispositivo = IConstants.getCURRENT_USER_ID(mycontext);
			
			if (id_usuario_dispositivo>0) {
				
				SQLiteDatabase db = this.getReadableDatabase();
				String valores_recuperar[] = {"id, iduser, iduserfrom, nombrefrom, ptimagenfrom, iditem, rfitem, ptimagenitem, mensaje, date, inout, estadoleido, estadoentrega, fondochat, silenciado, bloqueado"};
				// Sorting compares date as text, which follows time order for zero-padded
				// yyyy/MM/dd HH:mm:ss strings like the ones dateFormatIn parses.
				Cursor c = db.query("conversaciones", valores_recuperar, "iduser="+id_usuario_dispositivo, null, null, null, " date DESC", null);
				
				if (c!=null) {
					c.moveToFirst();
					
					// With no rows the loop is skipped and the empty list is returned.
					if (c.getCount()>0) do {
						
						Notification notificacion = new Notification();
						notificacion.setID(c.getLong(0));
						notificacion.setIdowner(c.getLong(1));
						notificacion.setIduser(c.getLong(2));
						notificacion.setNombre(c.getString(3));
						notificacion.setPtimagenuser(c.getString(4));
						notificacion.setIditem(c.getLong(5));
						notificacion.setRfitem(c.getString(6));
						notificacion.setPtimagenitem(c.getString(7));
						notificacion.setMensaje(c.getString(8));
						notificacion.setDateAndTime(c.getString(9));
						notificacion.setInOut(c.getInt(10));
						notificacion.setEstadoLeido(c.getInt(11));
						notificacion.setEstadoEntrega(c.getInt(12));
						notificacion.setFondochat(c.getString(13));
						notificacion.setSilenciado(c.getInt(14));
						notificacion.setBloqueado(c.getInt(15));
					
						lista_conversaciones.add(notificacion);
						
					} while(c.moveToNext());
					
					
					c.close();
				}
				
				
				db.close();	
				
				
			}
			
		} catch (Exception e) {
			
			// Conversations read before the exception stay in the returned list.
			System.out.println("recuperaTodasLasConversaciones Exception="+e.getMessage());
		}
		
		
		
		return lista_conversaciones;
		
	}
	
	
	
	/**
	 * Because idmensaje is unique, at most one row is read.
	 */
	public Message CHAT_recuperaMensajeByIdmensaje(long idmensaje) {
		
		Message mensaje = null;
		
		try {
			
			SQLiteDatabase db = this.getReadableDatabase();
			
			String valores_recuperar[] = {"id", "idmensaje", "iduser", "iduserfrom", "nombrefrom", "ptimagenfrom", "iditem", "rfitem", "ptimagenitem", "mensaje", "date", "inout", "estadoentrega"};
			// If nothing matches, null is returned.
			Cursor c = db.query("mensajes", valores_recuperar, "idmensaje="+idmensaje, null, null, null, null, null);
			
			if (c!=null) {
				
				c.moveToFirst();
				
				if (c.getCount()>0) do {
					
					
					mensaje = new Message();
					mensaje.setID(c.getLong(0));
					mensaje.setIdmensaje(c.getLong(1));
					mensaje.setIdowner(c.getLong(2));
					mensaje.setIduser(c.getLong(3));
					mensaje.setNombre(c.getString(4));
					mensaje.setPtimagenuser(c.getString(5));
					mensaje.setIditem(c.getLong(6));
					mensaje.setRfitem(c.getString(7));
					mensaje.setPtimagenitem(c.getString(8));
					mensaje.setTexto(c.getString(9));
					mensaje.setDateAndTime(c.getString(10));
					mensaje.setInOut(c.getInt(11));
					mensaje.setEstadoEntrega(c.getInt(12));
					
					
					
				} while(c.moveToNext());
				
				
				
				
				c.close();
			}
			
			
			db.close();
			
			
		} catch (Exception e) {
		}
		
		return mensaje;
		
		
	}
	
	
	
	
	
	/**
	 * Returns the conversation's newest messages in oldest-first order, each flagged when it
	 * starts a new calendar day.
	 */
	public ArrayList<Message> CHAT_recuperaMensajesDeConversacion(long idconversation) {
		
		ArrayList<Message> lista_mensajes = new ArrayList<Message>();
		
		try {
			
			SQLiteDatabase db = this.getReadableDatabase();
			// The shared limit from Inbox caps how many messages are read; -1 turns into a null
			// limit, meaning no cap.
			String LIMIT_VALUES = Integer.valueOf(Inbox.FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR).toString();
			if (Inbox.FLAG_NUMERO_ACTUAL_CHATS_MOSTRAR==-1) {
				LIMIT_VALUES = null;
			}
			
			
			String valores_recuperar[] = {"id", "idmensaje", "iduser", "iduserfrom", "nombrefrom", "ptimagenfrom", "iditem", "rfitem", "ptimagenitem", "mensaje", "date", "inout", "estadoentrega"};
			// Sorting by id DESC before applying the limit keeps the newest rows; e.g. with limit
			// 3 and ids 1 to 5 the cursor holds 5, 4, 3.
			Cursor c = db.query("mensajes", valores_recuperar, "idconversation="+idconversation, null, null, null, "id DESC", LIMIT_VALUES);
			
			if (c!=null) {
				
				// Walking backwards from the last row reverses that order, so the list comes out
				// as 3, 4, 5, with the oldest first.
				c.moveToLast();
				
				// Starting at 0, which no year and day of the year equals, means the first message
				// is always flagged.
				int Current_Message_Day = 0;
				
				if (c.getCount()>0) do {
					
					Message mensaje = new Message();
					mensaje.setID(c.getLong(0));
					mensaje.setIdmensaje(c.getLong(1));
					mensaje.setIdowner(c.getLong(2));
					mensaje.setIduser(c.getLong(3));
					mensaje.setNombre(c.getString(4));
					mensaje.setPtimagenuser(c.getString(5));
					mensaje.setIditem(c.getLong(6));
					mensaje.setRfitem(c.getString(7));
					mensaje.setPtimagenitem(c.getString(8));
					mensaje.setTexto(c.getString(9));
					mensaje.setDateAndTime(c.getString(10));
					mensaje.setInOut(c.getInt(11));
					mensaje.setEstadoEntrega(c.getInt(12));
					
					
					
					//VER SI ES UN NUEVO DIA
					
					try {
						
						Date fechaMensajeActual= dateFormatIn.parse(mensaje.getDateAndTime());
						
						Calendar cal = Calendar.getInstance();
						cal.setTime(fechaMensajeActual);
						// The year and the day of the year are compared, so 5 March and 5 April in a
						// row are seen as a change, as are any two neighbouring days.
						int dia_actual=cal.get(Calendar.YEAR)*1000+cal.get(Calendar.DAY_OF_YEAR);
						
						// Only the first message of each day changes Current_Message_Day, so later
						// messages from the same day keep flag 0 and are not marked.
						if (dia_actual!=Current_Message_Day) {
							Current_Message_Day = dia_actual;
							mensaje.setFlagMostrarCambioDeDia(1);
						}
						
					} catch (Exception e) {
					}
					
					
					lista_mensajes.add(mensaje);
					
					
				} while(c.moveToPrevious());
				
				
				
				
				c.close();
			}
			
			
			db.close();
			
			
		} catch (Exception e) {
		}
		
		return lista_mensajes;
		
		
	}
	
	
	
	
	/**
	 * Collects the current user's messages whose estadoentrega is -1, in insertion order by id,
	 * with idconversation and the send parameters stored in aux2.
	 */
	public ArrayList<Message> CHAT_recuperaMensajesPendienteSubirServer() {
		
		ArrayList<Message> lista_mensajes = new ArrayList<Message>();
		
		try {
			
			long id_usuario_dispositivo = IConstants.getCURRENT_USER_ID(mycontext);
			
			if (id_usuario_dispositivo>0) {
				
				SQLiteDatabase db = this.getReadableDatabase();
				String valores_recuperar[] = {"id", "idmensaje", "idconversation", "iduser", "iduserfrom", "nombrefrom", "ptimagenfrom", "iditem", "rfitem", "ptimagenitem", "mensaje", "date", "inout", "estadoentrega", "aux2"};
				Cursor c = db.query("mensajes", valores_recuperar, "iduser="+id_usuario_dispositivo+" AND estadoentrega=-1", null, null, null, " id ASC", null);
				
				if (c!=null) {
					c.moveToFirst();
					
					if (c.getCount()>0) do {
						
						Message mensaje = new Message();
						mensaje.setID(c.getLong(0));
						mensaje.setIdmensaje(c.getLong(1));
						mensaje.setIdconversacion(c.getLong(2));
						mensaje.setIdowner(c.getLong(3));
						mensaje.setIduser(c.getLong(4));
						mensaje.setNombre(c.getString(5));
						mensaje.setPtimagenuser(c.getString(6));
						mensaje.setIditem(c.getLong(7));
						mensaje.setRfitem(c.getString(8));
						mensaje.setPtimagenitem(c.getString(9));
						mensaje.setTexto(c.getString(10));
						mensaje.setDateAndTime(c.getString(11));
						mensaje.setInOut(c.getInt(12));
						mensaje.setEstadoEntrega(c.getInt(13));
						mensaje.setParametrosEnvio(c.getString(14));
					
						lista_mensajes.add(mensaje);
						
					} while(c.moveToNext());
					
					
					c.close();
				}
				
				
				db.close();	
				
			}
			
		} catch (Exception e) {
		}
		
		
		
		return lista_mensajes;
	}
	
	

	
	
	
	

/**
 * Deletes by the row's primary key, not by idmensaje; returns the number of rows deleted, 0 or 1.
 */
public long CHAT_borrarMENSAJE(long id) {
	
	long resultado_borrar = 0l;
	
	try {
		
		SQLiteDatabase db = this.getWritableDatabase();
		resultado_borrar = db.delete("mensajes", "id="+id, null);
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	return resultado_borrar;
	
}
	


/**
 * Clears the read-state flag of one conversation and returns the number of rows updated.
 */
public long CHAT_resetearPENDIENTE_LECTURA_CONVERSACION(long idconversacion) {
	
	long returned = 0L;
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("estadoleido", 0);
			returned = db.update("conversaciones", valores, "id="+idconversacion, null);
		
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	return returned;
}



/**
 * Writes the blocked value as given; the update result is not returned to the caller.
 */
public void CHAT_setBLOQUEAR_CONVERSACION(long idconversacion, int estado) {
	
	
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("bloqueado", estado);
			long returned = db.update("conversaciones", valores, "id="+idconversacion, null);
		
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
}



/**
 * Writes the muted value as given; as with blocking, the caller gets no result.
 */
public void CHAT_setSILENCIAR_CONVERSACION(long idconversacion, int estado) {
	
	
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("silenciado", estado);
			long returned = db.update("conversaciones", valores, "id="+idconversacion, null);
		
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
}





/**
 * Messages are removed before their conversation; the value returned is the number of conversation
 * rows deleted, 0 or 1.
 */
public long CHAT_borrarCONVERSACION(Context context, long idconversacion) {
	
	CHAT_recuperaNotificacionByID(idconversacion);
	
	
	long resultado_borrar = 0l;
	
	try {
		
		SQLiteDatabase db = this.getWritableDatabase();
		resultado_borrar = db.delete("mensajes", "idconversation="+idconversacion, null);
		
		// delete reports a row count that is 0 or more, so the conversation row is deleted even
		// when it had no messages.
		if (resultado_borrar>=0) {
			resultado_borrar = db.delete("conversaciones", "id="+idconversacion, null);
		}
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	return resultado_borrar;
	
}



/**
 * Empties both tables for every user, not only the current one.
 */
public void CHAT_borrarTODAS_LAS_CONVERSACIONES() {
	
	
	try {
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.execSQL("DELETE FROM mensajes");
		db.execSQL("DELETE FROM conversaciones");
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
}





/**
 * The text is replaced only when texto is not empty; a null texto is not equal to "", so null is
 * written into mensaje.
 */
public long CHAT_updateEstadoEntrega(long idunique, int estadoentrega, String texto) {
	
	long returned = 0L;
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("estadoentrega", estadoentrega);
			
			if (!("").equalsIgnoreCase(texto)) {
				valores.put("mensaje", texto);
			}
			
			// idmensaje is unique, so at most one message row changes.
			returned = db.update("mensajes", valores, "idmensaje="+idunique, null);
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
	return returned;
}



/**
 * Matches a conversation only while this message is still its lastmensaje, so a later message's
 * summary is left alone.
 */
public long CHAT_updateEstadoEntregaNotificacion(long idunique, int estadoentrega, String texto) {
	
	long returned = 0L;
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("estadoentrega", estadoentrega);
			
			if (!("").equalsIgnoreCase(texto)) {
				valores.put("mensaje", texto);
			}
		
		returned = db.update("conversaciones", valores, "lastmensaje="+idunique, null);
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
	return returned;
}






/**
 * Takes a combined "conversation-message" id and writes the state to both the message and its
 * conversation, returning the conversation update's row count.
 */
public long CHAT_updateEstadoSentToServer(String idmensaje, int estadoentrega) {

	long returned = 0L;

	try {
		
		//EJEMPLO idmensaje=3-10
		int posicion_guion = idmensaje.indexOf("-");
		// For "3-10" the conversation part is "3" and the message part is "10"; without a dash
		// indexOf gives -1, substring throws, and the method returns 0 with nothing changed.
		String id_notificacion = idmensaje.substring(0, posicion_guion);
		String id_mensaje = idmensaje.substring(posicion_guion+1);

		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("estadoentrega", estadoentrega);

			// The ids stay strings and are passed as bound arguments, which SQLite compares
			// against the integer columns.
			returned = db.update("mensajes", valores, "idmensaje=?", new String[]{id_mensaje});
			// This assignment replaces the message count, so only the conversation result reaches
			// the caller.
			returned = db.update("conversaciones", valores, "id=?", new String[]{id_notificacion});

		db.close();

	} catch (Exception e) {
	}

	return returned;
}





/**
 * Applies the same state and optional text to the message and to any conversation whose latest
 * message it is; the returned count covers only the conversation update.
 */
public long CHAT_updateEstadoEntregaMensajeConversacion(long idmensaje, int estadoentrega, String texto) {
	
	long returned = 0L;
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("estadoentrega", estadoentrega);
			
			if (!("").equalsIgnoreCase(texto)) {
				valores.put("mensaje", texto);
			}
		
			returned = db.update("mensajes", valores, "idmensaje="+idmensaje, null);
			returned = db.update("conversaciones", valores, "lastmensaje="+idmensaje, null);
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
	return returned;
}



/**
 * Stores the send parameters in aux2, which CHAT_recuperaMensajesPendienteSubirServer reads back
 * for messages still pending.
 */
public long CHAT_updateParametersEnvioMensaje(long idmensaje, String parameters_envio) {
	
	long returned = 0L;
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("aux2", parameters_envio);
			returned = db.update("mensajes", valores, "idmensaje="+idmensaje, null);
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
	return returned;
}



/**
 * Sets the chat background of one conversation by its primary key and returns the number of rows
 * updated.
 */
public long CHAT_updateFondochatConversacion(long id, String fondochat) {
	
	long returned = 0L;
	
	try {
		SQLiteDatabase db = this.getWritableDatabase();

			ContentValues valores = new ContentValues();
			valores.put("fondochat", fondochat);
			returned = db.update("conversaciones", valores, "id="+id, null);
		
		db.close();
		
	} catch (Exception e) {
	}
	
	
	
	return returned;
}	
	
}
