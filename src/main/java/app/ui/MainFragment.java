/*
 * Hosts a four-tab bottom bar and swaps the shared content container among four fragments.
 * onCreateView inflates the layout, calls initViews to look up the tab views and attach click
 * listeners, then highlights tab 1 and loads its fragment. selectedTab holds the current tab: each
 * listener returns early if its tab is already selected, otherwise greys every tab, highlights its
 * own, replaces the fragment and records the new tab. initViews must run before resetTabColors or
 * any highlighting, because the tab fields stay null until it fills them.
 */
package app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solnerel.kaoshi.kjcj.R;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

public class MainFragment extends Fragment  {
	
	 public ImageButton backButton;
	 
	 public LinearLayout tabButton1,tabButton2,tabButton3,tabButton4;
	 public TextView tabText1, tabText2, tabText3,tabText4;
	 public ImageView tabIcon1,tabIcon2,tabIcon3,tabIcon4;
	 public View rootView;
	 
	 public Typeface typeface;

	 /**
	  * Starts at 1 to match the tab that onCreateView highlights and loads, so a first tap on tab
	  * 1 does nothing.
	  */
	 public int selectedTab=1 ;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		
		rootView=inflater.inflate(R.layout.page_main, null);
		typeface = Typeface.createFromAsset(getActivity().getAssets(), "light.otf");
		// Must come before resetTabColors and the highlight lines below, which dereference the
		// fields this call fills.
		initViews();
		
		resetTabColors();
	  
          tabText1.setTextColor(getResources().getColor(R.color.botword));
          tabIcon1.setImageResource(R.drawable.ico_ke1_p);

          // Runs on every view creation, so a recreated view starts again on the first tab.
          loadFirstFragment();
          
        return rootView;
	}
	
	
	private void loadFirstFragment() {
		ChapterListFragment chapterListFragment = new ChapterListFragment();

		// Each loader creates a new fragment and replaces whatever the container holds; no back
		// stack entry is added, so Back does not return to the previous tab.
		FragmentTransaction f = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		f.replace(R.id.realtabcontent, chapterListFragment);
		// commit schedules the swap, which happens when the main thread next runs pending
		// transactions rather than before this method returns.
		f.commit();

	
	}
	
	private void loadSecondFragment() {
		ChapterFragment chapterlistFragment = new ChapterFragment();

		FragmentTransaction f = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		f.replace(R.id.realtabcontent, chapterlistFragment);
		f.commit();

	
	}
	
	
	private void loadThirdFragment() {
		ExamListFragment examlistFragment = new ExamListFragment();

		FragmentTransaction f = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		f.replace(R.id.realtabcontent, examlistFragment);
		f.commit();

	
	}

	
	private void loadFourthFragment() {
		DagangFragment dagangfragment = new DagangFragment();

		FragmentTransaction f = ((FragmentActivity) getActivity()).getSupportFragmentManager().beginTransaction();
		f.replace(R.id.realtabcontent, dagangfragment);
		f.commit();

	
	}
	
	  /**
	   * Returns false for a null context or when there is no active network; otherwise it reports
	   * whether the active network is available.
	   */
	  public boolean isNetworkAvailable(Context context) {
	    	
	        if (context != null) {  
	            ConnectivityManager connectivity = (ConnectivityManager) context  
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
	            NetworkInfo info = connectivity.getActiveNetworkInfo();  
	            if (info != null) {  
	                return info.isAvailable();  
	            }  
	        }  
	        return false;  
	    }
	
	
	public void resetTabColors()
	{
		 // 0xff808080 is an opaque mid-grey in ARGB, the unselected colour for every tab label.
		 tabText1.setTextColor(0xff808080);
		 tabText2.setTextColor(0xff808080);
		 tabText3.setTextColor(0xff808080);
		 tabText4.setTextColor(0xff808080);
		 
		 tabIcon1.setImageResource(R.drawable.ico_ke1);
		 tabIcon2.setImageResource(R.drawable.ico_ke2);
		 tabIcon3.setImageResource(R.drawable.ico_ke3);
		 tabIcon4.setImageResource(R.drawable.ico_ke4);
	}
	
	public void initViews()
	{
		
		
		tabButton1=(LinearLayout)rootView.findViewById(R.id.btn1);
		tabButton2=(LinearLayout)rootView.findViewById(R.id.btn2);
		tabButton3=(LinearLayout)rootView.findViewById(R.id.btn3);
		tabButton4=(LinearLayout)rootView.findViewById(R.id.btn4);
		
		tabText1=(TextView) rootView.findViewById(R.id.text1);
		tabText2=(TextView) rootView.findViewById(R.id.text2);
		tabText3=(TextView) rootView.findViewById(R.id.text3);
		tabText4=(TextView) rootView.findViewById(R.id.text4);
		
		tabIcon1=(ImageView)rootView.findViewById(R.id.image1);
		tabIcon2=(ImageView)rootView.findViewById(R.id.image2);
		tabIcon3=(ImageView)rootView.findViewById(R.id.image3);
		tabIcon4=(ImageView)rootView.findViewById(R.id.image4);
		
		
		tabButton1.setClickable(true);
		tabButton2.setClickable(true);
		tabButton4.setClickable(true);
		tabButton3.setClickable(true);
		
		

		
		tabButton1.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				// Returning early keeps repeated taps on the current tab from building and loading
				// a new copy of the same fragment.
				if(selectedTab==1){
					return;
				}
				
				// Greys all four tabs first so only the tab highlighted next stays coloured.
				resetTabColors();
				
				
				  tabText1.setTextColor(getResources().getColor(R.color.botword));
		          tabIcon1.setImageResource(R.drawable.ico_ke1_p);
				 
				 

		          loadFirstFragment();
				 

				 
				 // Recorded after the fragment swap, so the guard above blocks later taps on this
				 // tab.
				 selectedTab=1;
				
			}
		});
		
		
		tabButton2.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				
				if(selectedTab==2){
					return;
				}
				
				resetTabColors();
				
				
				  tabText2.setTextColor(getResources().getColor(R.color.botword));
		          tabIcon2.setImageResource(R.drawable.ico_ke2_p);
		          loadSecondFragment();
				
				selectedTab=2;

			}
		});
		
		

		
		tabButton3.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				
				if(selectedTab==3){
					return;
				}
				
				resetTabColors();
				
				
				  tabText3.setTextColor(getResources().getColor(R.color.botword));
		          tabIcon3.setImageResource(R.drawable.ico_ke3_p);
		          
		          loadThirdFragment();
		
				selectedTab=3;

			}
		});
		
		
		
tabButton4.setOnClickListener(new View.OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				if(selectedTab==4){
					return;
				}
				
				resetTabColors();
				
				
				  tabText4.setTextColor(getResources().getColor(R.color.botword));
		          tabIcon4.setImageResource(R.drawable.ico_ke4_p);

		          loadFourthFragment();
				
				selectedTab=4;

			}
		});
		
	}
	

    /**
     * Shows the message for the long toast duration, using the host activity as its context.
     */
    public void showToast(String string) {
        Toast.makeText(getActivity(),string,Toast.LENGTH_LONG).show();
    
    }
	
}
