/*
 * Drives MainActivity against a local AirplayReceiver peer. Each test announces receivers through
 * the listeners the activity registered with the shadow NsdManager, taps list rows, and answers
 * the screen-capture request. It then checks the views, the RTSP methods the receiver recorded and
 * the packets it received. JUnit builds a new instance per test, so every test gets a freshly
 * set-up activity. The After method clicks stop before closing the receiver, and the helpers idle
 * and await pump the main looper for work posted by background threads.
 */
package com.lantemex.smartcast.ui;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lantemex.smartcast.R;
import com.lantemex.smartcast.airplay.AirplayClient;
import com.lantemex.smartcast.services.RecordListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import receiver.AirplayReceiver;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup() takes the activity through create, start and resume before the test body runs.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity activity = controller.get();
    private AirplayReceiver receiver;

    @After
    public void closeReceiver() throws Exception {
        // Stopping first lets an open session send its TEARDOWN while the receiver still answers.
        activity.findViewById(R.id.stop_mirroring).performClick();
        if (receiver != null)
            receiver.close();
    }

    /** Plays the network: found, then resolved to the receiver. */
    static NsdServiceInfo announce(Activity activity, String name, AirplayReceiver at) {
        // onServiceFound must run first: it makes MdnsClientService call resolveService, and only
        // then does getResolveListeners(found) return any listeners. The resolved entry points at
        // loopback and the receiver's RTSP port. The unresolved entry is returned for later use
        // with onServiceLost.
        var nsd = shadowOf(activity.getSystemService(NsdManager.class));
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_raop._tcp");
        nsd.getDiscoveryListeners("_raop._tcp").forEach(listener -> listener.onServiceFound(found));
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(at.rtsp.getLocalPort());
        nsd.getResolveListeners(found).forEach(listener -> listener.onServiceResolved(resolved));
        return found;
    }

    private NsdManager.DiscoveryListener discovery() {
        // The listener that MdnsClientService.start registered.
        return shadowOf(activity.getSystemService(NsdManager.class)).getDiscoveryListeners("_raop._tcp").get(0);
    }

    private ListView list() {
        return activity.findViewById(R.id.list_view);
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row from its current data,
        // independent of any drawn views.
        return list().getAdapter().getView(position, null, list());
    }

    private View tap(int position) {
        View row = row(position);
        list().performItemClick(row, position, position);
        return row;
    }

    /**
     * Creates the receiver the After method closes; with no grant held, the tap makes the activity
     * ask for screen capture.
     */
    private View prompt() throws Exception {
        receiver = new AirplayReceiver();
        announce(activity, "A1B2C3D4E5F6@Living Room", receiver);
        return tap(0);
    }

    /** As the system's prompt gives it. */
    private void grant() {
        // The mock binder answers queryLocalInterface with a mock IMediaProjection, so the
        // projection built from the extra needs no system service.
        IBinder binder = mock(IBinder.class);
        when(binder.queryLocalInterface(anyString())).thenReturn(mock(IMediaProjection.class));
        answer(Activity.RESULT_OK, new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder));
    }

    private void answer(int resultCode, Intent data) {
        // Replies to the latest request started for a result, using its own intent; fails when no
        // request is pending.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, resultCode, data);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier condition) throws Exception {
        // Up to 100 rounds of 100 ms sleep plus a looper idle, about 10 s, before the final
        // assert.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private boolean checked(int position) {
        return row(position).findViewById(R.id.current_casting).getVisibility() == View.VISIBLE;
    }

    private static Switch option(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void start() {
        assertTrue(visible(R.id.waiting_indic));
        assertFalse(visible(R.id.stop_mirroring));
        assertFalse(visible(R.id.cast_options));
        assertEquals(0, list().getCount());
        assertNotNull(discovery());
        // A wlan0 mock whose other methods keep Mockito defaults; mockStatic lasts only inside the
        // try block.
        NetworkInterface wlan0 = mock(NetworkInterface.class);
        when(wlan0.getName()).thenReturn("wlan0");
        try (var machine = mockStatic(NetworkInterface.class)) {
            machine.when(NetworkInterface::getNetworkInterfaces).thenReturn(Collections.enumeration(List.of(wlan0)));
            Robolectric.buildActivity(MainActivity.class).setup();  // no address, as on Android 11
        }
    }

    @Test
    public void discover() throws Exception {
        receiver = new AirplayReceiver();
        NsdServiceInfo living = announce(activity, "A1B2C3D4E5F6@Living Room", receiver);
        // Announced from another thread to cover listener calls that arrive off the main thread.
        NsdServiceInfo kitchen = CompletableFuture.supplyAsync(() -> announce(activity, "Kitchen", receiver)).get();
        list().layout(0, 0, 1, 1);  // before the UI thread runs
        idle();
        assertEquals("Living Room", ((TextView) row(0).findViewById(R.id.server_name)).getText().toString());
        assertEquals("Kitchen", ((TextView) row(1).findViewById(R.id.server_name)).getText().toString());
        assertFalse(visible(R.id.waiting_indic));
        // Lost events take the entries announce returned, which have no host.
        discovery().onServiceLost(living);
        discovery().onServiceLost(kitchen);
        assertEquals(0, list().getCount());
        assertTrue(visible(R.id.waiting_indic));
    }

    @Test
    public void castsScreenAndMic() throws Exception {
        // Every read yields a single byte 7, so each audio packet carries one PCM byte right after
        // the 12-byte RTP header.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                data[offset] = 7;
                return 1;
            }
        });
        option(activity, R.id.micAudioSwitch).setChecked(true);
        ImageView icon = prompt().findViewById(R.id.current_casting);
        assertEquals(R.drawable.ic_loading_indicator, shadowOf(icon.getDrawable()).getCreatedFromResId());
        Thread.sleep(200);
        assertEquals(0, icon.getRotation(), 0);  // turned on the UI thread only
        idle();
        assertNotEquals(0, icon.getRotation(), 0);
        grant();
        // SETUP must carry the colon-free MAC as a hex number, the brand and model as the name,
        // and the stream types 110 then 96.
        long deviceId = Long.parseLong(MainActivity.getLocalMacAddress(activity).replace(":", ""), 16);
        assertEquals(deviceId, ((Number) receiver.setup.get("deviceID")).longValue());
        assertEquals(Build.BRAND + " " + Build.MODEL, receiver.setup.get("name"));
        assertEquals("[{type=110}, {type=96}]", Arrays.toString((Object[]) receiver.setup.get("streams")));
        assertTrue(visible(R.id.stop_mirroring));
        assertTrue(checked(0));
        // Screen packets are stored as type, length, time, so p[0] == 2 marks a heartbeat.
        await(() -> receiver.screenPackets.stream().anyMatch(p -> p[0] == 2) && !receiver.audioPackets.isEmpty());
        assertEquals(7, receiver.audioPackets.get(0)[12]);
    }

    @Test
    public void cancelPromptsAgain() throws Exception {
        // A cancel shows the toast and sends nothing. The next tap prompts again, and the SETUP
        // the receiver refuses is still recorded. The last tap needs no new answer, so the grant
        // outlives the failed SETUP.
        prompt();
        answer(Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast());
        assertTrue(receiver.methods.isEmpty());
        tap(0);
        receiver.refuseSetup = true;
        grant();  // prompted again
        receiver.refuseSetup = false;
        tap(0);
        assertEquals(List.of("SETUP", "SETUP"), receiver.methods);
    }

    @Test
    public void stopMirroring() throws Exception {
        prompt();
        grant();
        activity.findViewById(R.id.stop_mirroring).performClick();
        // The stop button sends TEARDOWN and clears the stop button and the row mark.
        assertEquals(List.of("SETUP", "TEARDOWN"), receiver.methods);
        assertFalse(visible(R.id.stop_mirroring));
        assertFalse(checked(0));
    }

    @Test
    public void switchReceiver() throws Exception {
        prompt();
        grant();
        // Tapping a second receiver tears down the first session before SETUP on the new one.
        try (AirplayReceiver second = new AirplayReceiver()) {
            announce(activity, "B@Kitchen", second);
            tap(1);
            assertEquals(List.of("SETUP", "TEARDOWN"), receiver.methods);
            assertEquals(List.of("SETUP"), second.methods);
            assertTrue(checked(1));
            assertFalse(checked(0));
        }
    }

    @Test
    public void sessionEndsWhenReceiverGoes() throws Exception {
        prompt();
        grant();
        // Closing the screen connection makes a send fail and the client close. The UI then
        // reverts without any click, and a new tap sets up again without a prompt.
        receiver.dropScreen();
        await(() -> !visible(R.id.stop_mirroring));
        assertFalse(checked(0));
        tap(0);
        assertEquals(List.of("SETUP", "SETUP"), receiver.methods);
        assertTrue(checked(0));
    }

    @Test
    public void flipsOptions() {
        ImageView button = activity.findViewById(R.id.configBtn);
        // Each click swaps the icon at once; the views switch only after a second of looper time.
        for (int side : new int[]{R.drawable.settings_return, R.drawable.settings}) {
            button.performClick();
            assertEquals(side, shadowOf(button.getDrawable()).getCreatedFromResId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(side == R.drawable.settings_return, visible(R.id.cast_options));
            assertEquals(side == R.drawable.settings, visible(R.id.cast_mainui));
        }
    }

    @Test
    public void keepsOptions() {
        // Only the switches touched here appear in "SmartCast"; the TreeMap sorts the keys for a
        // stable string. The system-audio switch is clickable only when CapSystemAudio is true at
        // creation.
        var prefs = activity.getSharedPreferences("SmartCast", Activity.MODE_PRIVATE);
        assertFalse(option(activity, R.id.sysAudioSwitch).isClickable());
        option(activity, R.id.resolutionSwitch).setChecked(false);
        option(activity, R.id.highRateSwitch).setChecked(true);
        option(activity, R.id.micAudioSwitch).setChecked(true);
        assertEquals("{CapMicAudio=true, HighRate=true, ResolutionOptimize=false}", new java.util.TreeMap<>(prefs.getAll()).toString());
        prefs.edit().putBoolean("CapSystemAudio", true).commit();
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(option(again, R.id.resolutionSwitch).isChecked());
        assertTrue(option(again, R.id.highRateSwitch).isChecked());
        assertTrue(option(again, R.id.micAudioSwitch).isChecked());
        assertTrue(option(again, R.id.sysAudioSwitch).isClickable());
    }

    @Test
    public void castsInBackground() throws Exception {
        prompt();
        grant();
        var service = Robolectric.setupService(RecordListenerService.class);
        ComponentName name = new ComponentName(activity, RecordListenerService.class);
        var app = shadowOf(activity.getApplication());
        app.setComponentNameAndServiceForBindService(name, service.onBind(null));
        controller.pause().stop();
        Intent started = app.getNextStartedService();
        assertEquals(name, started.getComponent());
        assertEquals(activity.getString(R.string.casting_in_process), ShadowToast.getTextOfLatestToast());
        idle();
        controller.restart().resume();
        assertEquals(name, app.getNextStoppedService().getComponent());
        assertTrue(app.getBoundServiceConnections().isEmpty());
        controller.pause().stop();
        idle();
        controller.destroy();
        assertTrue(app.getBoundServiceConnections().isEmpty());
        service.onStartCommand(started, 0, 1);
        assertEquals(activity.getString(R.string.casting_in_process),
                shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
    }

    @Test
    public void grantSurvivesRecreate() throws Exception {
        prompt();
        grant();
        activity.findViewById(R.id.stop_mirroring).performClick();
        activity = controller.recreate().get();
        announce(activity, "A1B2C3D4E5F6@Living Room", receiver);
        tap(0);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(List.of("SETUP", "TEARDOWN", "SETUP"), receiver.methods);
    }

    @Test
    public void sessionRules() throws Exception {
        receiver = new AirplayReceiver();
        int port = receiver.rtsp.getLocalPort();
        var client = new AirplayClient();
        client.initAirplayClient("Phone", "0x0A0B");
        assertTrue(client.StartAirplayCast("127.0.0.1", port));
        assertTrue(client.SendVideoPacket(1, ByteBuffer.wrap(new byte[5]), 42));
        assertTrue(client.SendAudioPacket(new byte[4], 4));
        assertTrue(client.SendAudioPacket(new byte[4], 2));
        await(() -> receiver.screenPackets.size() == 1 && receiver.audioPackets.size() == 2);
        assertArrayEquals(new long[]{1, 5, 42}, receiver.screenPackets.get(0));
        var rtp = ByteBuffer.wrap(receiver.audioPackets.get(1));
        assertEquals(0x8060000100000002L, rtp.getLong());  // version, type 96, sequence 1, time 2 samples
        assertEquals(14, rtp.limit());
        client.StopAirplayCast();
        client.StopAirplayCast();
        assertEquals(List.of("SETUP", "TEARDOWN"), receiver.methods);
        receiver.close();
        assertFalse(client.StartAirplayCast("127.0.0.1", port));
    }
}
