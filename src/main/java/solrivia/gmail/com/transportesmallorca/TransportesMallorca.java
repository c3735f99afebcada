/*
 * Runs a single-activity app that swaps whole layouts in one window: a main screen whose buttons
 * open transport pages in an embedded WebView, a list of saved stop codes stored through
 * MySQLiteHelper, and an osmdroid map of stops read from a bundled JSON asset. ObtenerInfo fetches
 * arrival estimates for a stop code on a background thread, and montar_dialogo shows them in a
 * dialog on the UI thread. currentView (0 main, 1 list, 2 map) and whether the static webview is
 * shown decide what the back key does. The language is kept under the "idiom" preference and
 * applied to the Resources configuration before the main layout is inflated.
 */
package solrivia.gmail.com.transportesmallorca;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.ItemizedOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class TransportesMallorca extends Activity {

	/**
	 * Receives the GPS fixes registered in abrir_ventanaMapa and redraws the own-position marker;
	 * the provider and status callbacks do nothing.
	 */
	public class MyLocationListener implements LocationListener {
		
		@Override
		public void onProviderDisabled(String provider) {}
		
		@Override
		public void onProviderEnabled(String provider) {}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

		@Override
		public void onLocationChanged(Location location) {
			// Stores the fix in the shared field, so the marker rebuilt below and any later map
			// setup use the latest position.
			currentLocation = new GeoPoint(location);
			displayMyCurrentLocationOverlay();
		}

		/**
		 * Replaces the marker instead of moving it: it removes the previous overlay, builds a
		 * one-item ItemizedIconOverlay at currentLocation and adds it. It uses mapView and
		 * mResourceProxy, which abrir_ventanaMapa and cargarpuntos set up before any fix can
		 * arrive.
		 */
		private void displayMyCurrentLocationOverlay() {

			// If MyLocation found
			if (currentLocation != null) {
				// delete old overlay
				if (currentLocationOverlay != null) {
					mapView.getOverlays().remove(currentLocationOverlay);
					// Forces a redraw, so the removed marker disappears even before the new
					// overlay is added.
					mapView.invalidate();
				}
				// create new overlay
				ArrayList<OverlayItem> mypos = new ArrayList<OverlayItem>();
				mypos.add(new OverlayItem("mypos", "mypos", new GeoPoint(
						currentLocation.getLatitude(), currentLocation
								.getLongitude())));
				currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(
						mypos, null, mResourceProxy);
				mapView.getOverlays().add(currentLocationOverlay);
			}

		}

	}

	@SuppressLint("SetJavaScriptEnabled")
	private class NuevoWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.contains("%")) {
				view.loadUrl(url);
			} else {
				// getOriginalUrl gives the page being left, not the link being followed, so the
				// check is about where the user came from.
				if (view.getOriginalUrl().contains("docs.google")) {

					// The file name is the last path segment with '%' turned into '+'. For
					// example, ".../a%20b.pdf" becomes "a+20b.pdf".
					DownloadFromUrl(url, obtener_archivo(url));
				} else
					view.loadUrl(url);
			}
			// Returning true tells the WebView the app handled the URL itself, which is needed
			// because loadUrl was already called on every branch.
			return true;
		}
	}

	@SuppressLint("InflateParams")
	class Adaptador extends ArrayAdapter {
		Activity context;

		@SuppressWarnings("unchecked")
		Adaptador(Activity context) {
			// The registros list is passed as the backing data, so the list view's item count
			// comes from it.
			super(context, R.layout.registro, registros);
			this.context = context;
		}

		@SuppressLint("ViewHolder")
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = context.getLayoutInflater();
			// A new row is inflated on every call and convertView is never reused, so each row is
			// built from scratch.
			View item = inflater.inflate(R.layout.registro, null);

			TextView codigo = (TextView) item.findViewById(R.id.codigo);
			// The spaces pad the numeric stop code inside its TextView.
			codigo.setText(" " + registros.get(position).getCodigo() + " ");

			TextView nombre = (TextView) item.findViewById(R.id.nombre);
			nombre.setText(registros.get(position).getNombre());

			return item;
		}
	}

	/**
	 * Static and reassigned on every abrir_web. It still points to the old WebView after another
	 * layout replaces it, so onKeyDown tests isShown() rather than null to know whether the web
	 * screen is showing.
	 */
	private static WebView webview;
	/**
	 * The device locale, captured once when the class loads; it only picks the language when no
	 * "idiom" preference is stored yet.
	 */
	private static Locale sitio = Locale.getDefault();
	private static final int SALIR = 2;
	private static final int IDIOMA = 1;
	/**
	 * Menu.FIRST is 1, so the language items get ids 41 to 44, distinct from SALIR (2) in the
	 * switch of onMenuItemSelected.
	 */
	private static final int IDIOMA_CA = Menu.FIRST + 40;
	private static final int IDIOMA_DE = Menu.FIRST + 41;
	private static final int IDIOMA_EN = Menu.FIRST + 42;
	private static final int IDIOMA_ES = Menu.FIRST + 43;
	/**
	 * 0 is the main screen (abrir_ventana), 1 the saved-stop list (mostrarRegistros), 2 the map
	 * (abrir_ventanaMapa); the web screen leaves it unchanged.
	 */
	public int currentView = 0;
	MySQLiteHelper sql = new MySQLiteHelper(this);

	/**
	 * Positions from list taps and from mostrarAdvertencia index this list, so it must stay the
	 * one the current adapter was built from.
	 */
	protected List<Registro> registros;

	/**
	 * Obtained in abrir_ventana and onPrepareOptionsMenu; onMenuItemSelected writes the chosen
	 * language through it. onPrepareOptionsMenu runs before any menu item can be picked, so it is
	 * set by then.
	 */
	private SharedPreferences.Editor editor;

	private TextView textotren;
	private TextView textometro;
	private TextView textoautobus;
	private TextView textobicicleta;
	private TextView textoavisos;
	private TextView textonoticias;
	private TextView textoservicioademanda;
	private TextView textoplanifica;
	private TextView textoautobusurb;
	private TextView buscarCodigo;

	private TextView solrivia_2;
	private ResourceProxyImpl mResourceProxy;
	
	/**
	 * Kept so the listener can be unregistered in onPause and before abrir_ventanaMapa registers a
	 * new one.
	 */
	private LocationManager locationManager;
	private LocationListener locationListener;
	
	private MapView mapView;
	private GeoPoint currentLocation;
	private ItemizedOverlay<OverlayItem> stopsOverlay;
	private ItemizedOverlay<OverlayItem> currentLocationOverlay;
	private MapController mapController;
	
	public AdView adView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestFeature only works before any content view is set, so it must come before
		// abrir_ventana calls setContentView; the progress feature drives the loading bar in
		// abrir_web.
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		abrir_ventana();

	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;
		if (keyCode == event.KEYCODE_BACK)
			try {
				if (webview.isShown()) {
					if (webview.canGoBack() == true) {
						webview.goBack();
					} else {
						abrir_ventana();
					}
				} else {
					if (currentView == 0)
						finish();
					else
						abrir_ventana();
				}
			} catch (Exception e) {
				if (currentView != 0)
					abrir_ventana();
				else
					finish();
			}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	/**
	 * Copies the URL to a file named fileName at the root of external storage on a new thread. The
	 * whole body is buffered in memory and then written in one call. Toasts are posted through
	 * runOnUiThread because the worker thread cannot touch views.
	 */
	public void DownloadFromUrl(final String web, final String fileName) {

		Toast.makeText(this, "downloading", Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			public void run() {
				try {

					URL url = new URL(web);

					File sd = Environment.getExternalStorageDirectory();
					File file = new File(sd, fileName);

					long startTime = System.currentTimeMillis();

					/* Open a connection to that URL. */
					URLConnection ucon = url.openConnection();

					/*
					 * Define InputStreams to read from the URLConnection.
					 */
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);

					/*
					 * Read bytes to the Buffer until there is nothing more to read(-1).
					 */
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					// Reads one byte per call until read returns -1 at end of stream; the
					// BufferedInputStream keeps these calls from reaching the network one by one.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					bis.close();

					/* Write the bytes read to the file. */
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.close();
					Log.d("ImageManager",
							"download ready in"
									+ ((System.currentTimeMillis() - startTime) / 1000)
									+ " sec");

				} catch (IOException e) {
					// After an IOException it shows "Error" and returns, so the success toast
					// below is skipped.
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(TransportesMallorca.this, "Error", Toast.LENGTH_SHORT).show();
						}
					});
					Log.d("ImageManager", "Error: " + e);
					return;
				}
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(TransportesMallorca.this, fileName + " Downloaded", Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	/**
	 * abrir cualquier web
	 * 
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	public void abrir_web(String url) {
		// Replaces the current layout with the WebView screen and loads url. currentView is left
		// as it was, because the back key tests the WebView's visibility instead.
		setContentView(R.layout.nuevo);

		final Activity mallorca = this;

		getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
				Window.PROGRESS_VISIBILITY_ON);
		webview = (WebView) findViewById(R.id.webview);

		// Cache and history are cleared on every open. With no history, canGoBack is false on the
		// first page, so back returns to the main screen rather than to a page from an earlier
		// visit.
		webview.clearCache(true);
		webview.getSettings().setAppCacheEnabled(false);
		webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webview.clearHistory();

		webview.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int progress) {
				mallorca.setTitle("Loading...");
				// WebView progress runs from 0 to 100 while the window progress bar runs from 0 to
				// 10000, so 50 becomes 5000. At 100 the title goes back to the app name.
				mallorca.setProgress(progress * 100);
				if (progress == 100)
					mallorca.setTitle(R.string.app_name);
			}
		});
		webview.setWebViewClient(new NuevoWebViewClient());
		webview.getSettings().setJavaScriptEnabled(true);

		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setSupportZoom(true);
		webview.getSettings().setUseWideViewPort(true);

		webview.requestFocus(View.FOCUS_DOWN);
		webview.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				v.requestFocus();
			}
		});
		// Downloads a page starts are not fetched here; they are handed to another app through an
		// ACTION_VIEW intent.
		webview.setDownloadListener(new DownloadListener() {

			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("application/pdf");
				intent.setData(Uri.parse(url));
				startActivity(intent);

			}
		});
		webview.loadUrl(url);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		SubMenu i_idioma = menu.addSubMenu(R.string.idioma).setIcon(
				android.R.drawable.ic_menu_mapmode);

		i_idioma.add(0, IDIOMA_CA, 38, "Català");
		i_idioma.add(0, IDIOMA_DE, 39, "Deutsch");
		i_idioma.add(0, IDIOMA_EN, 40, "English");
		i_idioma.add(0, IDIOMA_ES, 41, "Español");

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		String idio;

		menu.clear();

		SharedPreferences app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		idio = app_preferences.getString("idiom", "vacio");
		editor = app_preferences.edit();

		// With no stored language, the language is derived from the locale string, such as
		// "en_US". Every check runs and the last match wins, and contains is case-sensitive, so
		// only the upper-case country part matches. For example, "es_MX" gives es, "de_CH" gives
		// de, "ca_ES" gives es, and any unlisted country keeps the default en.
		if (idio.equals("vacio")) {

			idio = "en";
			if (sitio.toString().contains("AR")) {
				idio = "es";
			}
			if (sitio.toString().contains("AU")) {
				idio = "en";
			}
			if (sitio.toString().contains("BG")) {
				idio = "en";
			}
			if (sitio.toString().contains("BR")) {
				idio = "en";
			}
			if (sitio.toString().contains("CA")) {
				idio = "en";
			}
			if (sitio.toString().contains("CH")) {
				idio = "de";
			}
			if (sitio.toString().contains("CN")) {
				idio = "en";
			}
			if (sitio.toString().contains("CZ")) {
				idio = "en";
			}
			if (sitio.toString().contains("DE")) {
				idio = "de";
			}
			if (sitio.toString().contains("DK")) {
				idio = "en";
			}
			if (sitio.toString().contains("ES")) {
				idio = "es";
			}
			if (sitio.toString().contains("FR")) {
				idio = "en";
			}
			if (sitio.toString().contains("GB")) {
				idio = "en";
			}
			if (sitio.toString().contains("HK")) {
				idio = "en";
			}
			if (sitio.toString().contains("HR")) {
				idio = "en";
			}
			if (sitio.toString().contains("IL")) {
				idio = "en";
			}
			if (sitio.toString().contains("IN")) {
				idio = "en";
			}
			if (sitio.toString().contains("IT")) {
				idio = "en";
			}
			if (sitio.toString().contains("JP")) {
				idio = "en";
			}
			if (sitio.toString().contains("KR")) {
				idio = "en";
			}
			if (sitio.toString().contains("KZ")) {
				idio = "en";
			}
			if (sitio.toString().contains("LT")) {
				idio = "en";
			}
			if (sitio.toString().contains("LV")) {
				idio = "en";
			}
			if (sitio.toString().contains("MX")) {
				idio = "es";
			}
			if (sitio.toString().contains("NO")) {
				idio = "en";
			}
			if (sitio.toString().contains("NZ")) {
				idio = "en";
			}
			if (sitio.toString().contains("PH")) {
				idio = "en";
			}
			if (sitio.toString().contains("PL")) {
				idio = "en";
			}
			if (sitio.toString().contains("PT")) {
				idio = "en";
			}
			if (sitio.toString().contains("RO")) {
				idio = "en";
			}
			if (sitio.toString().contains("RU")) {
				idio = "en";
			}
			if (sitio.toString().contains("SE")) {
				idio = "en";
			}
			if (sitio.toString().contains("SG")) {
				idio = "en";
			}
			if (sitio.toString().contains("TH")) {
				idio = "en";
			}
			if (sitio.toString().contains("TW")) {
				idio = "en";
			}
			if (sitio.toString().contains("US")) {
				idio = "en";
			}
			if (sitio.toString().contains("ZA")) {
				idio = "en";
			}
		}
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		// The shared Resources configuration is changed in place, so every later getString and
		// every later inflation uses this language.
		conf.locale = new Locale(idio);

		res.updateConfiguration(conf, dm);

		SubMenu i_idioma = menu.addSubMenu(R.string.idioma).setIcon(
				android.R.drawable.ic_menu_mapmode);

		i_idioma.add(0, IDIOMA_CA, 38, "Català");
		i_idioma.add(0, IDIOMA_DE, 39, "Deutsch");
		i_idioma.add(0, IDIOMA_EN, 40, "English");
		i_idioma.add(0, IDIOMA_ES, 41, "Español");

		MenuItem i_salir = menu.add(0, SALIR, 2, R.string.salir);
		i_salir.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

		return super.onPrepareOptionsMenu(menu);

	}

	public void abrir_ventana() {
		// Rebuilds the main screen and resets currentView to 0. It runs from onCreate, from the
		// back key and after a language change. It resolves the language with the same rules as
		// onPrepareOptionsMenu, so the two lists must stay alike.
		String idio;
		String prefijo;
		String parametrourb;

		SharedPreferences app_preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		idio = app_preferences.getString("idiom", "vacio");
		editor = app_preferences.edit();
		currentView = 0;
		if (idio.equals("vacio")) {
			idio = "en";

			if (sitio.toString().contains("AR")) {
				idio = "es";
			}
			if (sitio.toString().contains("AU")) {
				idio = "en";
			}
			if (sitio.toString().contains("BG")) {
				idio = "en";
			}
			if (sitio.toString().contains("BR")) {
				idio = "en";
			}
			if (sitio.toString().contains("CA")) {
				idio = "en";
			}
			if (sitio.toString().contains("CH")) {
				idio = "de";
			}
			if (sitio.toString().contains("CN")) {
				idio = "en";
			}
			if (sitio.toString().contains("CZ")) {
				idio = "en";
			}
			if (sitio.toString().contains("DE")) {
				idio = "de";
			}
			if (sitio.toString().contains("DK")) {
				idio = "en";
			}
			if (sitio.toString().contains("ES")) {
				idio = "es";
			}
			if (sitio.toString().contains("FR")) {
				idio = "en";
			}
			if (sitio.toString().contains("GB")) {
				idio = "en";
			}
			if (sitio.toString().contains("HK")) {
				idio = "en";
			}
			if (sitio.toString().contains("HR")) {
				idio = "en";
			}
			if (sitio.toString().contains("IL")) {
				idio = "en";
			}
			if (sitio.toString().contains("IN")) {
				idio = "en";
			}
			if (sitio.toString().contains("IT")) {
				idio = "en";
			}
			if (sitio.toString().contains("JP")) {
				idio = "en";
			}
			if (sitio.toString().contains("KR")) {
				idio = "en";
			}
			if (sitio.toString().contains("KZ")) {
				idio = "en";
			}
			if (sitio.toString().contains("LT")) {
				idio = "en";
			}
			if (sitio.toString().contains("LV")) {
				idio = "en";
			}
			if (sitio.toString().contains("MX")) {
				idio = "es";
			}
			if (sitio.toString().contains("NO")) {
				idio = "en";
			}
			if (sitio.toString().contains("NZ")) {
				idio = "en";
			}
			if (sitio.toString().contains("PH")) {
				idio = "en";
			}
			if (sitio.toString().contains("PL")) {
				idio = "en";
			}
			if (sitio.toString().contains("PT")) {
				idio = "en";
			}
			if (sitio.toString().contains("RO")) {
				idio = "en";
			}
			if (sitio.toString().contains("RU")) {
				idio = "en";
			}
			if (sitio.toString().contains("SE")) {
				idio = "en";
			}
			if (sitio.toString().contains("SG")) {
				idio = "en";
			}
			if (sitio.toString().contains("TH")) {
				idio = "en";
			}
			if (sitio.toString().contains("TW")) {
				idio = "en";
			}
			if (sitio.toString().contains("US")) {
				idio = "en";
			}
			if (sitio.toString().contains("ZA")) {
				idio = "en";
			}
		}
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = new Locale(idio);

		res.updateConfiguration(conf, dm);
		// The layout is inflated only after the locale update, so its texts are in the chosen
		// language.
		setContentView(R.layout.main);
		adView = (AdView) this.findViewById(R.id.publicidad);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		// The ad is requested each time the main screen is rebuilt; onDestroy releases adView.
		adView.loadAd(adRequest);
		Button tren = (Button) findViewById(R.id.imageButton1);
		Button metro = (Button) findViewById(R.id.imageButton2);
		Button autobus = (Button) findViewById(R.id.imageButton3);
		Button bicicleta = (Button) findViewById(R.id.imageButton4);
		Button avisos = (Button) findViewById(R.id.imageButton5);
		Button noticias = (Button) findViewById(R.id.imageButton6);
		Button servicioademanda = (Button) findViewById(R.id.imageButton7);
		Button planifica = (Button) findViewById(R.id.imageButton8);
		Button autobusurb = (Button) findViewById(R.id.imageButton9);
		final ImageButton buscar = (ImageButton) findViewById(R.id.imageButton10);
		final EditText codigo = (EditText) findViewById(R.id.editText1);

		textotren = (TextView) findViewById(R.id.text1);
		textometro = (TextView) findViewById(R.id.text2);
		textoautobus = (TextView) findViewById(R.id.text3);
		textobicicleta = (TextView) findViewById(R.id.text4);
		textoavisos = (TextView) findViewById(R.id.text5);
		textonoticias = (TextView) findViewById(R.id.text6);
		textoservicioademanda = (TextView) findViewById(R.id.text7);
		textoplanifica = (TextView) findViewById(R.id.text8);
		textoautobusurb = (TextView) findViewById(R.id.text9);
		solrivia_2 = (TextView) findViewById(R.id.text10);
		buscarCodigo = (TextView) findViewById(R.id.text11);

		textoavisos.setSelected(true);
		textoservicioademanda.setSelected(true);
		textoplanifica.setSelected(true);
		textoautobusurb.setSelected(true);
		solrivia_2.setClickable(true);

		solrivia_2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("https://market.android.com/developer?pub=exampledev");
			}
		});

		// Catalan uses an empty path prefix and "ct" as the urban-bus parameter; any other
		// language uses its code for both. For example, "de" gives the prefix "de/" and the
		// parameter "de".
		if (idio.contains("ca")) {
			prefijo = "";
			parametrourb = "ct";
		} else {
			prefijo = idio + "/";
			parametrourb = idio;
		}

		tren.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/tren");
			}
		});

		metro.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/metro");
			}
		});

		autobus.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/autobus/seccio/100");
			}
		});

		bicicleta.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/bicicleta");
			}
		});

		avisos.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/avisos");
			}
		});

		noticias.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/noticies-esdeveniments");
			}
		});

		servicioademanda.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/bitllets-i-abonaments");
			}
		});

		planifica.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.tib.org/portal/" + prefijo
						+ "web/ctm/mapa-simbolic");
			}
		});

		autobusurb.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				abrir_web("http://www.emtpalma.es/EMTPalma/Front/listadolineas."
						+ parametrourb + ".svr");
			}
		});

		// Passes the typed text to ObtenerInfo without checking it. An empty or non-numeric code
		// makes the lookup fail there, and nothing is shown.
		buscar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable cod = codigo.getText();
				if (cod != null) {
					ObtenerInfo(cod.toString());
				}
			}
		});
		
		Button guardar = (Button) findViewById(R.id.guardarButton);
		guardar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editable cod = codigo.getText();
				// The text must be digits, because it is parsed as the stop's integer code. The
				// code itself is saved as the first name, and montar_dialogo later replaces it
				// with the stop name the server returns.
				if (cod != null && cod.length() > 0) {
					if (!sql.registroExiste(Integer.parseInt(cod.toString()))) {
						Registro req = new Registro();
						req.setCodigo(Integer.parseInt(cod.toString()));
						req.setNombre(cod.toString());
						// realizamos la insercion
						sql.addRegister(req);
						Toast.makeText(TransportesMallorca.this, R.string.guardada, Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(TransportesMallorca.this, R.string.existente, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(TransportesMallorca.this, R.string.introduceCodigo, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button verLista = (Button) findViewById(R.id.consultarButton);
		verLista.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mostrarRegistros();
			}
		});
		
		ImageButton mapa = (ImageButton) findViewById(R.id.mapaButton);
		mapa.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				abrir_ventanaMapa();
			}
		});
	}

	/**
	 * Asks the server for arrival estimates on a background thread. Each estimate becomes a Vector
	 * of [line, color, "hh:mm:ss" until arrival, destination], and the result goes back to the UI
	 * thread. IO and JSON errors are only printed, so a failed lookup shows nothing.
	 */
	public void ObtenerInfo(final String cod) {
		final String web = "http://pasoporparada.emtpalma.es/EMTPalma/Front/pasoporparada.es.svr?p="+ cod;
		new Thread(new Runnable() {
			public void run() {
				try {
					JSONObject json = readJsonFromUrl(web);
					final String parada = (String) json.get("nombreParada");
					JSONArray jArray = json.getJSONArray("estimaciones");
					final Vector lineas = new Vector();
			
					for (int i = 0; i < jArray.length(); i++) {
						Vector linea = new Vector();

						JSONObject json_data = jArray.getJSONObject(i);

						linea.add(json_data.getString("line"));
						linea.add(json_data.getString("color"));

						JSONObject json_tiempo = (JSONObject) json_data
								.get("vh_first");

						// The seconds are split into zero-padded hours, minutes and seconds. For
						// example, 3725 gives 3725/3600 = 1, (3725%3600)/60 = 2 and 3725%60 = 5,
						// which is "01:02:05".
						int segundos = json_tiempo.getInt("seconds");
						int hours = segundos / 3600;
						String horas;
						if (hours < 10)
							horas = "0" + hours;
						else
							horas = String.valueOf(hours);
						int minutes = (segundos % 3600) / 60;
						String minutos;
						if (minutes < 10)
							minutos = "0" + minutes;
						else
							minutos = String.valueOf(minutes);
						int seconds = segundos % 60;
						String secs;
						if (seconds < 10)
							secs = "0" + seconds;
						else
							secs = String.valueOf(seconds);
				
						String timeString = horas + ":" + minutos + ":" + secs;
						linea.add(timeString);
						linea.add(json_tiempo.getString("destino"));

						lineas.add(linea);
					}
					// With no estimates, no dialog is posted at all.
					if (lineas.size() > 0)
						runOnUiThread(new Runnable() {
							public void run() {
								// Skips the dialog when the activity is already finishing, because
								// the fetch can outlive the screen.
								if (!isFinishing())
									montar_dialogo(Integer.parseInt(cod), parada, lineas);
							}
						});

				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	public void mostrarRegistros(){
		// Reloads the saved stops from the database on every call, so the list reflects any
		// insert, update or delete. A tap fetches arrivals for that code; a long press asks
		// whether to delete it.
		currentView = 1;
		registros = sql.getAllRegistros();
		setContentView(R.layout.lista);
		ListView lv = (ListView) findViewById(R.id.listResults);
		Adaptador adaptador = new Adaptador(this);
		lv.setAdapter(adaptador);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ObtenerInfo(String.valueOf(registros.get(position).getCodigo()));
			}
		});
		
		lv.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mostrarAdvertencia(position);
				return true;
			}
		});
	}
	
	public void abrir_ventanaMapa(){
		// Shows the map centered on the best-known position. Any earlier listener is removed
		// before a new one is registered, so only one gets GPS updates; a minimum time and
		// distance of 0 deliver every fix.
		currentView = 2;
		setContentView(R.layout.map);
		
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		locationListener = new MyLocationListener();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		
		// Falls back from the last GPS fix to the last network fix, and then to the fixed
		// coordinates below.
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			currentLocation = new GeoPoint(location.getLatitude(),
					location.getLongitude());
		} else {
			int latitud = 39569427;
			int longitud = 2650194;
			// The integer GeoPoint constructor takes microdegrees.
			currentLocation = new GeoPoint(latitud, longitud);
		}
		mapView = (MapView) this.findViewById(R.id.mapview);
		mapView.setBuiltInZoomControls(true);
		mapView.setMultiTouchControls(true);
		mapController = (MapController) mapView.getController();
		mapController.setZoom(14);
		mapController.setCenter(currentLocation);
		
		// Must run after mapView and currentLocation are set, because it centers nothing itself
		// and adds its overlays to this mapView.
		cargarpuntos();
		
	}
	
	public void cargarpuntos() {
		// Builds a new resource proxy. Both overlays here and the marker that MyLocationListener
		// rebuilds use it.
		mResourceProxy = new ResourceProxyImpl(getApplicationContext());
		
		ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

		JSONArray paradas;
		JSONObject parada;
		int latitud;
		int longitud;

		// Each asset entry gives an OverlayItem: the title comes from "Nombre", the snippet from
		// "Codigo", and the position from decimal-degree strings multiplied by 1E6 into
		// microdegrees (for example, "2.65" gives 2650000). Any exception shows a toast, and the
		// items parsed before it are kept.
		String json = loadJSONFromAsset("paradas.json");

		try {
			paradas = new JSONArray(json);

			for (int i = 0; i < paradas.length(); i++) {
				parada = (JSONObject) paradas.get(i);
				latitud = (int) (Double.parseDouble(parada.getString("Longitud")) * 1E6);
				longitud = (int) (Double.parseDouble(parada.getString("Latitud")) * 1E6);
				items.add(new OverlayItem(parada.getString("Nombre"), parada.getString("Codigo"), new GeoPoint(latitud, longitud)));
			}
		} catch (Exception e) {
			Toast.makeText(this, "error al leer el json", Toast.LENGTH_SHORT).show();
		}
		
		Drawable newMarker = this.getResources().getDrawable(R.drawable.marker);
		
		// current GPS location
		ArrayList<OverlayItem> mypos = new ArrayList<OverlayItem>();
		mypos.add(new OverlayItem("mypos", "mypos", new GeoPoint(
				currentLocation.getLatitude(), currentLocation.getLongitude())));
		currentLocationOverlay = new ItemizedIconOverlay<OverlayItem>(mypos,
				null, mResourceProxy);

		stopsOverlay = new ItemizedIconOverlay<OverlayItem>(items, newMarker, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
			@Override
			public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
				// show the arrivals for the stop code of the selected item
				ObtenerInfo(item.getSnippet());
				
				return true; // We 'handled' this event.
			}

			@Override
			public boolean onItemLongPress(final int index, final OverlayItem item) {
				// Returning false leaves long presses to any other handler.
				return false;
			}
		}, mResourceProxy);
		// The position overlay is added after the stops, so it comes later in the overlay list.
		mapView.getOverlays().add(stopsOverlay);
		mapView.getOverlays().add(currentLocationOverlay);
	}

	/**
	 * Asks before deleting. position indexes registros as loaded by the last mostrarRegistros. On
	 * "yes" the stop is deleted by its code, and the list is reloaded so the adapter and registros
	 * match again.
	 */
	public void mostrarAdvertencia(final int position){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.borrarParada);
		builder.setCancelable(true);
		builder.setPositiveButton( R.string.si,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											Registro r = registros.get(position);
											sql.deleteRegistro(r.getCodigo());
											mostrarRegistros();
											dialog.cancel();
										}
									});
		builder.setNegativeButton( R.string.no,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Turns each estimate Vector into a row with its color, line, localized time label and
	 * destination, then shows them in a dialog titled "code-stop name". A stop that is already
	 * saved gets its stored name replaced by the stop name from the server.
	 */
	public void montar_dialogo(final int cod, final String parada,	Vector datos) {
		if (datos.size() > 0) {
			row[] lineas = new row[datos.size()];

			for (int i = 0; i < datos.size(); i++) {

				Vector linea = (Vector) datos.get(i);
				String color = linea.get(1).toString();

				row r = new row(color, linea.get(0).toString(),
						getString(R.string.tiempo) + ": "+ linea.get(2).toString(), linea.get(3).toString());

				lineas[i] = r;
			}
			
			if(sql.registroExiste(cod)){
				sql.updateRegistro(cod, parada);
			}
			final Dialog dialog = new Dialog(this);
			dialog.setTitle(cod + "-" + parada );
			dialog.setContentView(R.layout.list);
			final adapter a = new adapter(this, lineas);
			ListView lv = (ListView) dialog.findViewById(R.id.listview);

			lv.setAdapter(a);

			dialog.show();
		}
	}

	/**
	 * Returns the last non-empty path segment with every '%' replaced by '+'. StringTokenizer
	 * skips empty tokens, so a trailing slash changes nothing, and a URL made only of slashes
	 * gives "".
	 */
	public String obtener_archivo(String url) {
		String elemento = "";
		StringTokenizer elementos = new StringTokenizer(url, "/");
		while (elementos.hasMoreTokens()) {
			elemento = elementos.nextToken();
		}
		return elemento.replaceAll("%", "+");
	}

	/**
	 * Reads one char per call until -1, so the whole response is held in one String.
	 */
	private static String readAll(Reader rd) throws IOException {
		StringBuilder sb = new StringBuilder();
		int cp;
		while ((cp = rd.read()) != -1) {
			sb.append((char) cp);
		}
		return sb.toString();
	}

	/**
	 * The response is decoded as ISO-8859-1 and parsed as one JSON object. The stream is closed in
	 * finally, even when parsing throws.
	 */
	public static JSONObject readJsonFromUrl(String url) throws IOException,
			JSONException {
		InputStream is = new URL(url).openStream();
		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(is,Charset.forName("ISO-8859-1")));
			String jsonText = readAll(rd);
			return new JSONObject(jsonText);
		} finally {
			is.close();
		}
	}

	@SuppressWarnings("static-access")
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		super.onMenuItemSelected(featureId, item);

		switch (item.getItemId()) {
		case SALIR:
			finish();
			break;
		case IDIOMA_CA:
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			conf.locale = new Locale("ca");
			res.updateConfiguration(conf, dm);
			editor.putString("idiom", "ca");
			editor.commit();
			abrir_ventana();
			break;
		case IDIOMA_DE:
			res = getResources();
			dm = res.getDisplayMetrics();
			conf = res.getConfiguration();
			conf.locale = new Locale("de");
			res.updateConfiguration(conf, dm);
			editor.putString("idiom", "de");
			editor.commit();
			abrir_ventana();
			break;
		case IDIOMA_EN:
			res = getResources();
			dm = res.getDisplayMetrics();
			conf = res.getConfiguration();
			conf.locale = new Locale("en");
			res.updateConfiguration(conf, dm);
			editor.putString("idiom", "en");
			editor.commit();
			abrir_ventana();
			break;
		case IDIOMA_ES:
			res = getResources();
			dm = res.getDisplayMetrics();
			conf = res.getConfiguration();
			conf.locale = new Locale("es");
			res.updateConfiguration(conf, dm);
			editor.putString("idiom", "es");
			editor.commit();
			abrir_ventana();
			break;
		}
		
		return true;
	}

	/**
	 * Reads a whole asset and decodes it as UTF-8, or returns null after printing an IOException.
	 * It sizes the buffer from available() and does a single read, so it expects the asset stream
	 * to report and deliver its full length at once.
	 */
	public String loadJSONFromAsset(String name) {
		String json = null;
		try {

			AssetManager assetManager = getAssets();
			InputStream is = assetManager.open(name);

			int size = is.available();

			byte[] buffer = new byte[size];

			is.read(buffer);

			is.close();

			json = new String(buffer, "UTF-8");

		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}
	
	/**
	 * Clears the WebView cache by inflating the web layout just to reach a WebView; any exception
	 * is ignored.
	 */
	private void borrar_cache() {
		try {
			setContentView(R.layout.nuevo);
			webview = (WebView) findViewById(R.id.webview);
			webview.clearCache(true);
		} catch (Exception e) {
		}
	}

	/**
	 * The ad view is released before the activity is torn down.
	 */
	@Override
	protected void onDestroy() {
		adView.destroy();
		super.onDestroy();
		borrar_cache();

	}
	
	/**
	 * Location updates stop when the activity pauses. They are not resumed on return; only the
	 * next abrir_ventanaMapa registers again.
	 */
	@Override
	public void onPause(){
		if(locationManager!=null)
		locationManager.removeUpdates(locationListener);
		super.onPause();
	}

}
