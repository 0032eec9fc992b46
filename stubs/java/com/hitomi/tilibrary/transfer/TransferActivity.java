// Stand-in for Transferee's viewer screen (Transferee is not served by any reachable registry), written for this
// project from the app's calls: a full-screen ViewPager of the config's URLs, one ImageView per page; a tap closes it.
package com.hitomi.tilibrary.transfer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class TransferActivity extends Activity {
    /** Set by Transferee.show() just before this screen starts. */
    static TransferConfig config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TransferConfig shown = config;
        if (shown == null) {
            finish();
            return;
        }
        ViewPager pager = new ViewPager(this);
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return shown.sourceUrlList.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(TransferActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                shown.imageLoader.showImage(shown.sourceUrlList.get(position), imageView);
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setContentView(pager);
    }
}
