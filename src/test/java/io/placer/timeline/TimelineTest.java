/*
 * Runs the SDK's Timeline calls under Robolectric against a local PlacerServer loaded from
 * stubs/server/data.json. Each test gets a new server on a free port. The application context is
 * wrapped so that placer.properties points the SDK at that port. Stored data is then cleared, the
 * config is read and the Volley queue is started. Tests that need a signed-in user call logIn
 * first, which stores an access token for the Timeline calls that follow.
 */
package io.placer.timeline;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.talsanix.client.PersistentData;
import com.talsanix.client.PlatformUtils;
import com.talsanix.client.comm.CreateUserRequest;
import com.talsanix.client.comm.CreateUserResponse;
import com.talsanix.client.comm.NetworkRequestQueueContainer;
import com.talsanix.client.comm.PlacerObjectRequest;
import com.talsanix.client.entities.Event;
import com.talsanix.client.entities.Place;
import com.talsanix.client.entities.VenueInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import server.PlacerServer;
import server.ServerTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /**
     * A new server is started for each test and holds its users, tokens and place updates only in
     * memory, so a rename in one test is not seen by another.
     */
    private PlacerServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the JDK pick a free port; getPort then reports the real one, which goes into
        // the properties text.
        server = PlacerServer.start(0, "stubs/server/data.json");
        // the server address comes from placer.properties, as the SDK reads it
        context = ServerTestSupport.withPlacerProperties(RuntimeEnvironment.getApplication(),
                "server_base_url=http://127.0.0.1:" + server.getPort() + "\n");
        PersistentData.clearAllTrayData(context);
        PlatformUtils.readPlacerConfigFromFile(context);
        NetworkRequestQueueContainer.startNetworkRequestQueue(context);
    }

    @After
    public void tearDown() {
        // Stopping with a delay of 0 closes the server at once, so the next test's server starts
        // clean.
        server.stop();
    }

    /** Creates a user at the server with the SDK's own request and stores its token. */
    private void logIn() throws Exception {
        // The future serves as both the success and the error listener, so get returns the
        // response, throws on an error reply, and times out after 30 seconds.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        String url = PersistentData.getApiServerBaseUrl(context) + "/2/users/create";
        NetworkRequestQueueContainer.add(new PlacerObjectRequest(Request.Method.POST, url,
                new CreateUserRequest("test-device", "lifestats-app-key", new JSONObject()).toJSON(), future, future));
        // The server creates a user only for an app key listed under apps in its data file and
        // replies 409 to a second create for the same device under that key. Each test has a fresh
        // server, so the create does not clash.
        PersistentData.setAccessToken(context, new CreateUserResponse(future.get(30, SECONDS)).getAccessToken());
    }

    /**
     * Noon local time on the given day of the month. The server compares only the date part, so a
     * zone shift of a few hours keeps the same day.
     */
    private static Date day(int dayOfMarch2024) {
        return new GregorianCalendar(2024, Calendar.MARCH, dayOfMarch2024, 12, 0).getTime();
    }

    @Test
    public void withoutATokenCallsGiveNullAndLogWhy() {
        // No logIn here, so no token is stored and the call gives null rather than throwing.
        assertNull(Timeline.getPlaces(context, day(1), day(31)));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The or-assignment keeps the flag set once any log message holds the text.
            logged |= item.msg.contains("getPlaces: remote user is still pending");
        }
        assertTrue(logged);
    }

    @Test
    public void callsReturnTheServersItemsForTheDatesAndPlace() throws Exception {
        logIn();

        List<String> ids = new ArrayList<>();
        for (Place place : Timeline.getPlaces(context, day(5), day(6))) {
            ids.add(place.getId());
        }
        // the gym is inactive, the cafe is visited later
        assertEquals(List.of("place-home", "place-work"), ids);

        ids.clear();
        for (Event event : Timeline.getEvents(context, day(5), day(5))) {
            ids.add(event.id);
        }
        // The server keeps the data file's order when filtering, so the expected ids are listed in
        // that order.
        assertEquals(List.of("event-3", "event-4", "event-5"), ids);

        ids.clear();
        // The server keeps only events whose place_id equals the requested place.
        for (Event event : Timeline.getEventsForPlace(context, "place-work", day(1), day(31))) {
            ids.add(event.id);
        }
        assertEquals(List.of("event-2", "event-4"), ids);

        ids.clear();
        // The server returns the venues whose place_id matches, in the data file's order.
        for (VenueInfo venue : Timeline.getAlternativeVenues(context, "place-work")) {
            ids.add(venue.venue_info.name);
        }
        assertEquals(List.of("Flatiron Offices", "Madison Diner"), ids);
    }

    @Test
    public void sendPlaceUpdateChangesThePlaceOnTheServer() throws Exception {
        logIn();
        // Index 1 relies on the server listing the work place second for this day.
        Place work = Timeline.getPlaces(context, day(5), day(5)).get(1);
        work.setName("New office");

        // The server copies only the client-editable fields from the posted place, and the name is
        // one of them.
        assertTrue(Timeline.sendPlaceUpdate(context, work));

        // the update is queued ahead of this read
        assertEquals("New office", Timeline.getPlaces(context, day(5), day(5)).get(1).getName());
    }

    @Test
    public void aPlaceParsedWithoutOptionalValuesIsSentWhole() throws Exception {
        // no accuracy and no visit times, as a server may leave them out
        Place place = new Place(new JSONObject("{\"id\":\"place-home\",\"tags\":[\"night\"],\"statistics\":{\"visit_count\":3}}"));
        // With the venue info cleared, setting the longitude alone must still put a venue_info
        // with a geolocation into the JSON.
        place.clearVenueInfo();
        place.setVenueLon(-74.006);

        JSONObject sent = place.toJSON();
        assertEquals("night", sent.getJSONArray("tags").getString(0));
        assertEquals(3, sent.getJSONObject("statistics").getInt("visit_count"));
        // A small delta is needed because assertEquals on doubles takes a tolerance.
        assertEquals(-74.006, sent.getJSONObject("venue_info").getJSONObject("geolocation").getDouble("long"), 1e-9);
    }
}
