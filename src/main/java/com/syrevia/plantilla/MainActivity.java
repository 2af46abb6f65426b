/*
 * Runs a full-screen screen with a navigation drawer, a loading dialog, banner and interstitial
 * ads, a song paired with a GIF animation, and a list of other apps read from the Firestore
 * collection "Apps". onCreate starts two tasks. One is a one-second scheduler, hilos, that does
 * its work on the main thread. The other is an asynchronous query, getmapps, that fills three
 * parallel arrays. Each tick builds the app list once the arrays exist, swaps the loading dialog
 * for the interstitial once an ad has loaded, and hides the closed drawer every other tick. A
 * 20-second timeout falls back to a connection-error dialog. The mostrar flag gates showing the ad
 * and tells onResume whether the scheduler stopped in onStop must be restarted.
 */
package com.syrevia.plantilla;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.squareup.picasso.Picasso;
import com.syrevia.test.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    //Firebase
    FirebaseFirestore db = FirebaseFirestore.getInstance();

    /**
     * Number of documents from the last successful query, and so the number of rows
     * generarMoreApps builds; it stays 0 until the query succeeds.
     */
    int tamaño;
    /**
     * Target view for loadImageFromUrl, which reads this field instead of taking a parameter, so
     * it must be reassigned before each call.
     */
    ImageView iv;
    /**
     * Set once the list has been built so later ticks do not append the same rows again.
     */
    boolean cargado = false;
    /**
     * uris, imgs and nombres are filled together in query order, so index i describes one app;
     * uris being non-null is the signal the tick waits for.
     */
    String[] uris;
    String[] imgs;
    String[] nombres;
    int n;
    /**
     * Window in milliseconds in which a second back press exits.
     */
    private static final int INTERVALO = 2000;

    /**
     * Time of the press that showed the exit toast; starting at 0 means the first press never
     * exits.
     */
    private long tiempoPrimerClick;

    MediaPlayer mp;
    ImageButton ib;
    GifImageView buttonGifImage1;

    private AdView mAdView;


    int carga;

    Button btnCerrar;

    DrawerLayout drawer;
    ConstraintLayout constraint;
    private InterstitialAd mInterstitialAd;
    /**
     * Tick counter for the drawer check: it goes 1, 2, then on the third tick it equals 2, resets
     * to 0 and becomes 1 again, so the check runs on every second tick.
     */
    int tiempo = 0;
    private ScheduledExecutorService scheduler2;

    /**
     * True while the screen is in use; cleared by onStop, onDestroy and a confirmed back press.
     */
    private boolean mostrar = true;
    private boolean salir = true;


    /**
     * Created in onCreate after the scheduler and timeout are set up; their runnables are posted
     * to the main thread, so they reach this field only after onCreate has returned.
     */
    CargaActivity pantallaCarga;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        constraint = findViewById(R.id.constraint);
        btnCerrar = findViewById(R.id.btnCerrar);

        drawer = findViewById(R.id.drawer_layout);
        ((NavigationView) findViewById(R.id.nav_view)).setNavigationItemSelectedListener(this);

        //Full Screen

        enabledFullScreenMode();

        hilos();
        getmapps();
        // If the loading screen is still up after 20 seconds, show the connection error dialog
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The tick dismisses this dialog when it shows an interstitial, so if it is still
                // showing here no ad was shown in time.
                if (pantallaCarga.getDialogo().isShowing()) {
                    pantallaCarga.Ocultar(pantallaCarga.getDialogo());
                    crearDialogo();
                }
            }
        }, 20000);

        buttonGifImage1 = findViewById(R.id.gifImageView);
        // The GIF from the layout starts out stopped; reproducir restarts it while the song plays.
        GifDrawable coverImageGifDrawable = (GifDrawable) buttonGifImage1.getDrawable();
        coverImageGifDrawable.stop();

        pantallaCarga = new CargaActivity(this);

        // Created even when offline, because every tick calls isLoaded on it.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.intersticial_id));

        // Offline: the error dialog opens over the loading dialog and no ads are requested.
        if (!conexion()) {
            crearDialogo();
        } else {

            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            //Publicidad

            cargarAnuncio();
        }

        // Prepared but not started; reproducir and onResume replace this player with a new one.
        mp = MediaPlayer.create(this, R.raw.song);
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Makes the volume keys adjust the music stream on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ib = findViewById(R.id.BtnCancion);
    }

    //FULL SCREEN

    private void enabledFullScreenMode() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.
                LayoutParams.FLAG_FULLSCREEN);
        View decorView = getWindow().getDecorView();
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;

        decorView.setSystemUiVisibility(uiOptions);
    }
    //FIN FULLSCREEN

    @Override
    public void onBackPressed() {
        cerrar(drawer);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }

        // A second press within INTERVALO milliseconds exits
        if (tiempoPrimerClick + INTERVALO > System.currentTimeMillis()) {
            // Stops the tick from showing an interstitial while the screen is closing.
            mostrar = false;
            super.onBackPressed();
            finish();
            this.onStop();

            return;
        }
        Toast.makeText(this, "Press again to exit", Toast.LENGTH_SHORT).show();
        // Example: a press at t=10000 sets this, so a press at t=11500 exits (10000+2000 > 11500),
        // while one at t=12500 only shows the toast again.
        tiempoPrimerClick = System.currentTimeMillis();


    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {


        // The drawer is left VISIBLE; the tick's drawer check or cerrar hides it once it is
        // closed.
        drawer.setVisibility(View.VISIBLE);

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    //Array

    public void getmapps() {


        db.collection("Apps").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // The listener runs on the main thread, like the tick, so the tick never sees
                // half-filled arrays.
                if (task.isSuccessful()) {
                    int i = 0;
                    imgs = new String[task.getResult().size()];

                    uris = new String[task.getResult().size()];

                    nombres = new String[task.getResult().size()];

                    tamaño = task.getResult().size();
                    for (QueryDocumentSnapshot document : task.getResult()) {

                        // A document missing titulo, uri or imagen makes get return null, and
                        // toString then throws.
                        nombres[i] = document.get("titulo").toString();
                        uris[i] = document.get("uri").toString();
                        imgs[i] = document.get("imagen").toString();
                        i += 1;


                    }

                } else {
                    // On failure the arrays stay null, so the tick never builds the list.
                    Log.w("tag", "Error getting documents.", task.getException());
                }
            }
        });


    }

    /**
     * Appends one row per document to layout1: a horizontal layout holding the image, then a
     * vertical layout holding the title. The tick calls it only once.
     */
    public void generarMoreApps() {
        LinearLayout ll2 = this.findViewById(R.id.layout1);
        for (int z = 0; z < tamaño; z++) {

            LinearLayout linearLayoutMore = new LinearLayout(this);
            linearLayoutMore.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout ll = new LinearLayout(this);
            ll.setOrientation(LinearLayout.VERTICAL);
            // A new view is assigned before loadImageFromUrl because that method loads into this
            // field.
            iv = new ImageView(this);
            loadImageFromUrl(imgs[z]);


            TextView textView = new TextView(this);
            textView.setText(nombres[z]);
            textView.setHeight(200);
            textView.setWidth(1000);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            textView.setTextSize(20);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(Color.parseColor("#000000"));


            iv.setPadding(30, 0, 30, 0);

            linearLayoutMore.addView(iv);
            ll.addView(textView);

            ll.setGravity(Gravity.CENTER);


            linearLayoutMore.setPadding(0, 30, 0, 30);

            linearLayoutMore.setBackgroundResource(R.drawable.border);

            // The view id is the index into uris
            linearLayoutMore.setId(z);

            linearLayoutMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row id is its index, so tapping the third row reads id 2 and opens
                    // uris[2].
                    n = v.getId();

                    Uri uri = Uri.parse(uris[n]);

                    // ACTION_VIEW lets the system choose which app opens the stored URI.
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);


                }
            });

            linearLayoutMore.addView(ll);


            ll2.addView(linearLayoutMore);


        }


    }

    private void loadImageFromUrl(String url) {
        // Picasso loads the image asynchronously and shows button_press if loading fails; both
        // callbacks do nothing.
        Picasso.with(this).load(url).error(R.drawable.button_press).into(iv, new com.squareup.picasso.Callback() {


            @Override
            public void onSuccess() {


            }

            @Override
            public void onError() {

            }
        });

    }


    //DRAWER MENU

    public void abrir(View view) {
        // Opens the drawer and shows the close button; cerrar and the tick undo both.
        drawer.openDrawer(GravityCompat.START);

        drawer.setVisibility(View.VISIBLE);
        btnCerrar.setVisibility(View.VISIBLE);

    }

    public void cerrar(View view) {
        // Does nothing when the drawer is already closed; otherwise closes it, hides it and the
        // close button, and shows the main content.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
            drawer.setVisibility(View.INVISIBLE);
            constraint.setVisibility(View.VISIBLE);
            btnCerrar.setVisibility(View.INVISIBLE);
        }
    }

    //Publicidad

    public void cargarAnuncio() {
        // No request is made while offline.
        if (conexion()) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void hilos() {


        // A new single-thread executor is made on each call: the first tick runs after 1 second,
        // then one every second. onStop shuts it down and onResume calls this again.
        scheduler2 = Executors.newSingleThreadScheduledExecutor();
        scheduler2.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // All view and field access is moved to the main thread, so ticks never run at the
                // same time as click handlers or lifecycle methods.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (tiempo == 2) {
                            // The drawer is hidden only when it is closed, so an open drawer is
                            // left alone.
                            if (!drawer.isDrawerOpen(GravityCompat.START)) {
                                drawer.closeDrawers();

                                btnCerrar.setVisibility(View.INVISIBLE);
                                drawer.setVisibility(View.INVISIBLE);
                                constraint.setVisibility(View.VISIBLE);
                            }
                            tiempo = 0;


                        }

                        if (mInterstitialAd.isLoaded() && mostrar) {
                            if (conexion()) {
                                // The loading dialog is dismissed in the same step, so this path
                                // shows at most one interstitial. Ads loaded later are not shown
                                // here.
                                if (pantallaCarga.getDialogo().isShowing()) {

                                    pantallaCarga.Ocultar(pantallaCarga.getDialogo());
                                    mInterstitialAd.show();
                                }

                            }
                        }

                        // Builds the list on the first tick after the query has filled the arrays.
                        if (uris != null && cargado == false) {

                            generarMoreApps();
                            cargado = true;
                        }

                        tiempo++;
                    }
                });
            }
        }, 1, 1, TimeUnit.SECONDS);

    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            GifDrawable coverImageGifDrawable = (GifDrawable) buttonGifImage1.getDrawable();
            coverImageGifDrawable.stop();

        }
    };


    /**
     * handler times the end of the GIF animation for reproducir; handler2 runs the 20-second
     * loading timeout.
     */
    Handler handler = new Handler();
    Handler handler2 = new Handler();

    /**
     * Releases the old player and creates a new one, so each press plays the song from the start.
     */
    public void reproducir() {

        mp.stop();
        mp.release();

        mp = MediaPlayer.create(this, R.raw.song);
        mp.start();


        GifDrawable coverImageGifDrawable = (GifDrawable) buttonGifImage1.getDrawable();
        coverImageGifDrawable.reset();
        coverImageGifDrawable.start();


        // Removes the stop scheduled by an earlier press, so it cannot cut short the animation
        // that has just restarted.
        handler.removeCallbacksAndMessages(null);

        // Stop the animation when the song ends
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                GifDrawable coverImageGifDrawable = (GifDrawable) buttonGifImage1.getDrawable();
                coverImageGifDrawable.stop();

            }
        }, mp.getDuration());
    }

    public void compartirApp(View view) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is a store link built from the idApp string.
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getString(R.string.idApp));
        sendIntent.setType("text/plain");

        startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

    @SuppressLint("SdCardPath")
    public void descargarCancion(View view){

        try {

            // A negative result is PERMISSION_DENIED, which is -1. In that case the request is
            // made and nothing is copied on this call.
            int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permission < 0) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            } else {

                InputStream in = getResources().openRawResource(R.raw.song);
                String nombreCancion = getString(R.string.nombreCancion) + ".mp3";

                File fl = new File(nombreCancion);
                if (!fl.exists()) {
                    try {
                        // Copies the raw song in 1024-byte chunks into the public Downloads folder
                        // under the name nombreCancion plus ".mp3".
                        FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), nombreCancion));

                        byte[] buff = new byte[1024];
                        int read = 0;
                        while ((read = in.read(buff, 0, buff.length)) != -1) {
                            out.write(buff, 0, read);
                        }
                        in.close();
                        out.close();

                        // Reached only after the whole copy succeeds; I/O errors are only logged
                        // and show no dialog.
                        crearDialogoDescarga();
                    } catch (FileNotFoundException e) {
                        Log.i("Test", "Setup::copyResources - " + e.getMessage());
                    } catch (IOException ei) {
                        Log.i("Test", "Setup::copyResources - " + ei.getMessage());
                    }

                }
            }
        } catch (Exception e) {
            System.err.println(e);
        }

    }

    public void pulsacionCancion(View view) {
        reproducir();

    }

    public boolean conexion() {
        // getNetworkInfo returns null on a device with no network of that type, which is why each
        // result is null-checked.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo mobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // && binds tighter than ||, so this reads as (mobile connected) or (wifi connected).
        return mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED ||
                wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED;
    }

    public void crearDialogo() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // The dialog cannot be dismissed by tapping outside it: the positive button restarts the
        // app through reset, and the negative button finishes this activity.
        builder.setTitle(R.string.eConexion1)
                .setMessage(R.string.eConexion2)
                .setIcon(R.drawable.button_up).setCancelable(false)
                .setPositiveButton(R.string.eConexion3,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {


                                reset();
                            }
                        })
                .setNegativeButton(R.string.eConexion4,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
        builder.create().show();
    }

    public void reset() {
        // Starts the package's launch intent again with FLAG_ACTIVITY_CLEAR_TOP, which runs the
        // whole startup sequence again, including a new query and a new loading dialog.
        Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mStartActivity);

    }


    public void crearDialogoDescarga() {

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(R.string.descarga1)
                .setMessage(R.string.descarga2)
                .setCancelable(false)
                .setIcon(R.drawable.button_up).setPositiveButton(R.string.descarga3,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // Only loads another interstitial; the tick shows one only while
                                // the loading dialog is up.
                                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                        });

        builder.create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();

        mostrar = false;
        // Stops the ticks; clearing mostrar above tells onResume to start a new scheduler.
        scheduler2.shutdown();
        mp.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mostrar = false;
        mp.stop();
        mp.release();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // mostrar is still true on the first resume after onCreate, so this does not start a
        // second scheduler then.
        if (!mostrar) {

            hilos();
            mostrar = true;

        }
        // The player is replaced on every resume, so returning to the screen never continues a
        // song that was playing before.
        mp.stop();
        mp.release();

        mp = MediaPlayer.create(this, R.raw.song);


    }


}
