package com.solnerel.kaoshi.kjcj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its launcher does (not part of the test suite): Page_Index, the privacy and
 * permission popups, the introduction, MainActivity; each screen passed is drawn to
 * target/screens/NN-name.png. Run with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {
  private int count;

  @Test
  public void startTheApp() throws Exception {
    File dir = new File("target/screens");
    dir.mkdirs();
    TestApp.start((name, view) -> {
      TestApp.settle(100);
      int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
      Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(Color.WHITE);
      view.draw(new Canvas(bitmap));
      try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++count, name)))) {
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    TestApp.settle(2000);
    System.out.println("screens written to " + dir.getAbsolutePath());
  }
}
