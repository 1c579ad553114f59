package com.renrirex.taxitel.taxista;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** La ubicacion del telefono: como la de Android, y no como la de Robolectric, rechaza un proveedor nulo. */
@Implements(LocationManager.class)
public class GpsDelTelefono extends ShadowLocationManager {

	@Implementation
	@Override
	protected Location getLastKnownLocation(String provider) {
		if (provider == null)
			throw new IllegalArgumentException("invalid null provider");
		return super.getLastKnownLocation(provider);
	}
}
