/*
 * Carries the parameters of a search: a position as latitude and longitude, a distance, an
 * address, a category, free text and an order, each with a plain getter and setter.
 */
package com.elrara;

public class SearchVo {

	/**
	 * Every field has a default, so a fresh instance can be read before any setter runs. The
	 * string fields start empty rather than null, though the setters store whatever they are
	 * given.
	 */
	private double latitud = 0.0;
	private double longitud = 0.0;
	private int distancia = 0;
	private String address = "";
	private int categoria = 0;
	private String text = "";
	private int order = 0;

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double newValue) {
		this.latitud = newValue;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double newValue) {
		this.longitud = newValue;
	}

	public int getDistancia() {
		return distancia;
	}

	public void setDistancia(int newvalue) {
		this.distancia = newvalue;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String newValue) {
		this.address = newValue;
	}

	public int getCategoria() {
		return categoria;
	}

	public void setCategoria(int newvalue) {
		this.categoria = newvalue;
	}

	public String getText() {
		return text;
	}

	public void setText(String newValue) {
		this.text = newValue;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int newValue) {
		this.order = newValue;
	}

}
