package com.NorviRen.imn2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The start: does the launcher's part under Robolectric, the host. It adds the widget, lets it fetch
 * the weather from the stand-in, prints what it shows, taps the temperature and prints it again.
 * Options: -Dlocation=LAT,LON, the device's last known network location (none by default), and
 * -Dnetwork=none, no network while the widget is added (it comes back before the tap).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    /**
     * Static so MyWidgetProviderTest can share it; AsyncTasks wait here until runAll, so a test
     * decides when each download runs.
     */
    static final PausedExecutorService TASKS = new PausedExecutorService();

    @Test
    public void start() throws Exception {
        // Started first because it sets the JVM's HTTP proxy, which every request from the widget
        // must see.
        HttpServer server = WebServicesStandIn.start();
        // Must come before createWidget, or the widget's first tasks would not land in TASKS.
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
        Application context = RuntimeEnvironment.getApplication();
        String location = System.getProperty("location", "");
        if (!location.isEmpty()) {
            // Without a comma, latlon[1] throws ArrayIndexOutOfBoundsException; spaces around the
            // numbers pass, as parseDouble trims them.
            String[] latlon = location.split(",");
            moveTo(context, Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]));
        }
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the same NetworkInfo can be put back before the tap.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        boolean offline = "none".equals(System.getProperty("network"));
        if (offline) {
            shadowOf(connectivity).setActiveNetworkInfo(null);
        }
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        settle();
        System.out.println("added:  " + shows(widgets.getViewFor(widgetId)));
        if (offline) {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            System.out.println("the network is back");
        }
        widgets.getViewFor(widgetId).findViewById(R.id.update).performClick();
        settle();
        System.out.println("tapped: " + shows(widgets.getViewFor(widgetId)));
        server.stop(0);
    }

    static void moveTo(Context context, double lat, double lon) {
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
    }

    /** Runs the main looper and every AsyncTask that it starts until none is left. */
    static void settle() {
        // Idle first so that work posted to the main thread queues its tasks. A finished task
        // posts its result back, which may start the next download, so the loop ends only after a
        // pass that ran no task.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (TASKS.runAll() > 0);
    }

    /** The temperature, the place and the icon's resource name, as the widget shows them. */
    static String shows(View widget) {
        ImageView icon = widget.findViewById(R.id.imageView1);
        // Joined with " | ", the form the tests compare against; an empty text still keeps its
        // separators, as in "Actualizar |  | icono_01".
        return ((TextView) widget.findViewById(R.id.update)).getText() + " | "
                + ((TextView) widget.findViewById(R.id.update2)).getText() + " | "
                + widget.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
