/*
 * Holds the hour, date, origin and client of one past trip as plain strings, which ViajesAdapter
 * writes into a row.
 */
package com.renrirex.taxitel.bean;

public class ViajesBean {

	private String hora;
	private String fecha;
	private String origen;
	private String cliente;

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getOrigen() {
		return origen;
	}

	public void setOrigen(String origen) {
		this.origen = origen;
	}

	public String getCliente() {
		return cliente;
	}

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}
}
