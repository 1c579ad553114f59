/*
 * Holds one chat message's text and its time label for MensajesAdapter rows.
 */
package com.renrirex.taxitel.bean;

public class MensajesBean {

	private String mensaje;
	private String tiempo;

	public String getMensaje() {
		return mensaje;
	}

	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}

	public String getTiempo() {
		return tiempo;
	}

	public void setTiempo(String tiempo) {
		this.tiempo = tiempo;
	}
}
