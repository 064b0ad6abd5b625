/*
 * Follows one photo album from the list to the full-screen viewer. The albums module shows each
 * album's title, photo count and first image; tapping the first album opens PhotoAlbumActivity,
 * whose grid must hold two cells. Tapping the second cell opens PhotoDisplayerActivity on that
 * photo, and sharing after paging back to the first photo must carry the first photo's full-size
 * URL. Each screen is taken with openNext from the screen before, so the steps must run in this
 * order.
 */
package com.garredor.rainbow.gameconnection.gui.modules;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;

import com.garredor.rainbow.gameconnection.R;
import com.garredor.rainbow.gameconnection.gui.section.PhotoAlbumActivity;
import com.garredor.rainbow.gameconnection.gui.section.PhotoDisplayerActivity;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class PhotoAlbumsTest extends ModuleHarness {

    @Test
    public void albumsOpenTheirGridAndTheFullScreenViewer() throws Exception {
        PhotoAlbumListModuleActivity albums = openModule("Albums photo");
        waitForText(albums, "Coulisses");
        final ListView rows = (ListView) albums.findViewById(R.id.list_main_layout);
        View first = rows.getAdapter().getView(0, null, rows);
        // The count follows the number: "2 photos" here and "1 photo" in the next row.
        assertEquals("[Photos du jour, 2 photos]", texts(first).toString());
        assertEquals("[Coulisses, 1 photo]", texts(rows.getAdapter().getView(1, null, rows)).toString());
        // The row image is the album's first photo, p1.
        assertEquals(backOffice.baseUrl() + "/data/p1.png",
                imageUrl(first.findViewById(R.id.photoalbum_item_img)));

        rows.performItemClick(first, 0, 0);
        final PhotoAlbumActivity album = openNext(albums);
        final RecyclerView grid = (RecyclerView) album.findViewById(R.id.recycler_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Two cells, one for each photo in the first album.
                return grid.getChildCount() == 2;
            }
        });
        assertEquals(backOffice.baseUrl() + "/data/p2.png", imageUrl(grid.getChildAt(1)));
        grid.getChildAt(1).performClick();

        PhotoDisplayerActivity viewer = openNext(album);
        ViewPager pager = (ViewPager) viewer.findViewById(R.id.photo_gallery);
        // The viewer opens on the tapped cell, index 1.
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        viewer.shareButtonClicked(null);
        // The started intent carries the share intent in EXTRA_INTENT, as a chooser does.
        Intent share = nextStarted(viewer).getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share);
        // The share uses the current page, photo 0, not the one tapped; the expected text ends
        // with a space after the URL.
        assertEquals(backOffice.baseUrl() + "/data/p1_full.png ", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Rainbow", share.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
