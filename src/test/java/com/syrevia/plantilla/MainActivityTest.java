/*
 * Drives MainActivity under Robolectric through its main features: the loading dialog and ads at
 * launch, the offline error dialog, the app list read from the Firestore "Apps" collection, the
 * navigation drawer, song playback with its GIF, the song download, sharing, and exiting with
 * back. Each test calls launch(), which builds the activity from the launcher intent and stores
 * the controller that close() tears down after the test. Work that finishes later is reached by
 * idling the main looper: waitFor() handles results posted from other threads, and settle()
 * handles the drawer's animation.
 */
package com.syrevia.plantilla;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.syrevia.test.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import pl.droidsonroids.gif.GifDrawable;

/** Launches MainActivity as the app's host does, through the launcher intent, and runs each job from there. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Length in milliseconds given to every media source; the song test idles exactly this long so
     * the player reaches completion.
     */
    private static final int SONG_MS = 3000;

    /**
     * Robolectric's application, used for the package manager, the connectivity service and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch(); close() dereferences it, so every test must call launch() or the
     * teardown throws NullPointerException.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void tellHostAboutSong() {
        // Gives every data source the same 3000 ms duration and 0 ms preparation delay, so
        // ShadowMediaPlayer can prepare and play the song.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
    }

    @After
    public void close() {
        // The song test destroys the activity itself, so this check keeps close() from destroying
        // it a second time.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails if the manifest's launcher entry names any class other than MainActivity.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, postCreate, resume and makes the activity visible, as a real
        // launch would.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    /** Lets the ticker's posts reach the main looper until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s of real time: the sleep lets other threads post,
        // and idle() runs what they posted; the final assert fails the test if the condition still
        // does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Robolectric draws no frames: advance the drawer's slide by hand. */
    private static void settle(MainActivity activity) {
        // Runs delayed main-looper tasks for one second of Robolectric's clock; computeScroll then
        // steps the drawer's settle, which a real device does once per frame.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.drawer.computeScroll();
        shadowOf(getMainLooper()).idle();
    }

    private static String text(View view) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void launchShowsLoadingUntilInterstitialAndRequestsBanner() throws Exception {
        MainActivity activity = launch();
        assertTrue(ShadowDialog.getShownDialogs().contains(activity.pantallaCarga.getDialogo()));
        assertTrue(((AdView) activity.findViewById(R.id.adView)).isLoading());
        // The dialog is hidden from the ticker's thread, so plain idling is not enough and
        // waitFor() is needed.
        waitFor(() -> !activity.pantallaCarga.getDialogo().isShowing());

        // Stopping ends the ticker's thread; resuming starts one again
        ScheduledExecutorService ticker = ReflectionHelpers.getField(activity, "scheduler2");
        controller.pause().stop();
        assertTrue(ticker.isShutdown());
        controller.restart().start().resume();
        // Reads the field again; the earlier executor stays shut down, so this passes only if
        // resuming stores a new one.
        assertFalse(((ScheduledExecutorService) ReflectionHelpers.getField(activity, "scheduler2")).isShutdown());
    }

    @Test
    public void offlineShowsConnectionErrorWithRetryAndExit() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A Wi-Fi-only device, with its Wi-Fi down
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity activity = launch();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        // The alert's title view is looked up by the AppCompat layout id, not by android.R.
        assertEquals(activity.getString(R.string.eConexion1), text(error.findViewById(android.support.v7.appcompat.R.id.alertTitle)));
        assertEquals(activity.getString(R.string.eConexion2), text(error.findViewById(android.R.id.message)));
        assertEquals(activity.getString(R.string.eConexion3), text(error.getButton(DialogInterface.BUTTON_POSITIVE)));
        assertEquals(activity.getString(R.string.eConexion4), text(error.getButton(DialogInterface.BUTTON_NEGATIVE)));

        // The positive button (eConexion3) retries by starting MainActivity again.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent retry = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), retry.getComponent().getClassName());

        // The loading screen is still up: after 20 seconds it gives way to the error dialog
        assertTrue(activity.pantallaCarga.getDialogo().isShowing());
        // Twenty seconds of looper time pass; the loading dialog then closes and a second,
        // different error dialog appears.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertFalse(activity.pantallaCarga.getDialogo().isShowing());
        AlertDialog later = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(error, later);
        // The negative button (eConexion4) finishes the activity.
        later.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static Map<String, Object> app(String title, String uri) {
        Map<String, Object> document = new HashMap<>();
        document.put("titulo", title);
        document.put("uri", uri);
        // A drawable in the test package, so the row's image resolves locally.
        document.put("imagen", "android.resource://com.syrevia.test/drawable/button_up");
        return document;
    }

    @Test
    public void moreAppsListsTheAppsCollectionAndOpensTheTappedOne() throws Exception {
        // Documents are added before launch, so they are present when the activity reads the
        // collection.
        CollectionReference apps = FirebaseFirestore.getInstance().collection("Apps");
        apps.add(app("First app", "https://example.com/first"));
        apps.add(app("Second app", "https://example.com/second"));
        MainActivity activity = launch();
        LinearLayout list = activity.findViewById(R.id.layout1);
        // Rows appear asynchronously; exactly two are expected, one per document.
        waitFor(() -> list.getChildCount() == 2);
        String[] titles = {"First app", "Second app"};
        for (int i = 0; i < titles.length; i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Each row's child 1 is a group whose first child is the title; rows keep the order in
            // which the documents were added.
            assertEquals(titles[i], text(((ViewGroup) row.getChildAt(1)).getChildAt(0)));
        }
        // Tapping the second row opens its uri with ACTION_VIEW.
        list.getChildAt(1).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/second"), view.getData());
    }

    @Test
    public void drawerOpensClosesAndClosesOnNavigationItem() {
        MainActivity activity = launch();
        // abrir accepts a null view; it makes the drawer and the close button visible before the
        // slide begins.
        activity.abrir(null);
        assertEquals(View.VISIBLE, activity.drawer.getVisibility());
        assertEquals(View.VISIBLE, activity.btnCerrar.getVisibility());
        settle(activity);
        assertTrue(activity.drawer.isDrawerOpen(GravityCompat.START));

        activity.cerrar(null);
        settle(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        // After closing, both views are hidden again with INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, activity.drawer.getVisibility());
        assertEquals(View.INVISIBLE, activity.btnCerrar.getVisibility());

        activity.abrir(null);
        settle(activity);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Adds item id 1 so that there is a menu item to select; performIdentifierAction fires the
        // navigation listener.
        navigation.getMenu().add(0, 1, 0, "Item");
        navigation.getMenu().performIdentifierAction(1, 0);
        settle(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
    }

    @Test
    public void songPlaysWithTheGifUntilItEnds() {
        MainActivity activity = launch();
        GifDrawable gif = (GifDrawable) activity.buttonGifImage1.getDrawable();
        // Before any press, the GIF is not animating.
        assertFalse(gif.isRunning());
        MediaPlayer first = activity.mp;
        activity.pulsacionCancion(activity.ib);
        assertTrue(activity.mp.isPlaying());
        assertTrue(gif.isRunning());
        // Idling exactly SONG_MS lets the player complete, and completion stops the GIF.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(SONG_MS));
        assertFalse(gif.isRunning());

        // Each player that is replaced, and the last one at destroy, is released
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer played = activity.mp;
        // Pausing and resuming replaces the player and releases the one that played.
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        // The activity is destroyed here, and close() then skips its own teardown.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.mp).getState());
    }

    @Test
    public void downloadAsksPermissionThenCopiesSongToDownloads() throws Exception {
        MainActivity activity = launch();
        // Target is the public Downloads folder, named by the nombreCancion string plus ".mp3".
        File song = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                activity.getString(R.string.nombreCancion) + ".mp3");
        activity.descargarCancion(null);
        // Without the permission, the activity only asks for WRITE_EXTERNAL_STORAGE and writes
        // nothing.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertFalse(song.exists());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A folder in the song's place makes the write fail: no dialog says it was downloaded
        Dialog before = ShadowDialog.getLatestDialog();
        // A directory at the song's path makes opening it for writing fail; the unchanged latest
        // dialog shows that no success dialog appeared.
        assertTrue(song.mkdirs());
        activity.descargarCancion(null);
        assertSame(before, ShadowDialog.getLatestDialog());
        // The directory is removed so that the next download can create the file.
        assertTrue(song.delete());

        activity.descargarCancion(null);
        // The copy must match the raw song resource byte for byte, after which a dialog shows
        // descarga2.
        assertArrayEquals(activity.getResources().openRawResource(R.raw.song).readAllBytes(), Files.readAllBytes(song.toPath()));
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.descarga2), text(done.findViewById(android.R.id.message)));
    }

    @Test
    public void shareOffersTheStoreLink() {
        MainActivity activity = launch();
        // compartirApp wraps an ACTION_SEND in a chooser.
        activity.compartirApp(null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text is the Play Store URL built from the idApp string.
        assertEquals("https://play.google.com/store/apps/details?id=" + activity.getString(R.string.idApp),
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backClosesTheDrawerThenExitsOnlyOnASecondPress() throws Exception {
        MainActivity activity = launch();
        activity.abrir(null);
        settle(activity);
        // With the drawer open, back only closes it and does not finish the activity.
        activity.onBackPressed();
        settle(activity);
        assertFalse(activity.drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());

        Thread.sleep(2100); // the two presses are timed by the wall clock
        // After the wait, this press counts as a first press: it shows the toast and does not
        // exit.
        activity.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press straight after the first one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
