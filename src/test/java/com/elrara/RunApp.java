package com.elrara;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (not part of the test run): `mvn -B test -Dtest=RunApp`. Starts the stand-in server,
 * launches MainActivity under Robolectric, waits for the grid and its photos, prints what the screen
 * shows and writes a picture of the window to target/app.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp extends ServidorTest {

    @Test
    public void run() throws Exception {
        // setup() only shows the activity; the grid and header are filled later by worker threads,
        // so the first wait needs both.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        final RecyclerView grid = (RecyclerView) a.findViewById(R.id.grid_items);
        esperar(() -> grid.getAdapter().getItemCount() > 0 && a.info_search.getText().length() > 0);
        // the photos come from the stand-in through Picasso
        esperar(() -> {
            // Picasso posts its results with a delay on the main looper clock, so each round moves
            // that clock 50 ms; idle() alone would not.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (((ImageView) grid.getChildAt(i).findViewById(R.id.image)).getDrawable() == null) {
                    return false;
                }
            }
            // A grid with no children would pass the loop, so at least one row is required.
            return grid.getChildCount() > 0;
        });
        System.out.println("Cabecera: " + a.info_search.getText());
        System.out.println("Productos en el grid:");
        for (ProductoVo p : IConstants.listado_items_disponibles) {
            System.out.println("  " + p.getIdItem() + "  " + p.getRfItem() + "  (" + p.getPtimagen() + ")");
        }
        View ventana = a.getWindow().getDecorView();
        // The qualifiers give 360x640 dp at xhdpi, two pixels per dp, so a 720x1280 pixel screen.
        Bitmap imagen = Bitmap.createBitmap(ventana.getWidth(), ventana.getHeight(), Bitmap.Config.ARGB_8888);
        ventana.draw(new Canvas(imagen));
        try (FileOutputStream out = new FileOutputStream("target/app.png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Ventana: target/app.png (" + imagen.getWidth() + "x" + imagen.getHeight() + ")");
    }
}
