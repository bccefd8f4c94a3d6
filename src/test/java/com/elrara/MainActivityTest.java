package com.elrara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends ServidorTest {

    @Test
    public void startsWithToolbarDrawerAndGrid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertNotNull((DrawerLayout) activity.findViewById(R.id.drawer_layout));
        final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.grid_items);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        esperar(() -> grid.getAdapter().getItemCount() == 6);
    }
}
