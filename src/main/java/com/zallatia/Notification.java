/*
 * Represents one conversation in the inbox: the peer's ids, name, phone, avatar and group data,
 * the mute and block flags, the unread count, the direction and delivery state of the latest
 * message with its text and date, a chat background value, and the list of Message objects.
 * InboxAdapter reads it to draw each row, and OpcionesConversacion loads one by id to toggle mute
 * or block or to delete it. It is serializable, and clone makes a shallow copy.
 */
package com.zallatia;

import java.io.Serializable;
import java.util.ArrayList;

public class Notification implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts empty. getMensajes returns this live list, so callers who add to it change this
	 * object, and setMensajes replaces the reference itself.
	 */
	private ArrayList<Message> mensajes = new ArrayList<Message>();

	private long ID=0;

	private long idowner=0;
	private long iduser=0;

	private long iditem=0;
	private String rfitem="";

	private String ptimagenuser="";
	private String ptimagenitem="";

	/**
	 * The inbox and options screens treat both flags as on only when they equal exactly 1.
	 */
	private int silenciado=0;
	private int bloqueado=0;
	/**
	 * InboxAdapter shows this number as the unread badge whenever it is above 0 on a message from
	 * someone else.
	 */
	private int estado_leido=0; // > 0 habra mensajes sin leer

	/**
	 * Defaults to 1, unlike the other int fields, which start at 0.
	 */
	private int tipo_notification=1;

	private String telefono="";
	private long idgrupo=0;
	
	private String nombre="";
	private String nombregrupo="";
	private String contactos="";
	
	private String mensaje="";

	
	private int inout=0; // 0 o 2 -> mensaje propio (con estado de entrega), en otro caso de otra persona

	private int estado_entrega=0;
	

	
	private String dateAndTime="";
	
	private String fondochat="";

	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public long getIdowner() {
		return idowner;
	}

	public void setIdowner(long iD) {
		idowner = iD;
	}

	public long getIduser() {
		return iduser;
	}

	public void setIduser(long iD) {
		iduser = iD;
	}

	public String getPtimagenuser() {
		return ptimagenuser;
	}

	public void setPtimagenuser(String newvalue) {
		ptimagenuser = newvalue;
	}

	public long getIditem() {
		return iditem;
	}

	public void setIditem(long iD) {
		iditem = iD;
	}
	public String getRfitem() {
		return rfitem;
	}

	public void setRfitem(String newvalue) {
		rfitem = newvalue;
	}

	public String getPtimagenitem() {
		return ptimagenitem;
	}

	public void setPtimagenitem(String newvalue) {
		ptimagenitem = newvalue;
	}

	public int getSilenciado() {
		return silenciado;
	}

	public void setSilenciado(int newValue) {
		silenciado = newValue;
	}
	public int getBloqueado() {
		return bloqueado;
	}

	public void setBloqueado(int newValue) {
		bloqueado = newValue;
	}


	public int getEstadoLeido() {
		return estado_leido;
	}

	public void setEstadoLeido(int newValue) {
		estado_leido = newValue;
	}

	public int getEstadoEntrega() {
		return estado_entrega;
	}

	public void setEstadoEntrega(int newValue) {
		estado_entrega = newValue;
	}
	
	public int getInOut() {
		return inout;
	}

	public void setInOut(int newValue) {
		inout = newValue;
	}

	public int getTipoNotification() {
		return tipo_notification;
	}

	public void setTipoNotification(int newValue) {
		tipo_notification = newValue;
	}

	public String getTelefono(){
		return telefono;
	}

	public void setTelefono(String newValue){
		this.telefono = newValue;
	}


	public long getIdgrupo() {
		return idgrupo;
	}

	public void setIdgrupo(long newValue) {
		idgrupo = newValue;
	}

	public String getNombre(){
		return nombre;
	}

	public void setNombre(String newValue){
		this.nombre = newValue;
	}

	public String getNombregrupo(){
		return nombregrupo;
	}

	public void setNombregrupo(String newValue){
		this.nombregrupo = newValue;
	}

	public String getContactos(){
		return contactos;
	}

	public void setContactos(String newValue){
		this.contactos = newValue;
	}

	public String getMensaje(){
		return mensaje;
	}

	public void setMensaje(String newValue){
		this.mensaje = newValue;
	}

	public ArrayList<Message> getMensajes() {
		return mensajes;
	}
	public void addMensaje(Message object) {
		this.mensajes.add(object);
	}

	public void setMensajes(ArrayList<Message> newmensajes) {
		this.mensajes = newmensajes;
	}


	public String getFondochat(){
		return fondochat;
	}

	public void setFondochat(String newValue){
		this.fondochat = newValue;
	}


	/**
	 * Returns the last element, or null when the list is empty; for example, with three messages
	 * it returns the one at index 2.
	 */
	public Message getLastMessage() {
		
		int size_mensajes=0;
		
		Message returned = null;
				
		size_mensajes = mensajes.size();
			
		if(size_mensajes>0){
			
			returned = mensajes.get((size_mensajes-1));			
		}
		
		return returned;
	}

	public String getDateAndTime() {
		return dateAndTime;
	}
	public void setDateAndTime(String newValue) {
		dateAndTime = newValue;
	}

	@Override
	public String toString(){
		// Shows only the phone and the name.
		return "Tlf:"+telefono +"\n"  
		+ "Name: "+ nombre;
	}
	
	@Override
	public Object clone() {
		
		Object obj = null;
		try {
		    obj = super.clone();
		} catch (Exception e) {}
		
		return obj;
	}


}
