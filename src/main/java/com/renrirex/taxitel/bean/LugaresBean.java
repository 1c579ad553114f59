/*
 * Holds one origin or destination place as the strings read from the server and stored in the
 * lugares table.
 */
package com.renrirex.taxitel.bean;

public class LugaresBean {

	private String lug_id;
	private String lug_descripcion;
	private String lug_mod;
	private String lug_estado;

	public LugaresBean() {
	}

	/**
	 * Any field may be null; InicioTest stores a place whose description is null alongside a
	 * normal one.
	 */
	public LugaresBean(String lug_id, String lug_descripcion, String lug_mod, String lug_estado) {
		this.lug_id = lug_id;
		this.lug_descripcion = lug_descripcion;
		this.lug_mod = lug_mod;
		this.lug_estado = lug_estado;
	}

	public String getLug_id() {
		return lug_id;
	}

	public void setLug_id(String lug_id) {
		this.lug_id = lug_id;
	}

	public String getLug_descripcion() {
		return lug_descripcion;
	}

	public void setLug_descripcion(String lug_descripcion) {
		this.lug_descripcion = lug_descripcion;
	}

	public String getLug_mod() {
		return lug_mod;
	}

	public void setLug_mod(String lug_mod) {
		this.lug_mod = lug_mod;
	}

	public String getLug_estado() {
		return lug_estado;
	}

	public void setLug_estado(String lug_estado) {
		this.lug_estado = lug_estado;
	}

	/* Texto que muestra y filtra la lista de origenes y destinos */
	@Override
	public String toString() {
		// Returns null when the description was never set, so the list then gets a null label.
		return lug_descripcion;
	}
}
