/*
 * Lists favourite chapters, showing each one's 1-based index and its title rendered from HTML,
 * with views cached through a holder set as the tag. Two bitmap helpers sit beside the row
 * rendering: one scales a bitmap to a target size and the other decodes a bitmap from the app's
 * assets.
 */
package app.ui;

import android.app.Activity;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solnerel.kaoshi.kjcj.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import model.Chapter;

public class FavAdapter extends ArrayAdapter<Chapter> {
    public Activity activity;


    public static class FavHolder {
        public TextView titleView;
        public TextView numView;
    }

    public FavAdapter(Activity activity, List<Chapter> objects) {
        super(activity, 0, objects);
        this.activity = activity;
    }

    /**
     * Takes the new height before the new width. The scale factors are the new size divided by the
     * old size; for example, a 200×100 bitmap with newWidth 100 and newHeight 50 is scaled by 0.5
     * on both axes. Filtering is on, and if createBitmap returns null the original bitmap is
     * returned.
     */
    public Bitmap scaleBitmap(Bitmap origin, int newHeight, int newWidth) {
        int height = origin.getHeight();
        int width = origin.getWidth();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);// 使用后乘
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix,
                true);
        if (newBM == null) {
            return origin;
        } else {
            return newBM;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavHolder holder;
        if (convertView == null) {
            convertView = ((Activity) getContext()).getLayoutInflater().inflate(
                    R.layout.item_fav, null);
            holder = new FavHolder();
            holder.titleView = convertView.findViewById(R.id.title);
            holder.numView = convertView.findViewById(R.id.num);
            convertView.setTag(holder);
        } else {
            holder = (FavHolder) convertView.getTag();
        }

        Chapter item = getItem(position);
        // Titles pass through Html.fromHtml, so markup in them is rendered as styled text rather
        // than shown literally.
        holder.titleView.setText(Html.fromHtml(item.getTitle()));
        holder.numView.setText((position + 1) + "");

        return convertView;
    }

    /**
     * Returns null when the asset cannot be opened or decoded, after printing the IOException; a
     * caller must check the result for null.
     */
    public Bitmap loadAssetBitmap(String fileName) {
        Bitmap bm = null;
        Resources resources = activity.getResources();
        AssetManager an = resources.getAssets();

        try {
            InputStream assetFile = an.open(fileName);
            bm = BitmapFactory.decodeStream(assetFile);
            assetFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bm;
    }
}
