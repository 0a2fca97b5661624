/*
 * Shows a four-page swipeable introduction, then either just closes or opens MainActivity,
 * depending on the integer passed in the launch extras under "pagein". onCreate builds the pages
 * through initPages, styles their texts and wires the start button on the last page.
 * IntroPagerAdapter hands the pre-inflated views to the ViewPager. IntroPageChangeListener keeps
 * currentPage, the four indicator dots and the one-time button fade in step with the visible page.
 * onKeyDown reads currentPage to step back one page at a time before offering to quit.
 */
package com.solnerel.kaoshi.kjcj;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ui.AppConfig;

public class PageIntroduce extends Activity {

    public ViewPager pager;                             //pager对象
    public List<View> pageViews;                       //List<View> 向导页数组
    public View firstPage, secondPage, thirdPage, fourthPage;
    /**
     * Index of the visible page, 0 to 3. onPageSelected sets it on every page change, and
     * onKeyDown decrements it and moves the pager to match.
     */
    public int currentPage = 0;                        //当前指向页
    public ImageView dotOne, dotTwo, dotThree, dotFour;                      //页面的点
    public Typeface typeface;
    public Button startButton;
    public String spareText1, spareText2, spareText3;
    /**
     * Copied from the "pagein" extra. The value 21 makes both the start button and any key press
     * close this screen instead of continuing into MainActivity.
     */
    public int entryMode;
    /**
     * Cleared after the start button's first fade-in, so returning to the last page later does not
     * replay the animation.
     */
    public boolean animationPending = true;
    public final int firstMessage = 256;
    public final int secondMessage = 258;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_intro);
        // From API 26 the status bar stays visible and is tinted through AppConfig; older versions
        // hide it by switching to full screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppConfig.setStatusBarColor(this, R.color.bgwhite);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The launching intent must carry an extras bundle; a bundle without "pagein" yields mode
        // 0, which leads into MainActivity.
        Bundle extras = getIntent().getExtras();
        entryMode=extras.getInt("pagein", 0);

        dotOne = (ImageView) findViewById(R.id.r1);
        dotTwo = (ImageView) findViewById(R.id.r2);
        dotThree = (ImageView) findViewById(R.id.r3);
        dotFour = (ImageView) findViewById(R.id.r4);

        // Must run before the typeface code below, because the page views whose text views are
        // styled are created here.
        initPages();//初始化页
        typeface = Typeface.createFromAsset(getAssets(), "light.otf");

        // The light typeface goes to txt2 and txt1 on the first three pages, to txt1 only on the
        // fourth page, and to the start button found there.
        TextView spareTextView2 = (TextView) firstPage.findViewById(R.id.txt2);
        spareTextView2.setTypeface(typeface);

        spareTextView2 = (TextView) secondPage.findViewById(R.id.txt2);
        spareTextView2.setTypeface(typeface);

        spareTextView2 = (TextView) thirdPage.findViewById(R.id.txt2);
        spareTextView2.setTypeface(typeface);

        spareTextView2 = (TextView) firstPage.findViewById(R.id.txt1);
        spareTextView2.setTypeface(typeface);

        spareTextView2 = (TextView) secondPage.findViewById(R.id.txt1);
        spareTextView2.setTypeface(typeface);

        spareTextView2 = (TextView) thirdPage.findViewById(R.id.txt1);
        spareTextView2.setTypeface(typeface);

        spareTextView2 = (TextView) fourthPage.findViewById(R.id.txt1);
        spareTextView2.setTypeface(typeface);

        // The start button belongs to the fourth page's layout, so it is looked up through
        // fourthPage rather than the activity's own view tree.
        startButton=(Button)fourthPage.findViewById(R.id.kaishi);
        startButton.setTypeface(typeface);

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(entryMode==21){//入口模式为21时直接关闭当前界面
                    PageIntroduce.this.finish();
                    PageIntroduce.this.onDestroy();
                }else {
                    // Any other mode opens MainActivity with a cross-fade and finishes this
                    // screen, so going back from MainActivity does not return to the introduction.
                    Intent intent = new Intent();
                    intent.setClass(PageIntroduce.this, MainActivity.class);
                    PageIntroduce.this.startActivity(intent);
                    PageIntroduce.this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

                    PageIntroduce.this.finish();
                    PageIntroduce.this.onDestroy();
                    System.gc();
                }
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mode 21 is tested before the key code, so in that mode any key, not only back, closes
        // the screen.
        if(entryMode==21){//入口模式为21时直接关闭当前界面
            this.finish();
            this.onDestroy();
            return false;
        }else
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // Only the first event of a held back key gets here. Example: on page 2, back sets
            // currentPage to 1 and shows page 1; on page 0 the quit confirmation appears instead.
            if(currentPage!=0){
                currentPage-- ;
                pager.setCurrentItem(currentPage);
            }else {
                AlertDialog.Builder ad = new AlertDialog.Builder(PageIntroduce.this);
                ad.setTitle("提示");
                ad.setMessage("请确认是否完全退出程序！" );
                ad.setPositiveButton("退出",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming ends the whole process, not just this activity; the
                                // cancel button has no listener and only dismisses the dialog.
                                android.os.Process.killProcess(android.os.Process.myPid());
                                System.exit(0);
                            }
                        }
                );

                ad.setNegativeButton("取消",
                        null);
                ad.create().show();

            }

        }

        return false;
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the four page layouts once and keeps them in pageViews in display order. The
     * adapter serves these same instances, so the fonts and listener set on them in onCreate stay
     * while the user swipes.
     */
    private void initPages() {
        LayoutInflater inflater = getLayoutInflater();
        pager=(ViewPager)findViewById(R.id.vPager);//导入ViewPager
        pageViews=new ArrayList<View>();//初始化每个子View
        firstPage=inflater.inflate(R.layout.intro1, null);//通过inflater导入每一个需要显示的View
        secondPage=inflater.inflate(R.layout.intro2, null);
        thirdPage=inflater.inflate(R.layout.intro3, null);
        fourthPage=inflater.inflate(R.layout.intro4, null);
        pageViews.add(firstPage);//将View存入一个数组
        pageViews.add(secondPage);
        pageViews.add(thirdPage);
        pageViews.add(fourthPage);
        //设置适配器
        IntroPagerAdapter pagerAdapter = new IntroPagerAdapter(pageViews);
        pager.setAdapter(pagerAdapter);//设置适配器
        pager.setCurrentItem(0);
        pager.setOnPageChangeListener(new IntroPageChangeListener());//设置监听器
    }

    /**
     * 页面滑动监听器
     *
     */
    public class IntroPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int index) {
            // Each selection records the index for onKeyDown and highlights one dot: the selected
            // position gets og, the other three get ow.
            currentPage = index;

            switch (index) {
                case 0:
                    dotOne.setImageResource(R.drawable.og);
                    dotTwo.setImageResource(R.drawable.ow);
                    dotThree.setImageResource(R.drawable.ow);
                    dotFour.setImageResource(R.drawable.ow);
                    break;
                case 1:
                    dotOne.setImageResource(R.drawable.ow);
                    dotTwo.setImageResource(R.drawable.og);
                    dotThree.setImageResource(R.drawable.ow);
                    dotFour.setImageResource(R.drawable.ow);
                    break;
                case 2:
                    dotOne.setImageResource(R.drawable.ow);
                    dotTwo.setImageResource(R.drawable.ow);
                    dotThree.setImageResource(R.drawable.og);
                    dotFour.setImageResource(R.drawable.ow);
                    break;
                case 3:
                    dotOne.setImageResource(R.drawable.ow);
                    dotTwo.setImageResource(R.drawable.ow);
                    dotThree.setImageResource(R.drawable.ow);
                    dotFour.setImageResource(R.drawable.og);
                    // The first time the last page is entered, the start button fades from fully
                    // transparent to opaque over 2000 ms.
                    if(animationPending) {
                        AnimationSet alphaAnimationSet = new AnimationSet(true);
                        AlphaAnimation alphaAnimation1 = new AlphaAnimation(0.0f, 1.0f);
                        alphaAnimationSet.setDuration(2000);
                        alphaAnimationSet.addAnimation(alphaAnimation1);
                        startButton.startAnimation(alphaAnimationSet);
                        animationPending=false;
                    }
                    break;


            }

        }

    }
    /**
     * 定义适配器
     */
    public class IntroPagerAdapter extends PagerAdapter {
        //界面列表
        public List<View> pageViews;
        /**
         * Keeps the caller's list reference itself, so page count and order follow that list.
         */
        public IntroPagerAdapter (List<View> views){
            pageViews = views;
        }
        //销毁position位置的界面
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager)container).removeView(pageViews.get(position));
        }
        @Override
        public void finishUpdate(View container) {
        }
        //获得当前界面数
        @Override
        public int getCount() {
            // Equals the list size, which is four as built by initPages.
            return pageViews.size();
        }

        //初始化position位置的界面
        @Override
        public Object instantiateItem(View container, int position) {

            ((ViewPager) container).addView(pageViews.get(position), 0);
            // The pre-built view was added above at child index 0. Returning that same view as the
            // page key lets isViewFromObject match by identity, and destroyItem removes it without
            // it ever being re-inflated.
            return pageViews.get(position);
        }
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == (object);
        }
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
        @Override
        public Parcelable saveState() {
            // No pager state is saved, so restoreState has nothing to read.
            return null;
        }
        @Override
        public void startUpdate(View container) {
        }
    }
}
