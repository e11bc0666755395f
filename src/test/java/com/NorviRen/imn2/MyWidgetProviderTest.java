package com.NorviRen.imn2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MyWidgetProviderTest {

    private HttpServer server;
    private Application context;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() throws Exception {
        server = WebServicesStandIn.start();
        // AsyncTasks are queued on Launcher's shared paused executor instead of running at once,
        // so a test decides when each download step runs, through runAll or settle.
        ShadowPausedAsyncTask.overrideExecutor(Launcher.TASKS);
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void showsTheWeatherForTheDefaultLocation() {
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        Launcher.settle();
        assertEquals("22 | San Pablo, Costa Rica, Heredia | icono_02", Launcher.shows(widgets.getViewFor(widgetId)));

        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // A location listener is registered while the widget is added, and one simulated fix
        // leaves none, so the widget stops listening after its first fix.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());
        shadowOf(locations).simulateLocation(new Location(LocationManager.NETWORK_PROVIDER));
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void aFailedDownloadAtAnyStageLeavesTheWidgetAsAdded() throws Exception {
        // Each pass runs 0, 1 or 2 rounds of queued tasks followed by the main looper before the
        // server stops, so the failure lands on a later request each time.
        for (int stagesDone = 0; stagesDone < 3; stagesDone++) {
            int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
            for (int stage = 0; stage < stagesDone; stage++) {
                Launcher.TASKS.runAll();
                shadowOf(Looper.getMainLooper()).idle();
            }
            // With the server stopped, the next request through the proxy fails.
            server.stop(0);
            Launcher.settle();
            assertEquals("Actualizar |  | icono_01", Launcher.shows(widgets.getViewFor(widgetId)));
            // Restarting picks a new port and resets the proxy properties, for the next pass and
            // for tearDown's stop.
            server = WebServicesStandIn.start();
        }
    }

    @Test
    public void tapRefreshesFromTheCurrentLocation() {
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        Launcher.settle();
        Launcher.moveTo(context, 9.99, -83.03);
        widgets.getViewFor(widgetId).findViewById(R.id.update).performClick();
        Launcher.settle();
        assertEquals("28 | Limón, Costa Rica | icono_07", Launcher.shows(widgets.getViewFor(widgetId)));
    }

    @Test
    public void withoutNetworkNoDownloadStartsAndTheTapStaysForLater() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        // Offline, adding the widget queues no download at all.
        assertFalse(Launcher.TASKS.hasQueuedTasks());
        View widget = widgets.getViewFor(widgetId);
        assertEquals("Actualizar", ((TextView) widget.findViewById(R.id.update)).getText().toString());

        widget.findViewById(R.id.update).performClick();
        // A tap without network sends an update broadcast addressed to the provider, carrying only
        // this widget's id.
        Intent sent = shadowOf(context).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, sent.getAction());
        assertEquals(new ComponentName(context, MyWidgetProvider.class), sent.getComponent());
        assertArrayEquals(new int[] {widgetId}, sent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // settle delivers that pending broadcast on the main looper, and with the network back it
        // runs the whole download.
        Launcher.settle();
        assertEquals("22 | San Pablo, Costa Rica, Heredia | icono_02", Launcher.shows(widgets.getViewFor(widgetId)));
    }

    @Test
    public void readItKeepsEveryPieceOfTheReply() throws Exception {
        MyWidgetProvider provider = new MyWidgetProvider();
        // SequenceInputStream returns at most one part per read, so readIt must keep reading until
        // the stream ends to get the whole line.
        SequenceInputStream reply = new SequenceInputStream(new ByteArrayInputStream("25|Sunny|c|".getBytes(StandardCharsets.UTF_8)),
                new ByteArrayInputStream("1002|San Jose, Costa Rica".getBytes(StandardCharsets.UTF_8)));
        assertEquals("25|Sunny|c|1002|San Jose, Costa Rica", provider.readIt(reply, 2000));
        // An empty stream gives an empty string.
        assertEquals("", provider.readIt(new ByteArrayInputStream(new byte[0]), 2000));
    }

    @Test
    public void placeNameAndIconRules() {
        String[][] cases = {
            {"9.93", "-84.08", "25 | San José, Costa Rica | icono_01"},
            {"10.6", "-85.4", "33 | Costa Rica, Guanacaste | icono_01"},
            {"10.47", "-84.64", "24 | La Fortuna, Costa Rica, Alajuela | icono_07"},
            {"9.86", "-83.91", "18 | Cartago, Costa Rica | icono_06"},
            {"9.97", "-84.83", "30 | Puntarenas, Costa Rica | icono_09"},
            {"12.13", "-86.25", "31 | Managua, Nicaragua | icono_01"},
        };
        for (String[] place : cases) {
            Launcher.moveTo(context, Double.parseDouble(place[0]), Double.parseDouble(place[1]));
            // A new widget gets a new provider; the host's manifest receiver keeps its selPro.
            int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
            Launcher.settle();
            assertEquals(place[2], Launcher.shows(widgets.getViewFor(widgetId)));
        }
    }

    @Test
    public void checknameCleansCostaRicaAddresses() {
        MyWidgetProvider provider = new MyWidgetProvider();
        // The number piece 5 is dropped and Heredia is found as the province, giving
        // Calle+Heredia+Costa+Rica+ with selPro Heredia.
        assertEquals("Calle+Heredia+Costa+Rica+", provider.checkname("Calle+5+Heredia+Costa+Rica", "Calle 5, Heredia, Costa Rica"));
        assertEquals("Heredia", provider.selPro);

        provider = new MyWidgetProvider();
        // Alajuela, found in the second argument, is appended after a double plus.
        assertEquals("La+Fortuna+Costa+Rica++Alajuela", provider.checkname("La+Fortuna+Costa+Rica", "<a>La Fortuna</a><a>Alajuela</a><a>Costa Rica</a>"));
        assertEquals("Alajuela", provider.selPro);

        provider = new MyWidgetProvider();
        // When no province is found, +San+Jose is appended after a double plus and selPro stays
        // empty.
        assertEquals("Ruta+Costa+Rica++San+Jose", provider.checkname("Ruta+32+Costa+Rica", "Ruta 32, Costa Rica"));
        assertEquals("", provider.selPro);

        // The provider from the previous case is reused, and an address outside Costa Rica comes
        // back unchanged.
        assertEquals("Managua+12+Nicaragua", provider.checkname("Managua+12+Nicaragua", "Managua 12, Nicaragua"));
        assertEquals("", provider.selPro);
    }
}
