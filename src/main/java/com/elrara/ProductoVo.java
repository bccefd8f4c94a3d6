/*
 * Holds one product listing's data in mutable fields with plain getters and setters, and can be
 * serialized. Most fields start as empty strings or zeros. The exceptions are idenvio,
 * envioponderacion and mode, which start at 1, and stitem, idpedido, nbitem, ctitem and ctditem,
 * which are left null. It carries five image names; the image option screen reads and rewrites
 * imagen1 to imagen4 through NewProduct.producto. clone builds a fresh instance and copies over
 * only a subset of the fields.
 */
package com.elrara;

import java.io.Serializable;

public class ProductoVo implements Serializable, Cloneable {
	
	private String stitem;
	private long iditem;
	/**
	 * Boxed and null by default, so getIdPedido can return null. Unboxing that null into an int
	 * throws a NullPointerException.
	 */
	private Integer idpedido;
	private String rfitem="";
	private String dsitem="";
	private Integer nbitem;
	/**
	 * Null until set, so callers must check before unboxing. clone copies ctitem but not ctditem.
	 */
	private Double ctitem;
	private Double ctditem;
	private Integer odlist=new Integer(0);
	private String ptimagen="";
	private int idenvio=1;
	private int envioponderacion=1;
	private boolean envioindependiente=false;
	private double precioenvio=0;
	private int mode=1;
	/**
	 * An empty string means the slot has no image. The option screen hides rotate and delete for
	 * an empty slot, and deletion writes "" into the last slot.
	 */
	private String imagen1="";
	private String imagen2="";
	private String imagen3="";
	private String imagen4="";
	/**
	 * Not touched by the image option screen, and not copied by clone.
	 */
	private String imagen5="";
	/**
	 * Exposed through getCategoria and setCategoria rather than accessors named after the field.
	 */
	private int idcategoria=0;
	private String otrosdatos="";
	private int pais=0;
	private int provincia=0;
	private String poblacion="";
	private int tipo=0;
	private int estado=0;
	private int vigencia=0;
	private int valoracion=0;
	private int caducado=0;
	private String dtalta="";
	private String dtupdate="";
	private String dtbaja="";
	private long iduser=0;
	private String nmuser="";
	private String ptimagenuser="";
	private int nbvistas=0;
	private int nbinteresados=0;
	/**
	 * Zero both for an unset position and for a real coordinate of 0, so the value alone cannot
	 * tell the two apart.
	 */
	private double latitud=0;
	private double longitud=0;
	private String address="";
	private int distancia=0;
	private int isfromapp=0;
	private int nblike=0;
	private int status=0;
	private int isspam=0;
	private int permisoopinar=0;
	private int numproductosactivos=0;
	private int numproductosentregados=0;
	public String getImagen1() {
		return imagen1;
	}
	public void setImagen1(String newImagen1) {
		imagen1 = newImagen1;
	}
	public String getImagen2() {
		return imagen2;
	}
	public void setImagen2(String newImagen2) {
		imagen2 = newImagen2;
	}
	public String getImagen3() {
		return imagen3;
	}
	public void setImagen3(String newImagen3) {
		imagen3 = newImagen3;
	}
	public String getImagen4() {
		return imagen4;
	}
	public void setImagen4(String newImagen4) {
		imagen4 = newImagen4;
	}
	public String getImagen5() {
		return imagen5;
	}
	public void setImagen5(String newImagen5) {
		imagen5 = newImagen5;
	}
	public int getMode() {
		return mode;
	}
	public void setMode(int newMode) {
		mode = newMode;
	}
	public int getPais() {
		return pais;
	}
	public void setPais(int newPais) {
		pais = newPais;
	}
	public int getProvincia() {
		return provincia;
	}
	public void setProvincia(int newProvincia) {
		provincia = newProvincia;
	}
	public String getPoblacion() {
		return poblacion;
	}
	public void setPoblacion(String newPoblacion) {
		poblacion = newPoblacion;
	}
	public int getTipo() {
		return tipo;
	}
	public void setTipo(int newTipo) {
		tipo = newTipo;
	}
	public int getEstado() {
		return estado;
	}
	public void setEstado(int newEstado) {
		estado = newEstado;
	}
	public int getVigencia() {
		return vigencia;
	}
	public void setVigencia(int newVigencia) {
		vigencia = newVigencia;
	}
	public int getValoracion() {
		return valoracion;
	}
	public void setValoracion(int newValoracion) {
		valoracion = newValoracion;
	}
	public int getCaducado() {
		return caducado;
	}
	public void setCaducado(int newCaducado) {
		caducado = newCaducado;
	}
	public long getIduser() {
		return iduser;
	}
	public void setIduser(long newIduser) {
		iduser = newIduser;
	}
	public String getNmuser() {
		return nmuser;
	}
	public void setNmuser(String newNmuser) {
		nmuser = newNmuser;
	}
	public String getPtimagenuser() {
		return ptimagenuser;
	}
	public void setPtimagenuser(String newPtimagenuser) {
		ptimagenuser = newPtimagenuser;
	}
	public int getNbinteresados() {
		return nbinteresados;
	}
	public void setNbinteresados(int newNbinteresados) {
		nbinteresados = newNbinteresados;
	}
	public int getNbvistas() {
		return nbvistas;
	}
	public void setNbvistas(int newNbvistas) {
		nbvistas = newNbvistas;
	}
	
	
	public ProductoVo() {
		super();
	}
	/**
	 * Reads idcategoria, which clone does not copy, so a clone always reports 0 here.
	 */
	public int getCategoria() {
		return idcategoria;
	}
	public void setCategoria(int newCategoria) {
		idcategoria = newCategoria;
	}
	public String getStItem() {
		return stitem;
	}
	public void setStItem(String newStItem) {
		stitem = newStItem;
	}
	public long getIdItem() {
		return iditem;
	}
	public void setIdItem(long newIdItem) {
		iditem = newIdItem;
	}
	public Integer getIdPedido() {
		return idpedido;
	}
	public void setIdPedido(Integer newIdPedido) {
		idpedido = newIdPedido;
	}
	public String getRfItem() {
		return rfitem;
	}
	public void setRfItem(String newRfItem) {
		rfitem = newRfItem;
	}
	public String getDsItem() {
		return dsitem;
	}
	public void setDsItem(String newDsItem) {
		dsitem = newDsItem;
	}
	public String getDtalta() {
		return dtalta;
	}
	public void setDtalta(String newDtalta) {
		dtalta = newDtalta;
	}
	public String getDtupdate() {
		return dtupdate;
	}
	public void setDtupdate(String newDtupdate) {
		dtupdate = newDtupdate;
	}
	public String getDtbaja() {
		return dtbaja;
	}
	public void setDtbaja(String newDtbaja) {
		dtbaja = newDtbaja;
	}
	public String getOtrosdatos() {
		return otrosdatos;
	}
	public void setOtrosdatos(String newOtrosdatos) {
		otrosdatos = newOtrosdatos;
	}
	/**
	 * Returns the boxed value and can be null; clone passes the same reference to the copy.
	 */
	public Integer getNbItem() {
		return nbitem;
	}
	public void setNbItem(Integer newNbItem) {
		nbitem = newNbItem;
	}
	public Double getCtItem() {
		return ctitem;
	}
	public void setCtItem(Double newCtItem) {
		ctitem = newCtItem;
	}
	public Double getCtdItem() {
		return ctditem;
	}
	public void setCtdItem(Double newCtdItem) {
		ctditem = newCtdItem;
	}
	public Integer getOdList() {
		return odlist;
	}
	public void setOdList(Integer newOdList) {
		odlist = newOdList;
	}
	public String getPtimagen() {
		return ptimagen;
	}
	public void setPtimagen(String newPtImagen) {
		ptimagen = newPtImagen;
	}
	public int getIdenvio() {
		return idenvio;
	}
	public void setIdenvio(int newIdenvio) {
		idenvio = newIdenvio;
	}
	public int getEnvioponderacion() {
		return envioponderacion;
	}
	public void setEnvioponderacion(int newEnvioponderacion) {
		envioponderacion = newEnvioponderacion;
	}
	
