/*
 * Tests the digital paper, the TV feed and the voices screen under Robolectric against the backend
 * example data. The paper tests cover the editions tabs, a page grid, full-screen pages, a screen
 * closed before its answer, and an unreachable editions host, which is simulated by swapping the
 * JVM-wide ProxySelector and restoring it afterwards. The TV and voices tests build list rows
 * through their adapters. The voices test checks that a row reused for another item keeps that
 * item's audio after a late answer.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Cache;
import com.norvevia.laterceracom.Activities.DigitalPaperView;
import com.norvevia.laterceracom.Activities.FullscreenPaperPageView;
import com.norvevia.laterceracom.Activities.TVView;
import com.norvevia.laterceracom.Activities.Voces;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Digital paper, TV, voices. */
@RunWith(RobolectricTestRunner.class)
public class NewsMediaTest extends NewsBase {

    @Test
    public void paperTabsPageGridAndFullScreenPage() throws Exception {
        // Closed before its editions arrive, then opened again: only the open screen gets tabs.
        ActivityController<DigitalPaperView> closed = Robolectric.buildActivity(DigitalPaperView.class, new Intent()).create();
        closed.destroy();
        final DigitalPaperView paper = launch(DigitalPaperView.class, new Intent());
        waitFor("editions", () -> ((ViewPager) paper.findViewById(R.id.viewpager)).getAdapter() != null);
        // The destroyed screen's pager never gets an adapter, so the late answer is applied only
        // to the open screen.
        assertNull(((ViewPager) closed.get().findViewById(R.id.viewpager)).getAdapter());
        assertEquals(10, ((TabLayout) paper.findViewById(R.id.tabs)).getTabCount());

        ViewPager pager = (ViewPager) paper.findViewById(R.id.viewpager);
        View edition = ((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
        GridView grid = (GridView) edition.findViewById(R.id.gridView);
        assertEquals(58, grid.getAdapter().getCount());
        // Grid items are page image address strings, here the first of the 58 pages of edition 0.
        assertEquals("http://editions.example/lt/20240614/jpg/07/004.jpg", grid.getAdapter().getItem(0));
        // Expanded inside its ScrollView: as tall as its 20 rows of pages.
        assertTrue(grid.getLayoutParams().height > 19 * grid.getChildAt(0).getHeight());

        // A grid click starts a page screen whose url extra is read from the started intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("http://editions.example/lt/20240614/jpg/04/004.jpg", next(paper).getStringExtra("url"));
        edition.findViewById(R.id.paper_cover).performClick();
        Intent page = next(paper);
        assertEquals("http://editions.example/lt/20240614/jpg/04/001.jpg", page.getStringExtra("url"));

        // The cover's intent is launched unchanged, and the wait lasts until the page image has a
        // drawable.
        FullscreenPaperPageView full = launch(FullscreenPaperPageView.class, page);
        final ImageView image = (ImageView) full.findViewById(R.id.paper_page);
        waitFor("page image", () -> image.getDrawable() != null);
    }

    @Test
    public void paperWithoutEditionsSaysSoAndGoesBack() throws Exception {
        // The default selector is kept so the finally block can put it back; ProxySelector is
        // global to the JVM and would otherwise leak into later tests.
        ProxySelector direct = ProxySelector.getDefault();
        // The editions host cannot be reached.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Only the editions host is sent to a local proxy address, so every other host
                // still connects directly.
                return Collections.singletonList(uri.getHost().equals("editions.example")
                        ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)) : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            final DigitalPaperView paper = launch(DigitalPaperView.class, new Intent());
            // The wait lasts until the latest dialog is an AlertDialog, the error prompt shown
            // when editions cannot be loaded.
            waitFor("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            waitFor("back", paper::isFinishing);
        } finally {
            ProxySelector.setDefault(direct);
        }
    }

    @Test
    public void tvListsVideoRows() throws Exception {
        TVView tv = launch(TVView.class, new Intent());
        final ListView list = (ListView) tv.findViewById(R.id.list);
        // The TV feed has three items, so the wait lasts until the adapter holds all of them.
        waitFor("TV feed", () -> list.getAdapter().getCount() == 3);
        JSONObject first = feedItem("newsportal-tv", 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(first.getJSONObject("contenido").getString("titulo"), ((TextView) row.findViewById(R.id.title)).getText().toString());
        WebView video = (WebView) row.findViewById(R.id.feedVideo);
        // A video row shows its WebView, hides the image slot and loads the item's permalink.
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.feedImage1).getVisibility());
        assertEquals(first.getJSONObject("contenido").getString("permalink"), shadowOf(video).getLastLoadedUrl());
    }

    @Test
    public void voicesPlayTheSpeechServiceAudio() throws Exception {
        Voces voces = launch(Voces.class, new Intent());
        final ListView list = (ListView) voces.findViewById(R.id.list);
        // Three opinion posts; the quote is left out.
        waitFor("opinion feed", () -> list.getAdapter().getCount() == 3);
        // Row 1 is built fresh; its progress bar hides once its audio lookup has answered.
        final View row = list.getAdapter().getView(1, null, list);
        final WebView audio = (WebView) row.findViewById(R.id.feedVideo);
        waitFor("audio address", () -> row.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // The WebView's loaded HTML holds the audio address from the lookup answer.
        assertTrue(shadowOf(audio).getLastLoadData().data.contains("http://api.lectios.com/audio/111.mp3"));

        // A row reused for an item whose lookup is cached, before its first lookup answers, keeps
        // the new item's audio.
        Cache.Entry cached = new Cache.Entry();
        // The cached answer for item 1's lookup holds the same audio address checked above.
        cached.data = "[{\"articleData\":[{\"audioUrl\":\"http://api.lectios.com/audio/111.mp3\"}]}]".getBytes("UTF-8");
        cached.responseHeaders = Collections.emptyMap();
        AppController.getInstance().getRequestQueue().getCache().put("http://api.lectios.com/?a=url&idCode=YOUR_LECTIOS_ID_CODE&url="
                + Uri.encode(feedItem("opinion", 1).getJSONObject("contenido").getString("permalink")), cached);
        // Row view 0 starts item 0's lookup and is at once reused for item 1, whose answer comes
        // from the cache.
        View reused = list.getAdapter().getView(0, null, list);
        list.getAdapter().getView(1, reused, list);
        // A fresh row for item 0 is waited on so item 0's lookup has surely answered before the
        // reused row is checked.
        final View fresh = list.getAdapter().getView(0, null, list);
        waitFor("first row's audio", () -> fresh.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        // The reused row still holds item 1's audio, so item 0's late answer did not overwrite it.
        assertTrue(shadowOf((WebView) reused.findViewById(R.id.feedVideo)).getLastLoadData().data.contains("audio/111.mp3"));
    }
}
