/*
 * Holds one chat message in serializable form: owner, user, item, message and conversation ids,
 * direction, delivery state, text, contact and group data, two display flags, send parameters and
 * a file type, each with a getter and setter and a non-null default. The class also extends
 * HashMap<String,String>, so it can carry extra string pairs. Those map entries are separate from
 * the typed fields, and the overridden toString shows only ID and text.
 */
package com.zallatia;

import java.io.Serializable;
import java.util.HashMap;

public class Message  extends HashMap<String,String> implements Serializable {

	/**
	 * Kept at 1; changing it makes Message objects serialized earlier unreadable.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * ID, idmensaje and idconversacion are three separate values; setID changes only ID.
	 */
	private long ID=0;

	private long idowner=0;
	private long iduser=0;

	private long iditem=0;
	private String rfitem="";

	private String ptimagenuser="";
	private String ptimagenitem="";
	
	private long idmensaje=0;      
	private long idconversacion=0;
	
	private int inout=0;
	private String dateAndTime="";
	
	private int estado_entrega=0;
	private String texto="";
	
	private String telefono="";
	private long idgrupo=0;
	
	private String nombre="";
	private String nombregrupo="";
	private String contactos="";

	/**
	 * Display flags are stored as int even though their getters return long.
	 */
	private int flag_mostrar_cambio_dia=0;
	private int flag_mostrar_como_continuo=0;


	/**
	 * An empty string by default; the class treats it as opaque text.
	 */
	private String parametros_envio="";
	
	private int tipo_fichero=0;

	public long getID() {
		return ID;
	}

	public void setID(long iD) {
		ID = iD;
	}

	public long getIdmensaje() {
		return idmensaje;
	}

	public void setIdmensaje(long iD) {
		idmensaje = iD;
	}

	public long getIdconversacion() {
		return idconversacion;
	}

	public void setIdconversacion(long iD) {
		idconversacion = iD;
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

	public int getInOut() {
		return inout;
	}

	public void setInOut(int newValue) {
		inout = newValue;
	}

	public String getDateAndTime() {
		return dateAndTime;
	}
	public void setDateAndTime(String dateAndTime) {
		this.dateAndTime = dateAndTime;
	}

	public int getEstadoEntrega() {
		return estado_entrega;
	}

	public void setEstadoEntrega(int newValue) {
		estado_entrega = newValue;
	}
	

	public String getTexto(){
		return texto;
	}

	public void setTexto(String newValue){
		this.texto = newValue;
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


	/**
	 * Returns long although the field and setter are int, so the value is only widened, never
	 * truncated.
	 */
	public long getFlagMostrarCambioDeDia() {
		return flag_mostrar_cambio_dia;
	}

	public void setFlagMostrarCambioDeDia(int newValue) {
		this.flag_mostrar_cambio_dia = newValue;
	}

	public long getFlagMostrarComoContinuo() {
		return flag_mostrar_como_continuo;
	}

	public void setFlagMostrarComoContinuo(int newValue) {
		this.flag_mostrar_como_continuo = newValue;
	}





	public String getParametrosEnvio() {
		return parametros_envio;
	}

	public void setParametrosEnvio(String newvalue) {
		parametros_envio = newvalue;
	}
	
	public int getTipo_fichero() {
		return tipo_fichero;
	}

	public void setTipo_fichero(int newValue) {
		tipo_fichero = newValue;
	}

	@Override
	public String toString(){
		return "ID:"+ ID + "\n"  
		+ "Texto: "+ texto
		;
	}



	
}
