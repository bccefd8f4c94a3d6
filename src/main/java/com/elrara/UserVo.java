/*
 * Plain holder for one user's data and a product list, which other classes fill and read through
 * getters and setters that make no checks. Strings start empty and numbers start at zero, so a new
 * instance reads as not logged in and has no error message.
 */
package com.elrara;

import java.util.ArrayList;

public class UserVo {
	/**
	 * Zero by default; getIsLogged requires it above zero, and Settings sets 0 to mark a failed
	 * update.
	 */
	private long iduser=0;
	private String nombre="";
	private String apellido="";
	private String mail="";
	private String telefono="";
	private String imagen="";
	private int sexo=0;
	private String password="";
	private int statusmail=0;
	private int stuser=0;
	private double latitud=0;
	private double longitud=0;
	private int distancia=0;
	private String address="";
	private int categoria=0;
	/**
	 * Starts as an empty list rather than null, so callers can iterate it at once.
	 */
	private ArrayList<ProductoVo> items=new ArrayList<ProductoVo>();
	/**
	 * Error text from a failed server call; Settings pairs it with iduser 0 to mark a rejected
	 * update.
	 */
	private String message_error;
	
	public UserVo() {
		items=new ArrayList<ProductoVo>();
		message_error="";
	}
	
	public long getIduser() {
		return this.iduser;
	}

	public void setIduser(long newvalue) {
		this.iduser=newvalue;
	}

	public String getNombre() {
		return this.nombre;
	}

	public void setNombre(String newvalue) {
		this.nombre=newvalue;
	}
	
	public String getApellido() {
		return this.apellido;
	}

	public void setApellido(String newvalue) {
		this.apellido=newvalue;
	}
	
	public String getMail() {
		return this.mail;
	}

	public void setMail(String newvalue) {
		this.mail=newvalue;
	}
	
	public String getTelefono() {
		return this.telefono;
	}

	public void setTelefono(String newvalue) {
		this.telefono=newvalue;
	}
	
	public String getImagen() {
		return this.imagen;
	}

	public void setImagen(String newvalue) {
		this.imagen=newvalue;
	}	
	
	public int getSexo() {
		return this.sexo;
	}

	public void setSexo(int newvalue) {
		this.sexo=newvalue;
	}	
	
	public String getPassword() {
		return this.password;
	}

	public void setPassword(String newvalue) {
		this.password=newvalue;
	}
	
	public double getLatitud() {
		return this.latitud;
	}

	public void setLatitud(double newValue) {
		this.latitud=newValue;
	}
	
	public double getLongitud() {
		return this.longitud;
	}

	public void setLongitud(double newValue) {
		this.longitud=newValue;
	}
	
	public int getDistancia() {
		return this.distancia;
	}

	public void setDistancia(int newvalue) {
		this.distancia=newvalue;
	}
	
	public String getAddress() {
		return this.address;
	}

	public void setAddress(String newValue) {
		this.address=newValue;
	}	
	
	public int getCategoria() {
		return this.categoria;
	}

	public void setCategoria(int newvalue) {
		this.categoria=newvalue;
	}
	
	public ArrayList<ProductoVo> getItems() {
		return this.items;
	}

	public void setItems(ArrayList<ProductoVo> newValue) {
		this.items=newValue;
	}	
	
	public String getErrorMessage() {
		return this.message_error;
	}

	public void setErrorMessage(String newvalue) {
		this.message_error=newvalue;
	}
	
	public int getStatusmail() {
		return this.statusmail;
	}

	public void setStatusmail(int newValue) {
		this.statusmail=newValue;
	}
	
	public int getStuser() {
		return this.stuser;
	}

	public void setStuser(int newValue) {
		this.stuser=newValue;
	}
	
	public boolean getIsLogged() {
		// Logged in only when the id is positive and stuser is exactly 1. For example, id 42 with
		// stuser 0 is not logged in, and a new UserVo never is.
		boolean islogged=false;
		if (iduser>0 && stuser==1 ) islogged=true;
		return islogged;
	}
	
}