	/**
	 * A getter for a boolean field; the value is copied by clone.
	 */
	public boolean getEnvioindependiente() {
		return envioindependiente;
	}
	public void setEnvioindependiente(boolean newEnvioindependiente) {
		envioindependiente = newEnvioindependiente;
	}
	public double getPrecioenvio() {
		return precioenvio;
	}
	public void setPrecioenvio(double newPrecioenvio) {
		this.precioenvio = newPrecioenvio;
	}
	public double getLatitud() {
		return latitud;
	}
	public void setLatitud(double newValue) {
		latitud = newValue;
	}
	public double getLongitud() {
		return longitud;
	}
	public void setLongitud(double newValue) {
		longitud = newValue;
	}
	public String getAddress() {
		return address;
	}
	public void setAddress(String newValue) {
		address = newValue;
	}
	public int getDistancia() {
		return distancia;
	}
	public void setDistancia(int newValue) {
		distancia = newValue;
	}
	public int getIsfromapp() {
		return isfromapp;
	}
	public void setIsfromapp(int newIdvalue) {
		isfromapp = newIdvalue;
	}
	public int getNblike() {
		return nblike;
	}
	public void setNblike(int newIdvalue) {
		nblike = newIdvalue;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int newIdvalue) {
		status = newIdvalue;
	}
	public int getIsspam() {
		return isspam;
	}
	public void setIsspam(int newIdvalue) {
		isspam = newIdvalue;
	}
	public int getPermisoopinar() {
		return permisoopinar;
	}
	public void setPermisoopinar(int newIdvalue) {
		permisoopinar = newIdvalue;
	}
	public int getNumproductosactivos() {
		return numproductosactivos;
	}
	public void setNumproductosactivos(int newvalue) {
		numproductosactivos = newvalue;
	}
	public int getNumproductosentregados() {
		return numproductosentregados;
	}
	public void setNumproductosentregados(int newvalue) {
		numproductosentregados = newvalue;
	}
	
	// copies only the basic item and shipping fields
	@Override
	public Object clone() {
		// Fields that are not copied keep their declared defaults. For example, a clone has
		// imagen1 to imagen5 as "", iduser 0, stitem null and ctditem null. Copied Integer, Double
		// and String values are immutable, so sharing the references between the two objects is
		// harmless.
		ProductoVo item= new ProductoVo();
		item.setIdItem(getIdItem());
		item.setRfItem(getRfItem());
		item.setDsItem(getDsItem());
		item.setNbItem(getNbItem());
		item.setCtItem(getCtItem());
		item.setOdList(getOdList());
		item.setPtimagen(getPtimagen());		
		item.setIdenvio(getIdenvio());
		item.setEnvioponderacion(getEnvioponderacion());
		item.setEnvioindependiente(getEnvioindependiente());
		item.setPrecioenvio(getPrecioenvio());
		
		// The declared return type is Object, so callers must cast the result to ProductoVo.
		return item;
	}
	
}
