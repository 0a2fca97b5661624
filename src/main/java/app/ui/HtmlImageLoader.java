/*
 * Supplies the drawables that Html.fromHtml asks for, caching each image as a file under
 * AppConfig.cacheDir/pic. getDrawable derives the file path from the source and returns the
 * decoded file at once when it loads. Otherwise it returns a PlaceholderDrawable showing the
 * placeholder and starts an ImageDownloadTask. The task fetches the URL off the UI thread, writes
 * the bitmap as PNG to that path, then puts the image into the same wrapper and resets the
 * TextView text so it is drawn. Both paths size non-square images the same way: they scale by
 * density times 3 and cap wide images near the screen width.
 */
package app.ui;

import ui.AppConfig;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HtmlImageLoader implements Html.ImageGetter {

    public String logTag = "HtmlImageGetter";
    public TextView textView;
    public Drawable placeholder;
    
    /**
    *
    * @param textView the text view to set the loaded image to
    *         - will be automatically refreshed
    * @param placeholder a drawable to set until the image is available
    * @param interpolationMode not used
    */
   public HtmlImageLoader(TextView textView, Drawable placeholder, int interpolationMode) {

       this.textView = textView;
       this.placeholder = placeholder;

   }
   @Override
   public Drawable getDrawable(String source) {
       
       // The cache name is the decimal hashCode of the whole source plus its extension;
       // ImageTagHandler builds the identical path to find the file, so both must change together.
       String hash=String.valueOf(source.hashCode());
       String imgDir=AppConfig.cacheDir+"/pic";
       FileUtil.ensureDir(imgDir);
		String[] name=source.split("\\.");
	   String fileName=imgDir+"/"+hash+"."+name[name.length-1];	   
       //如果文件存在
       if(FileUtil.exists(fileName)){
	       Drawable d=FileUtil.loadDrawable(fileName);
	       if(d!=null){
		       int iw=(int) (d.getIntrinsicWidth()*AppConfig.density*3);
		       int ih=(int) (d.getIntrinsicHeight()*AppConfig.density*3);	
		       // Example: density 3, screenWidth 1080 and intrinsic 200x100 give 1800x900; 1800
		       // exceeds 1080-480=600, so the width becomes 1080-90=990 and the height
		       // 990*100/200=495, keeping the aspect ratio.
		       if(iw>AppConfig.screenWidth-(int) (160.0F*AppConfig.density)){
		    	   iw=(int) (AppConfig.screenWidth-30*AppConfig.density);
		    	   ih=iw*d.getIntrinsicHeight()/d.getIntrinsicWidth() ;
		       }
		       d.setBounds(0, 0, iw,ih);
		       return d;
	       }
	       else{
	    	   // An undecodable cache file is removed, and the code falls through to a fresh
	    	   // download that rewrites it.
	    	   FileUtil.deleteFile(fileName);
	    	   Log.v(logTag, "load img:"+fileName+":null");
	       }
       }
       // create wrapper, create thread, return wrapper
       PlaceholderDrawable wrapper = new PlaceholderDrawable(placeholder);

       // Parameter order matters: doInBackground reads the target path as params[0] and the URL as
       // params[1].
       new ImageDownloadTask(wrapper).execute(fileName,source);
       return wrapper;
   }

   public class ImageDownloadTask extends AsyncTask<String, Integer, Drawable> {

       public PlaceholderDrawable target;

       public ImageDownloadTask(PlaceholderDrawable target) {
           this.target = target;
       }

       @Override
       public Drawable doInBackground(String... params) {
    	   Drawable d = loadDrawableFromUrl(params[1]);
    	   if (d==null)
    		   return null;
    	   Bitmap bmp=((BitmapDrawable) d).getBitmap();
    	   writePng(bmp, params[0]);
           return d;
       }

       @Override
       public void onPostExecute(Drawable result) {
           // Runs on the UI thread; a null result leaves the placeholder showing, and nothing has
           // been cached.
           if (result != null) {
               target.setDrawable(result);
               // re-set the text so the loaded image is drawn
               textView.setText(textView.getText());
           }
       }

       @Override
       public void onProgressUpdate(Integer... values) {
       }

   }

   /**
    * Any failure while connecting or decoding is logged and returned as null, which the task
    * treats as no image.
    */
   public Drawable loadDrawableFromUrl(String url)  {
       try {
           URL aURL = new URL(url);
           URLConnection conn = aURL.openConnection();
           conn.connect();
           InputStream is = conn.getInputStream();

           Drawable d = Drawable.createFromStream(is, "src");
           is.close();
           return d;

       } catch (Exception e) {
           Log.e(logTag, "((((((((((((((((((((" + e.toString());
           return null;
       }

   }

   /**
    * The span keeps this same wrapper, so swapping the inner drawable changes what it shows; draw
    * delegates to whichever drawable is wrapped.
    */
   public class PlaceholderDrawable extends BitmapDrawable {

       public Drawable drawable;

       public PlaceholderDrawable(Drawable placeholder) {
           setWrappedDrawable(placeholder);
       }

       public void setDrawable(Drawable drawable) {
           setWrappedDrawable(drawable);

       }

       @Override
       public void draw(Canvas canvas) {
           drawable.draw(canvas);
       }

       private void setWrappedDrawable(Drawable drawable) {
    	    // A null drawable is ignored, keeping the previous image and bounds.
    	    if(drawable==null) return;
            this.drawable = drawable;
            
            int width=drawable.getIntrinsicWidth();
            int height=drawable.getIntrinsicHeight();
            // Square images keep their intrinsic size; only non-square ones get the density
            // scaling and width cap used in getDrawable.
            if(width!=height){
            		width=(int) (drawable.getIntrinsicWidth()*AppConfig.density*3);
            	    height=(int) (drawable.getIntrinsicHeight()*AppConfig.density*3);	
            		if(width>AppConfig.screenWidth-(int) (160.0F*AppConfig.density)){
            			width=(int) (AppConfig.screenWidth-30*AppConfig.density);
            			height=width*drawable.getIntrinsicHeight()/drawable.getIntrinsicWidth() ;
            		}            		
            }           
            drawable.setBounds(0, 0, width, height);

            // ImageSpan measures the wrapper's own bounds for line layout, so they must match the
            // inner drawable's.
            setBounds(0, 0, width, height);
       }

   }
   
   private void writePng(Bitmap bitmap,String fileName){
          File file=new File(fileName);
           try {
                  file.createNewFile();
                   FileOutputStream fos = new FileOutputStream(file);
                   bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                  fos.flush();
                   fos.close();
           } catch (IOException e) {
                  e.printStackTrace();
           }
    }
}
