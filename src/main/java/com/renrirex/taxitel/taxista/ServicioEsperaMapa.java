/*
 * Keeps a driver's waiting screen with a map. It centres the camera on the driver's position,
 * moves a marker with location updates, and every 12 seconds asks a web service whether a ride
 * request exists for this driver. When the poll answers "true", it fetches the service details
 * with a Volley POST, stores them in SPCliente preferences and hands off to ServicioEntrante. The
 * position lives in the inherited latitudVaria/longitudVaria fields: localizar and
 * onLocationChanged write them, and the poll and the availability request read them. A button
 * marks the driver as not available and returns to MenuTaxista, and a broadcast receiver opens
 * incoming messages while the screen is resumed.
 */
package com.renrirex.taxitel.taxista;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renrirex.taxitel.util.ConnectionUtil;
import com.renrirex.taxitel.util.Dialogs;
import com.renrirex.taxitel.util.SPCliente;
import com.renrirex.taxitel.util.SPTaxista;
import com.renrirex.taxitel.webservices.WebServices;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicioEsperaMapa extends  BaseActivityServicios{

    /**
     * Stays null until setUpMapIfNeeded obtains it from the map fragment in onResume.
     */
    private GoogleMap mMap;
    /**
     * Driver marker, added once by crearMarcacorTaxista and afterwards only moved by
     * onLocationChanged.
     */
    private Marker taxista = null;
    /**
     * Shared by the detail and availability requests; its message is replaced before each show.
     */
    private ProgressDialog pDialog;
    private Button btnNoDisponible,btnOcultarMapa;
    /**
     * Last parsed replies of the availability, poll and detail services, kept as fields so the
     * anonymous callbacks can assign them.
     */
    private JSONObject jsonObjectResponse = null,jsonObjectResponseSolicitud = null,jsonObjectResponseDetalleServicio=null;
    /**
     * Driver id read from SPTaxista in onCreate and sent with every request.
     */
    private String idConductor;
    /**
     * Created with the activity on the main thread, so the polling runnable also runs on the UI
     * thread.
     */
    private Handler mHandler = new Handler();
    private final String TAG = getClass().getSimpleName();
    private ImageView ivEnviarMensaje;

    //TAGs ParametrosServicio
    private static final String TAG_ID_SERVICIO="idServicio";
    private static final String TAG_ORIGEN_NOMBRE="origen";
    private static final String TAG_ORIGEN_LAT="latOrigen";
    private static final String TAG_ORIGEN_LON="lonOrigen";
    private static final String TAG_ORIGEN_REFERENCIA="refOrigen";
    private static final String TAG_DESTINO_NOMBRE="destino";
    private static final String TAG_DESTINO_LAT="latDestino";
    private static final String TAG_DESTINO_LON="lonDestino";
    private static final String TAG_DESTINO_REFERENCIA="refDestino";
    private static final String TAG_ADICIONAL_AIRE="aireAcond";
    private static final String TAG_TIPO="tipo";
    private static final String TAG_DOC_PAGO="docpago";
    private static final String TAG_COSTO="costo";
    private static final String TAG_RESERVA="reserva";
    private static final String TAG_TARIFA_VALOR="tarifaValor";
    private static final String TAG_TARIFA_OPERACION="tarifaOperacion";
    private static final String TAG_NOMBRE="cliente";
    private static final String TAG_CELULAR="clienteCelular";
    private static final String TAG_CORREO="clienteCorreo";
    /**
     * Read only when success is not "true", to show the server's reason in a toast.
     */
    private static final String TAG_MENSAJE="mensaje";
    /**
     * Compared as text, so only the exact string "true" counts as success.
     */
    private static final String TAG_SUCCESS="success";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.servicio_espera_mapa);

        Log.d(TAG, "onCreate");

        // One non-cancelable dialog reused by both POST requests; Back and outside taps cannot
        // close it, so each response and error path hides it itself.
        pDialog=new ProgressDialog(this);
        pDialog.setMessage("...");
        pDialog.setCancelable(false);

        btnNoDisponible=(Button)findViewById(R.id.btnNoDisponibleMapa);
        btnOcultarMapa=(Button)findViewById(R.id.btnOcultarMapa);

        // DECLARACIÓN DE LOS METODOS PARA HACER REFRESCO DE LA PANTALLA
        unLockScreenCPU();
        // Reads the driver id before any request uses it and clears client data left from a
        // previous service.
        cargarDatosYBorrarSPCliente();
        // The first poll runs INTERVAL (12 s) after creation; the runnable then reschedules
        // itself.
        mHandler.postDelayed(loop12segundos, INTERVAL);


        btnNoDisponible.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                desactivarDisponibilidad();
            }
        });

        btnOcultarMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish() removes this screen so switching views does not stack a second waiting
                // screen.
                startActivity(new Intent(getApplicationContext(),ServicioEspera.class));
                finish();
            }
        });
        //REDIRECCIONAMIENTO A MENSAJE ENVIO
        ivEnviarMensaje=(ImageView)findViewById(R.id.ivEnviarMensaje);
        ivEnviarMensaje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(ServicioEsperaMapa.this,MensajeEnvio.class);
                startActivity(i);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so incoming messages are forwarded only
        // while this screen is in the foreground.
        registerReceiver(BR, new IntentFilter("MENSAJERE_RECIBIDO"));

        Log.d(TAG, "onResume");
        // The map must exist before localizar, which moves its camera and adds the marker.
        setUpMapIfNeeded();
        setUpLocationClientIfNeeded();
        // Connecting leads to onConnected, which starts the location updates.
        mLocationClient.connect();

        localizar();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(BR);
        Log.d(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Stops the 12-second loop; otherwise the handler would keep running it after the activity
        // is destroyed.
        mHandler.removeCallbacks(loop12segundos);
        if (mLocationClient != null) {
            mLocationClient.disconnect();
        }
        super.onDestroy();
    }


    /**************************** G Maps ****************************/

    private void localizar(){

        // Seeds a position only when none is known yet (either coordinate exactly 0.0); when a
        // position is already held, the camera is left to the loop and the marker to
        // onLocationChanged.
        if(latitudVaria == 0.0 || longitudVaria == 0.0){

            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            criteria.setAltitudeRequired(true);
            // Best enabled provider for fine accuracy with altitude; it is null when none matches,
            // and then no last location is read.
            String provider = lm.getBestProvider(criteria, true);
            Location location = provider == null ? null : lm.getLastKnownLocation(provider);

            if(location != null){
                latitudVaria = location.getLatitude();
                longitudVaria = location.getLongitude();
                Log.d(TAG, "Posicion encontrada");
            }else{
                // Fixed fallback coordinates; because they are non-zero, the 12-second poll can
                // start even without a fix.
                latitudVaria = -12.0123456789;
                longitudVaria = -77.0987654321;
                Log.d(TAG, "Posicion no encontrada");
            }

            camaraPosicion(latitudVaria, longitudVaria);
            crearMarcacorTaxista(latitudVaria, longitudVaria);

        }
    }

    /**
     * Animates to the point at zoom 16; it is called on start and on each poll tick, so the camera
     * follows the last known position every 12 s.
     */
    private void camaraPosicion(double lat, double lon) {

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(16)
                .build();

        mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**************************** SP **********************************/

    private void cargarDatosYBorrarSPCliente(){

        idConductor = SPTaxista.getIdConductor(this);

        SPCliente.deleteSharedPreferences(getApplicationContext());
    }

    /**************************** G Maps ****************************/

    private void setUpMapIfNeeded() {

        // getMap can return null when the map is not ready; mMap then stays null and the next
        // onResume tries again.
        if (mMap == null) {
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                mMap.setMyLocationEnabled(false);
                mMap.getUiSettings().setZoomControlsEnabled(false);
            }
        }
    }

    private void crearMarcacorTaxista(double lat, double lon) {

        // Guarded so repeated calls never add a second marker.
        if(taxista == null){
            taxista = mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lon))
                    .title(getResources().getString(R.string.msj_usted_aqui))
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.geocoche)));
        }
    }

    /************************* Location Services ***********************/

    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {

            // Updates the shared coordinates used by the poll and the availability request, then
            // moves only the marker; the camera catches up on the next loop tick.
            latitudVaria = location.getLatitude();
            longitudVaria = location.getLongitude();
            taxista.setPosition(new LatLng(latitudVaria, longitudVaria));

            Log.d(TAG, latitudVaria+" "+longitudVaria);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {

        // REQUEST comes from the base class and sets how updates are requested; they are delivered
        // to onLocationChanged.
        mLocationClient.requestLocationUpdates(REQUEST, this);
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /****************************** ProgressDialog ******************************/

    private void showProgressDialog() {
        pDialog.show();
    }

    private void hideProgressDialog() {
        // The check makes extra hides harmless, such as the second hide in the detail callback.
        if (pDialog.isShowing())
            pDialog.dismiss();
    }

    /****************************** ConsultarSolicitud Llamado Webservice ******************************/

    private class consultarSolicitud extends AsyncTask<String, Void, String>{

        /**
         * Written on the background thread and read in onPostExecute; the task's own return value
         * is always null and unused.
         */
        private String response;

        @Override
        protected String doInBackground(String... params) {

            // Blocking HTTP call, kept off the UI thread.
            response = consultarSolicitudWS();

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            try{

                // Null means the HTTP call failed; the poll is then skipped until the next tick.
                if(response != null){

                    jsonObjectResponseSolicitud = new JSONObject(response);
                    Log.d(TAG, response);

                    String success = jsonObjectResponseSolicitud.getString(TAG_SUCCESS);

                    // Only "true" leads on; "false" or any other value just waits for the next
                    // tick, and unparseable JSON is swallowed by the catch.
                    if(success.equals("true")){

                        // Runs on the UI thread, which the progress dialog needs.
                        consultarDetallesServicio();
                        Log.d(TAG, "Solicitud existente");

                    }else if(success.equals("false")){

                        Log.d(TAG, "Solicitud no existente");

                    }
                }
            }catch (JSONException e){
            }
        }
    }

    /**
     * Sends the driver id and current coordinates as form pairs; the coordinates become text by
     * concatenation, so -12.5 is sent as "-12.5". Returns null when the request throws.
     */
    private String consultarSolicitudWS(){

        String resultado = null;

        List<NameValuePair> parametros = new ArrayList<>(3);
        parametros.add(new BasicNameValuePair("idConductor", idConductor));
        parametros.add(new BasicNameValuePair("latitud", latitudVaria+""));
        parametros.add(new BasicNameValuePair("longitud", longitudVaria+""));

        try {
            resultado = WebServices.Servicio_http("https://ws.example/taxitel-nuevo/ws/ws_cond_consultarSiHaySolicitud.php", parametros, null);

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resultado;
    }

    /****************************** consultar Detalle Servicio **************************************/

    private void consultarDetallesServicio(){

        // With no connection, no request is made and the exit dialog from Dialogs is shown
        // instead.
        if(hasInternetConnection()){

            pDialog.setMessage(getResources().getString(R.string.msj_detalles_servicio));
            showProgressDialog();

            RequestQueue queue = ConnectionUtil.getRequestQueue(this);

            StringRequest solicitud = new StringRequest(Request.Method.POST, "https://ws.example/taxitel-nuevo/ws/ws_cond_detalleServicio.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{

                        jsonObjectResponseDetalleServicio = new JSONObject(response);
                        // If any of the keys below is missing, getString throws; the catch then
                        // skips storing and navigation, and the dialog is still hidden further
                        // down.
                        String success = jsonObjectResponseDetalleServicio.getString(TAG_SUCCESS);

                        if (success.equals("true")){
                            String idServicio=jsonObjectResponseDetalleServicio.getString(TAG_ID_SERVICIO);
                            String origen=jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_NOMBRE);
                            String origenLat=jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_LAT);
                            String origenLon=jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_LON);
                            String origenRef=jsonObjectResponseDetalleServicio.getString(TAG_ORIGEN_REFERENCIA);
                            String destino=jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_NOMBRE);
                            String destinoLat=jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_LAT);
                            String destinoLon=jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_LON);
                            String destinoRef=jsonObjectResponseDetalleServicio.getString(TAG_DESTINO_REFERENCIA);
                            String adicionalAire=jsonObjectResponseDetalleServicio.getString(TAG_ADICIONAL_AIRE);
                            String tipo=jsonObjectResponseDetalleServicio.getString(TAG_TIPO);
                            String docPago=jsonObjectResponseDetalleServicio.getString(TAG_DOC_PAGO);
                            String costo=jsonObjectResponseDetalleServicio.getString(TAG_COSTO);
                            String correo=jsonObjectResponseDetalleServicio.getString(TAG_CORREO);
                            String nombre=jsonObjectResponseDetalleServicio.getString(TAG_NOMBRE);
                            String celular=jsonObjectResponseDetalleServicio.getString(TAG_CELULAR);
                            String reserva=jsonObjectResponseDetalleServicio.getString(TAG_RESERVA);
                            String tarifaValor=jsonObjectResponseDetalleServicio.getString(TAG_TARIFA_VALOR);
                            String tarifaOperacion=jsonObjectResponseDetalleServicio.getString(TAG_TARIFA_OPERACION);

                            // All 19 values are stored before ServicioEntrante starts, so that
                            // screen can read them from SPCliente.
                            SPCliente (idServicio,origen,origenLat, origenLon, origenRef, destino, destinoLat,destinoLon,
                                    destinoRef,adicionalAire,tipo,docPago,costo,correo,nombre,celular,reserva,tarifaValor,tarifaOperacion);

                            Intent intent = new Intent(getApplicationContext(), ServicioEntrante.class);
                            // NEW_TASK is needed because the activity is started from the
                            // application context rather than from this activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            getApplicationContext().startActivity(intent);

                            // Closes the waiting screen, which also ends polling through
                            // onDestroy.
                            finish();

                            Log.d(TAG, "Detalles consultados");

                        }else{
                            String mensaje = jsonObjectResponseDetalleServicio.getString(TAG_MENSAJE);
                            showToastString(mensaje);
                            Log.d(TAG, "Detalles no consultados");
                        }

                        hideProgressDialog();

                    }catch(JSONException e){
                    }
                    Log.d(TAG, response);
                    // This second hide covers the JSONException path; after the hide above it does
                    // nothing.
                    hideProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    hideProgressDialog();
                    showToast(R.string.msj_error_conexion);
                }
            }){
                @Override
                protected Map<String, String>getParams(){

                    // Only the driver id is sent in the POST form body.
                    Map<String,String> params = new HashMap<>();
                    params.put("idConductor", idConductor);
                    return params;
                }
            };

            // 45 s timeout and one retry; with backoff multiplier 1.0, Volley doubles the timeout
            // for the retry. A silent server can therefore keep the dialog up for about 45 + 90 =
            // 135 s before the error toast.
            solicitud.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
            // Not cached, so each call reaches the server.
            solicitud.setShouldCache(false);
            queue.add(solicitud);

        }else {
            AlertDialog.Builder i = new Dialogs().dialogoSalir(this);
            i.show();
        }
    }

    /**
     * The method shares its name with the SPCliente class; Java keeps method and type names apart,
     * so the SPCliente.setX calls inside still reach the class.
     */
    private void SPCliente (String idServicio, String origen, String origenLat, String origenLon,String origenRef,String destino,
                            String destinoLat,String destinoLon,String destinoRef,String adicionalAire,String tipo,String docPago,
                            String costo,String correo, String nombre, String celular,String reserva,String tarifaValor,String tarifaOperacion){

        SPCliente.setIdServicio(this,idServicio);
        SPCliente.setOrigen(this, origen);
        SPCliente.setOrigenLat(this, origenLat);
        SPCliente.setOrigenLon(this, origenLon);
        SPCliente.setOrigenRef(this, origenRef);
        SPCliente.setDestino(this, destino);
        SPCliente.setDestinoLat(this, destinoLat);
        SPCliente.setDestinoLon(this, destinoLon);
        SPCliente.setDestinoRef(this, destinoRef);
        SPCliente.setAdicionalAire(this, adicionalAire);
        SPCliente.setTipoServicio(this, tipo);
        SPCliente.setDocPago(this, docPago);
        // The costo value from the reply is stored through setTarifa.
        SPCliente.setTarifa(this, costo);
        SPCliente.setCorreo(this, correo);
        SPCliente.setNombre(this, nombre);
        SPCliente.setCelular(this, celular);
        SPCliente.setReserva(this, reserva);
        SPCliente.setTarifaValor(this, tarifaValor);
        SPCliente.setTarifaOperacion(this, tarifaOperacion);
    }

    /********************* Desactivar Disponibilidad **************************************/

    private void desactivarDisponibilidad(){

        // Sends the driver id and current coordinates; only a "true" reply leaves the screen.
        if(hasInternetConnection()){

            pDialog.setMessage(getResources().getString(R.string.msj_cambiando_disponibilidad));
            showProgressDialog();

            RequestQueue queue = ConnectionUtil.getRequestQueue(this);

            StringRequest solicitud = new StringRequest(Request.Method.POST, "https://ws.example/taxitel-nuevo/ws/ws_cond_cambiarEstadoNoDisponible.php", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try{

                        jsonObjectResponse = new JSONObject(response);
                        Log.d(TAG, response);

                        if (jsonObjectResponse.getString(TAG_SUCCESS).equals("true")){

                            // On success the driver returns to the menu and this screen closes,
                            // which also stops polling.
                            startActivity(new Intent(ServicioEsperaMapa.this, MenuTaxista.class));

                            Log.d(TAG, "Disponibilidad desactivada");
                            finish();

                        }else {
                            // The server's reason is shown and the driver stays on the waiting
                            // screen.
                            String mensaje = jsonObjectResponse.getString(TAG_MENSAJE);
                            showToastString(mensaje);
                            Log.d(TAG, "Disponibilidad no desactivada");

                        }

                    }catch(JSONException e){
                    }

                    hideProgressDialog();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                    hideProgressDialog();
                    showToast(R.string.msj_error_conexion);
                }
            }){
                @Override
                protected Map<String, String>getParams(){

                    Map<String,String> params = new HashMap<>();
                    params.put("idConductor", idConductor);
                    params.put("latitud", latitudVaria+"");
                    params.put("longitud", longitudVaria+"");
                    return params;
                }
            };

            solicitud.setRetryPolicy(new DefaultRetryPolicy(45000, 1, 1.0f));
            solicitud.setShouldCache(false);
            queue.add(solicitud);

        }else {
            AlertDialog.Builder i = new Dialogs().dialogoSalir(this);
            i.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Swallows the first Back press so Back cannot leave the waiting screen; repeat events
        // from a held key fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    BroadcastReceiver BR=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Both extras are forwarded unchanged to MensajeRecibido and are null if the sender
            // omitted them.
            String mensaje=intent.getStringExtra("mensaje");
            String flag_respuesta=intent.getStringExtra("flag_respuesta");

            Intent i=new Intent(getApplicationContext(),MensajeRecibido.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("mensaje",mensaje);
            i.putExtra("flag_respuesta", flag_respuesta);

            startActivity(i);
        }
    };

    private Runnable loop12segundos = new Runnable() {
        @Override
        public void run() {

            // A 0.0 coordinate means there is no position yet, so the server is not polled and a
            // searching toast is shown instead.
            if (latitudVaria != 0.0 && longitudVaria != 0.0) {

                camaraPosicion(latitudVaria, longitudVaria);
                // A new AsyncTask each tick, since an AsyncTask instance can be executed only
                // once.
                new consultarSolicitud().execute("");

            }else{

                Toast.makeText(getApplicationContext(), R.string.msj_buscando_ubicacion,Toast.LENGTH_LONG).show();
            }

            // Removing first keeps at most one pending run, even if the runnable was already
            // posted again.
            mHandler.removeCallbacks(loop12segundos);
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    /**
     * Milliseconds between polls, also used as the first delay.
     */
    private static final int INTERVAL=12000;
}
