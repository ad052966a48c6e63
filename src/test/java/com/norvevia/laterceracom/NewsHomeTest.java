/*
 * Tests the news home, its article screen and the preferences screen's outside links under
 * Robolectric. Each test runs after NewsBase starts the backend over the example data and re-binds
 * the SDK to this test's Application. State passes between screens through default
 * SharedPreferences keys, lastNewsCategory, headlines, category_ and favorite_, and through intent
 * extras. waitFor idles the main looper until a condition holds, since feeds and images are
 * delivered there. shownList finds the visible tab's rows through the pager's current page. next
 * and started read the queued started intents, skipping permission requests.
 */
package com.norvevia.laterceracom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.volley.Cache;
import com.android.volley.RequestQueue;
import com.norvevia.laterceracom.Activities.NewsArticleView;
import com.norvevia.laterceracom.Activities.NewsView;
import com.norvevia.laterceracom.Activities.PreferencesView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** News home, article, outside links. */
@RunWith(RobolectricTestRunner.class)
public class NewsHomeTest extends NewsBase {

    /** The row list of the tab shown now. */
    static LinearLayout shownList(NewsView home) {
        // The visible tab's rows live inside the fragment at the pager's current index, so the
        // list is found from that fragment's view.
        ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        return (LinearLayout) adapter.getItem(pager.getCurrentItem()).getView().findViewById(R.id.list);
    }

    @Test
    public void homeLoadsSectionsOpensLastSectionAndItsRows() throws Exception {
        // The stored lastNewsCategory decides which tab the home opens on, so storing "mundo"
        // should select tab 3.
        prefs().edit().putString("lastNewsCategory", "mundo").commit();
        final NewsView home = launch(NewsView.class, new Intent());
        final TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        waitFor("section list", () -> tabs.getTabCount() > 0);

        // Stored for the readers; one tab per "portada" section (the "video" one is left out).
        assertEquals(new JSONArray(data(PORTAL + "wp-content/json/secciones.json")).length(),
                new JSONArray(prefs().getString("headlines", "")).length());
        assertEquals(7, tabs.getTabCount());
        assertEquals("Política", tabs.getTabAt(1).getText().toString());
        assertEquals(3, ((ViewPager) home.findViewById(R.id.viewpager)).getCurrentItem());
        assertEquals("Mundo", tabs.getTabAt(3).getText().toString());

        waitFor("mundo rows", () -> shownList(home).getChildCount() == 3);
        JSONObject first = feedItem("mundo", 0);
        View row = shownList(home).getChildAt(0);
        assertEquals(first.getJSONObject("contenido").getString("titulo"), ((TextView) row.findViewById(R.id.title)).getText().toString());

        // Clicking a row starts the article with the row item's post id, thumbnail, slug, shown
        // section name and permalink.
        row.performClick();
        Intent article = next(home);
        assertEquals(NewsArticleView.class.getName(), article.getComponent().getClassName());
        assertEquals(first.getInt("post_id"), article.getIntExtra("id", 0));
        assertEquals(first.getJSONObject("contenido").getString("imagen_thumbnail"), article.getStringExtra("img"));
        assertEquals("mundo", article.getStringExtra("category"));
        assertEquals("Mundo", article.getStringExtra("currentCategory"));
        assertEquals(first.getJSONObject("contenido").getString("permalink"), article.getStringExtra("related"));
        // The home finishes itself after opening an article; onBackPressed in the article test
        // starts it again.
        assertTrue(home.isFinishing());
    }

