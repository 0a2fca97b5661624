/*
 * For an img tag, covers the last character of the HTML output with a clickable span that holds
 * the source of the ImageSpan on that character. A click rebuilds the cache path HtmlImageLoader
 * writes to and shows the cached bitmap in an ImagePopup anchored at the top banner. A toast
 * appears instead when the file is missing or cannot be decoded.
 */
package app.ui;

import ui.AppConfig;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;

import org.xml.sax.XMLReader;

public class ImageTagHandler implements Html.TagHandler {

	public Activity activity;

	public ImageTagHandler(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.toLowerCase().equals("img")) {
			int len = output.length();
			// The image character is expected at the very end of output, since the span is both
			// looked up and set on the range len-1 to len.
			ImageSpan[] images = output.getSpans(len - 1, len, ImageSpan.class);
			String imgURL = images[0].getSource();
			output.setSpan(new ImageClickSpan(activity, imgURL), len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	public class ImageClickSpan extends ClickableSpan {
			
		public String imageUrl; 
		
		public Activity activity;
			
		public ImageClickSpan(Activity activity, String sourceUrl) { 
			this.activity=activity;
			imageUrl=sourceUrl; 
		}

		@Override
		public void onClick(View widget) { 
			// Same derivation as HtmlImageLoader.getDrawable, the source hashCode plus the text
			// after the last dot, so a click finds the file that loader downloaded.
			String hash=String.valueOf(imageUrl.hashCode());
			String imgDir=AppConfig.cacheDir+"/pic";
			FileUtil.ensureDir(imgDir);
			String[] name=imageUrl.split("\\.");
			String fileName=imgDir+"/"+hash+"."+name[name.length-1];		
			//文件已缓存
			if(FileUtil.exists(fileName)){
		   			Drawable drawable = FileUtil.loadDrawable(fileName);
		   			if(drawable==null){
		   				Toast.makeText(activity, "图片损坏！", Toast.LENGTH_SHORT).show();
		   				return;
		   			}
		   			Bitmap bmp=((BitmapDrawable) drawable).getBitmap();
		   			ImagePopup imp=new ImagePopup(activity);
		   			imp.show(activity.findViewById(R.id.topbanner), bmp);
			}
			else
		   			Toast.makeText(activity, "图片正在下载中...", Toast.LENGTH_SHORT).show();
		}

	}

}
