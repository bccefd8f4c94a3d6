/*
 * Holds an incoming message as plain fields with getters and setters. The sender id, unique id,
 * message id and date are kept as strings, while the owner, user, item and group ids are longs.
 * Unlike Message, it neither extends HashMap nor implements Serializable. Every string starts as
 * "" and every number as 0, so an unset getter returns these defaults rather than null, unless a
 * setter has stored null.
 */
package com.zallatia;

public class MessageIN {
				
	/**
	 * Read and written through getIDFrom and setIDFrom; this is a value separate from IDunique and
	 * idmensaje.
	 */
	private String ID="";

	private long idowner=0;
	private long iduser=0;

	private long iditem=0;
	private String rfitem="";

	private String ptimagenuser="";
	private String ptimagenitem="";

	/**
	 * State, message type and chat type are ints defaulting to 0, read through getEstado,
	 * getTipoMensaje and getTipoChat.
	 */
	private int estado=0;
	private int tipo_mensaje=0;
	private int tipo_chat=0;
	
	private String telefono="";
	private String nombre="";

	private long idgrupo=0;
	private String nombregrupo="";
	
	
	private String mensaje="";
	/**
	 * Exposed as getUniqueID and setUniqueID.
	 */
	private String IDunique="";

	private String contactos="";

	private String idmensaje="";
	/**
	 * Read and written through getFecha and setFecha, not through accessors named after the field.
	 */
	private String dateAndTime="";

	
	public String getIDFrom() {
		return ID;
	}

	public void setIDFrom(String iD) {
		this.ID = iD;
	}

	
	public String getUniqueID() {
		return IDunique;
	}

	public void setUniqueID(String iD) {
		this.IDunique = iD;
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

	public long getIdgrupo() {
		return idgrupo;
	}

	public void setIdgrupo(long newValue) {
		idgrupo = newValue;
	}

	public String getContactos() {
		return contactos;
	}

	public void setContactos(String newValue) {
		contactos = newValue;
	}

	public String getIdmensaje() {
		return idmensaje;
	}


	public void setIdmensaje(String iD) {
		idmensaje = iD;
	}

	public int getEstado() {
		return estado;
	}

	public void setEstado(int newValue) {
		estado = newValue;
	}

	public int getTipoMensaje() {
		return tipo_mensaje;
	}

	public void setTipoMensaje(int newValue) {
		tipo_mensaje = newValue;
	}


	public int getTipoChat() {
		return tipo_chat;
	}

	public void setTipoChat(int newValue) {
		tipo_chat = newValue;
	}



	public String getTelefono(){
		return telefono;
	}

	public void setTelefono(String newValue){
		this.telefono = newValue;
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


	public String getMensaje(){
		return mensaje;
	}

	public void setMensaje(String newValue){
		this.mensaje = newValue;
	}



	public String getFecha() {
		return dateAndTime;
	}

	public void setFecha(String newValue) {
		dateAndTime = newValue;
	}


}