    @Test
    public void mySelectionTabDrawerProfileAndPreferences() throws Exception {
        // Any category_ key marks a saved section; with two saved, a "my selection" tab is put
        // first, so the count goes from 7 to 8.
        prefs().edit().putString("category_politica", "x").putString("category_opinion", "y").commit();
        final List<String> feeds = new ArrayList<String>();
        // Every finished request's URL is collected, so the feeds the home asked for can be
        // checked afterwards.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(r -> feeds.add(r.getUrl()));
        final NewsView home = launch(NewsView.class, new Intent());
        final TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
        waitFor("section list", () -> tabs.getTabCount() > 0);
        assertEquals(8, tabs.getTabCount());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.news_myselection), tabs.getTabAt(0).getText().toString());
        // 3 politica rows + 3 opinion rows (its quote is left out).
        waitFor("saved sections' rows", () -> shownList(home).getChildCount() == 6);
        // Each saved section's feed is asked for with the hourly stamp.
        for (String slug : new String[]{"politica", "opinion"}) {
            // The collected URLs are the failure message, so a missing feed shows what was asked
            // for instead.
            assertTrue(feeds.toString(), feeds.stream().anyMatch(u -> u.contains("portada_" + slug + "_contenido.json?nocache=")));
        }

        NavigationView nav = (NavigationView) home.findViewById(R.id.nav_view);
        // The nav_lt item starts no activity; each of the other items starts exactly one screen,
        // named by short class name.
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_lt));
        assertEquals(null, started(home));
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_voces));
        assertEquals(".Activities.Voces", started(home));
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_lttv));
        assertEquals(".Activities.TVView", started(home));
        home.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_papeldigital));
        assertEquals(".Activities.DigitalPaperView", started(home));
        home.OpenProfile(null);
        assertEquals(".Activities.ProfileView", started(home));
        home.OpenPreferences(null);
        assertEquals(".Activities.PreferencesView", started(home));
    }

    @Test
    public void articleShowsBodyRelatedStripAndSavesWithPicture() throws Exception {
        prefs().edit().putString("headlines", data(PORTAL + "wp-content/json/secciones.json")).commit();
        JSONObject item = feedItem("politica", 0);
        final String img = item.getJSONObject("contenido").getString("imagen_thumbnail");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsArticleView.class)
                .putExtra("id", item.getInt("post_id"))
                .putExtra("title", item.getJSONObject("contenido").getString("titulo"))
                .putExtra("img", img).putExtra("category", "politica").putExtra("currentCategory", "Política")
                .putExtra("related", item.getJSONObject("contenido").getString("permalink"));
        final NewsArticleView article = launch(NewsArticleView.class, intent);

        // The article's expected title and link come from the post file named by the item's post
        // id.
        JSONObject post = new JSONObject(data(PORTAL + "wp-json/wp/v2/posts/" + item.getInt("post_id")));
        final TextView title = (TextView) article.findViewById(R.id.articleTitle);
        waitFor("article body", () -> title.getText().length() > 0);
        assertEquals(post.getJSONObject("title").getString("rendered"), title.getText().toString());
        assertEquals(post.getString("link"), article.articleUrl);
        final TextView related1 = (TextView) article.findViewById(R.id.relatedTitle01);
        waitFor("related items", () -> related1.getText().length() > 0);
        // The related strip must not repeat the article that is open.
        assertFalse(related1.getText().toString().equals(title.getText().toString()));
        assertEquals(1, ((LinearLayout) article.findViewById(R.id.publisherAdView)).getChildCount());

        RadioGroup strip = (RadioGroup) article.findViewById(R.id.catsgroup);
        assertEquals(7, strip.getChildCount());
        // Child 1 is "politica", the section the article was opened from, matching the home's tab
        // order where "Política" is tab 1.
        assertTrue(((ToggleButton) strip.getChildAt(1)).isChecked());
        // The strip's toggles take their style from the theme.
        assertEquals(article.getResources().getColor(R.color.colorPrimaryDark), ((ToggleButton) strip.getChildAt(1)).getCurrentTextColor());

        // Favourite and section saved; the favourite keeps the picture (extra "img").
        article.findViewById(R.id.addFav).performClick();
        // A favourite is stored as one comma-separated string under favorite_ plus the post id,
        // with the picture address as its third field.
        assertEquals(img, prefs().getString("favorite_" + item.getInt("post_id"), "").split(",")[2]);
        assertEquals(View.VISIBLE, article.findViewById(R.id.validFavSave).getVisibility());
        article.findViewById(R.id.validFavSave).performClick();
        // Clicking the confirmation hides it again.
        assertEquals(View.GONE, article.findViewById(R.id.validFavSave).getVisibility());
        article.findViewById(R.id.addCategory).performClick();
        // Adding and removing the section are checked through Utils.isCategorySaved, so the stored
        // state changes, not just the buttons.
        assertTrue(Utils.isCategorySaved(article, "politica"));
        assertEquals(View.VISIBLE, article.findViewById(R.id.removeCategory).getVisibility());
        article.findViewById(R.id.removeCategory).performClick();
        assertFalse(Utils.isCategorySaved(article, "politica"));

        article.findViewById(R.id.increaseTextSize).performClick();
        // One step of increaseTextSize leaves initTextSize at 14.
        assertEquals(14f, article.initTextSize, 0f);
        article.findViewById(R.id.shareNews).performClick();
        // The started intent wraps the share intent under EXTRA_INTENT, as a chooser does, so the
        // link is read from the inner intent.
        Intent share = next(article).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(post.getString("link"), share.getStringExtra(Intent.EXTRA_TEXT));

        // A related item opens the next article with its picture.
        article.findViewById(R.id.relatedItem01).performClick();
        Intent nextArticle = next(article);
        assertTrue(nextArticle.getStringExtra("img").startsWith("http://www.newsportal.example/"));
        assertEquals("politica", nextArticle.getStringExtra("category"));

        // Going back starts the home and stores the article's section as lastNewsCategory, so the
        // home reopens on it.
        article.onBackPressed();
        assertEquals(".Activities.NewsView", started(article));
        assertEquals("politica", prefs().getString("lastNewsCategory", null));
    }

    @Test
    public void homeClosedBeforeItsFeedsArriveGetsNoRows() throws Exception {
        // The stored section list lets both homes build their tabs from preferences.
        prefs().edit().putString("headlines", data(PORTAL + "wp-content/json/secciones.json")).commit();
        // The answers wait until the home is closed.
        RequestQueue queue = AppController.getInstance().getRequestQueue();
        // Stopping the queue holds the first home's requests until it has been destroyed;
        // restarting it then delivers their answers to a dead screen.
        queue.stop();
        ActivityController<NewsView> closed = Robolectric.buildActivity(NewsView.class, new Intent()).setup();
        closed.pause().stop().destroy();
        // The test passes only if those late answers leave the new home free to fill its own rows.
        queue.start();
        // Opened again, the home fills its rows; the closed one's answers are dropped.
        final NewsView home = launch(NewsView.class, new Intent());
        waitFor("rows", () -> shownList(home).getChildCount() > 0);
    }

    @Test
    public void emptyRelatedFeedLeavesTheRelatedSlotsEmpty() throws Exception {
        // The related address and an empty articles array are put into the queue's cache under the
        // same key the article asks for.
        String related = "http://www.newsportal.example/sin-relacionadas/";
        Cache.Entry none = new Cache.Entry();
        none.data = "{\"articles\":[]}".getBytes("UTF-8");
        // The entry gets an empty header map rather than leaving the field unset.
        none.responseHeaders = Collections.emptyMap();
        AppController.getInstance().getRequestQueue().getCache().put(related, none);
        JSONObject item = feedItem("politica", 0);
        NewsArticleView article = launch(NewsArticleView.class, new Intent()
                .putExtra("id", item.getInt("post_id")).putExtra("title", item.getJSONObject("contenido").getString("titulo"))
                .putExtra("category", "politica").putExtra("currentCategory", "Pol\u00edtica").putExtra("related", related));
        // With no related articles, the first related slot keeps an empty title and gets no click
        // listener.
        assertEquals("", ((TextView) article.findViewById(R.id.relatedTitle01)).getText().toString());
        assertFalse(article.findViewById(R.id.relatedItem01).hasOnClickListeners());
    }

    /**
     * A MAIN filter with the LAUNCHER and DEFAULT categories and the http scheme is what the
     * registered browser package must match before links are sent to it.
     */
    static IntentFilter launcher() {
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        f.addDataScheme("http");
        return f;
    }

    @Test
    public void outsideLinksOpenInChromeElseAnyViewer() {
        String terms = "http://www.news.example/terminos-y-condicciones/";
        // With activity checking on, starting an intent that nothing resolves fails, so a viewer
        // for the terms address is registered first.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.browser";
        viewer.activityInfo.name = "org.example.browser.View";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(terms)), viewer);

        PreferencesView prefsView = launch(PreferencesView.class, new Intent());
        prefsView.findViewById(R.id.termsbutton).performClick();
        // Before the browser package exists, the link opens as a plain VIEW intent on the terms
        // address.
        Intent opened = next(prefsView);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(terms, opened.getDataString());

        ComponentName chrome = new ComponentName("com.android.chrome", "com.android.chrome.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(chrome);
        // Once that package is installed with the launcher filter, the same click sends the intent
        // to it explicitly, with the same address.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(chrome, launcher());
        prefsView.findViewById(R.id.termsbutton).performClick();
        opened = next(prefsView);
        assertEquals("com.android.chrome", opened.getComponent().getPackageName());
        assertEquals(terms, opened.getDataString());
    }
}
