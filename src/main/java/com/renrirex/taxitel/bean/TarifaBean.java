/*
 * Holds one fare row between an origin and a destination, with the amount, modification mark and
 * state all kept as strings. Every field is final and set once by the constructor.
 */
package com.renrirex.taxitel.bean;

public class TarifaBean {

	private final String tar_id;
	private final String tar_origen;
	private final String tar_destino;
	/**
	 * The amount is kept as text, so any arithmetic must parse it first.
	 */
	private final String tar_monto;
	private final String tar_mod;
	private final String tar_estado;

	public TarifaBean(String tar_id, String tar_origen, String tar_destino, String tar_monto, String tar_mod,
			String tar_estado) {
		this.tar_id = tar_id;
		this.tar_origen = tar_origen;
		this.tar_destino = tar_destino;
		this.tar_monto = tar_monto;
		this.tar_mod = tar_mod;
		this.tar_estado = tar_estado;
	}

	public String getTar_id() {
		return tar_id;
	}

	public String getTar_origen() {
		return tar_origen;
	}

	public String getTar_destino() {
		return tar_destino;
	}

	public String getTar_monto() {
		return tar_monto;
	}

	public String getTar_mod() {
		return tar_mod;
	}

	public String getTar_estado() {
		return tar_estado;
	}
}
